/*
 * Request body for a password change; both the current and the new password must be non-blank when
 * validated.
 */
package com.veldevel.ocp.service.profile.request;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ChangePasswordRequest {

    @NotBlank
    private String currentPassword;

    @NotBlank
    private String newPassword;
}
