/*
 * Profile operations for whoever is signed in: every method resolves the caller's id from
 * SecurityUtils and never takes a user id as input. Password and profile changes load the user row
 * from UserRepository, modify it and save it inside a transaction, while access key calls forward
 * the caller's id to UserService. A missing login and a login whose user row is gone both end in
 * COMMON_UNAUTHORIZED. Entities become the User model by a property copy in which roles are
 * replaced with role names.
 */
package com.veldevel.ocp.service.profile;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.iam.user.UserService;
import com.veldevel.ocp.service.iam.user.model.User;
import com.veldevel.ocp.service.iam.user.model.UserAccessKey;
import com.veldevel.ocp.service.profile.request.ChangePasswordRequest;
import com.veldevel.ocp.service.profile.request.UpdateProfileRequest;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ProfileServiceImpl implements ProfileService {

    private final UserRepository userRepository;

    private final UserService userService;

    /**
     * The qualifier selects the bean named customPasswordEncoder; the same encoder checks the
     * current password and hashes the new one, so stored hashes and checks stay consistent.
     */
    private final BCryptPasswordEncoder customPasswordEncoder;

    public ProfileServiceImpl(UserRepository userRepository, UserService userService,
            @Qualifier("customPasswordEncoder") BCryptPasswordEncoder customPasswordEncoder) {
        this.userRepository = userRepository;
        this.userService = userService;
        this.customPasswordEncoder = customPasswordEncoder;
    }

    @Override
    public AuthenticatedUser getCurrentAuthenticatedUser() {
        // Reads the user row from the repository on every call rather than reusing the principal
        // held by the login.
        return new AuthenticatedUser(getCurrentUser());
    }

    @Override
    @Transactional
    public void changePassword(ChangePasswordRequest request) {
        UserEntity user = getCurrentUser();
        // Compares the raw current password with the stored BCrypt hash; the check must hold
        // before anything is written, otherwise the error is IAM_USER_PASSWORD_WRONG.
        ExceptionUtils.illegalArgs(customPasswordEncoder.matches(request.getCurrentPassword(), user.getPassword()),
                ErrorCodes.IAM_USER_PASSWORD_WRONG);
        user.setPassword(customPasswordEncoder.encode(request.getNewPassword()));
        // Records when the change happened and clears the expired-credentials flag, so a change
        // made while the flag was set lifts it.
        user.setLastPasswordChangeTime(OffsetDateTime.now());
        user.setCredentialsExpired(false);
        userRepository.save(user);
        log.info("User {} changed the password", user.getUsername());
    }

    @Override
    @Transactional
    public User updateProfile(UpdateProfileRequest request) {
        UserEntity user = getCurrentUser();
        // Each field changes only when the request carries it: null keeps the stored value, while
        // an empty string still overwrites it.
        if (request.getEmail() != null) {
            user.setEmail(request.getEmail());
        }
        if (request.getDepartment() != null) {
            user.setDepartment(request.getDepartment());
        }
        if (request.getDescription() != null) {
            user.setDescription(request.getDescription());
        }
        // The model is built from the entity returned by save, so the response reflects what was
        // persisted.
        return toModel(userRepository.save(user));
    }

    @Override
    public UserAccessKey createAccessKey() {
        // Each key operation sends the current user's id to UserService; the key id in the later
        // methods is passed alongside it, never a user id taken from the request.
        return userService.createAccessKey(getCurrentUserId());
    }

    @Override
    public List<UserAccessKey> findCurrentUserAccessKeys() {
        return userService.listAccessKeys(getCurrentUserId());
    }

    @Override
    public void enableAccessKey(Long id) {
        userService.setAccessKeyEnabled(getCurrentUserId(), id, true);
    }

    @Override
    public void disabledAccessKey(Long id) {
        userService.setAccessKeyEnabled(getCurrentUserId(), id, false);
    }

    @Override
    public void deleteAccessKey(Long id) {
        userService.deleteAccessKey(getCurrentUserId(), id);
    }

    private Long getCurrentUserId() {
        // Having no authenticated user id ends in COMMON_UNAUTHORIZED rather than a not-found
        // error.
        return SecurityUtils.getCurrentUserId().orElseThrow(() -> new OcpException(ErrorCodes.COMMON_UNAUTHORIZED));
    }

    private UserEntity getCurrentUser() {
        // A logged-in id whose user row no longer exists is also treated as unauthorized.
        return userRepository.findById(getCurrentUserId())
                .orElseThrow(() -> new OcpException(ErrorCodes.COMMON_UNAUTHORIZED));
    }

    private static User toModel(UserEntity entity) {
        User user = new User();
        // roles is left out of the bean copy because the entity holds RoleEntity objects; the
        // model receives each role's name instead, in the entity's iteration order.
        BeanUtils.copyProperties(entity, user, "roles");
        user.setRoles(entity.getRoles().stream().map(RoleEntity::getName).toList());
        return user;
    }
}
