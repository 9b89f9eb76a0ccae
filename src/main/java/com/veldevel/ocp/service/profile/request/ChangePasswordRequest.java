package com.veldevel.ocp.service.profile.request;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** The signed-in user's current password, checked before it is replaced, and the new one. */
@Data
public class ChangePasswordRequest {

    @NotBlank
    private String currentPassword;

    @NotBlank
    private String newPassword;
}
