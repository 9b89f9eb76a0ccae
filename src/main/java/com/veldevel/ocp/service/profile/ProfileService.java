package com.veldevel.ocp.service.profile;

import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.service.iam.user.model.User;
import com.veldevel.ocp.service.iam.user.model.UserAccessKey;
import com.veldevel.ocp.service.profile.request.ChangePasswordRequest;
import com.veldevel.ocp.service.profile.request.UpdateProfileRequest;

import java.util.List;

public interface ProfileService {

    /** Returns the current user as stored now, with its roles. */
    AuthenticatedUser getCurrentAuthenticatedUser();

    /** Sets a new password once the current one is checked. */
    void changePassword(ChangePasswordRequest request);

    /**
     * Only non-null fields of the request are applied; returns the user as saved, with role names.
     */
    User updateProfile(UpdateProfileRequest request);

    /**
     * Creates a key for the current user; the other key methods also act only with the current
     * user's id.
     */
    UserAccessKey createAccessKey();

    List<UserAccessKey> findCurrentUserAccessKeys();

    void enableAccessKey(Long id);

    /**
     * Turns off the current user's key with this id; enableAccessKey turns it back on.
     */
    void disabledAccessKey(Long id);

    void deleteAccessKey(Long id);
}
