package com.veldevel.ocp.service.iam.user;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.iam.UserAccessKeyEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserAccessKeyRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.iam.user.model.UserAccessKey;

import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class UserServiceImpl implements UserService {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private static final int ACCESS_KEY_ID_LENGTH = 24;

    private static final int ACCESS_KEY_SECRET_LENGTH = 40;

    private final UserRepository userRepository;

    private final UserAccessKeyRepository userAccessKeyRepository;

    @Override
    public boolean isPasswordExpired(Long userId, int expireDays) {
        // False when the user is missing, not local, or has no change time. E.g. changed on day 0
        // with expireDays 90 counts as expired once now is past day 90.
        return userRepository.findById(userId)
                .filter(user -> ORIGIN_LOCAL.equals(user.getOrigin()))
                .map(UserEntity::getLastPasswordChangeTime)
                .map(changed -> changed.plusDays(expireDays).isBefore(OffsetDateTime.now()))
                .orElse(false);
    }

    @Override
    public Optional<AuthenticatedUser> findAuthenticatedUser(Long userId) {
        return userRepository.findById(userId).map(AuthenticatedUser::new);
    }

    @Override
    @Transactional
    public UserAccessKey createAccessKey(Long userId) {
        UserAccessKeyEntity entity = new UserAccessKeyEntity();
        entity.setUserId(userId);
        // 24 and 40 random letters and digits from SecureRandom.
        entity.setAccessKeyId(randomAlphanumeric(ACCESS_KEY_ID_LENGTH));
        entity.setAccessKeySecret(randomAlphanumeric(ACCESS_KEY_SECRET_LENGTH));
        entity.setEnabled(true);
        entity.setCreateTime(OffsetDateTime.now());
        userAccessKeyRepository.save(entity);
        // Only the key id is logged, never its secret.
        log.info("Created access key {} of user {}", entity.getAccessKeyId(), userId);
        // Creation and findAccessKeyByAccessKeyId are the only calls that return the secret.
        return toModel(entity, true);
    }

    @Override
    public List<UserAccessKey> listAccessKeys(Long userId) {
        return userAccessKeyRepository.findByUserIdOrderByIdAsc(userId).stream()
                .map(entity -> toModel(entity, false)).toList();
    }

    @Override
    @Transactional
    public void setAccessKeyEnabled(Long userId, Long id, boolean enabled) {
        // Looked up by id and user together, so one user cannot change or delete another's key.
        UserAccessKeyEntity entity = getOwnAccessKey(userId, id);
        entity.setEnabled(enabled);
        userAccessKeyRepository.save(entity);
        log.info("{} access key {} of user {}", enabled ? "Enabled" : "Disabled", entity.getAccessKeyId(), userId);
    }

    @Override
    @Transactional
    public void deleteAccessKey(Long userId, Long id) {
        UserAccessKeyEntity entity = getOwnAccessKey(userId, id);
        userAccessKeyRepository.delete(entity);
        log.info("Deleted access key {} of user {}", entity.getAccessKeyId(), userId);
    }

    @Override
    public Optional<UserAccessKey> findAccessKeyByAccessKeyId(String accessKeyId) {
        return userAccessKeyRepository.findByAccessKeyId(accessKeyId).map(entity -> toModel(entity, true));
    }

    private UserAccessKeyEntity getOwnAccessKey(Long userId, Long id) {
        Optional<UserAccessKeyEntity> entity = userAccessKeyRepository.findByIdAndUserId(id, userId);
        ExceptionUtils.notFound(entity.isPresent(), ErrorCodes.IAM_ACCESS_KEY_NOT_FOUND, id);
        return entity.get();
    }

    private static String randomAlphanumeric(int length) {
        // With start and end 0 and letters and numbers true, the characters are ASCII letters and
        // digits.
        return RandomStringUtils.random(length, 0, 0, true, true, null, SECURE_RANDOM);
    }

    private static UserAccessKey toModel(UserAccessKeyEntity entity, boolean withSecret) {
        UserAccessKey model = new UserAccessKey();
        BeanUtils.copyProperties(entity, model);
        // Listing clears the secret on the copy; the entity itself keeps it.
        if (!withSecret) {
            model.setAccessKeySecret(null);
        }
        return model;
    }
}
