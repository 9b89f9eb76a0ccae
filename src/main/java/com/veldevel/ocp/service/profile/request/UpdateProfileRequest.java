/*
 * Profile fields a user may change; each may be null to keep the stored value, and any given value
 * is at most 255 characters, with email also well-formed.
 */
package com.veldevel.ocp.service.profile.request;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public class UpdateProfileRequest {

    @Email
    @Size(max = 255)
    private String email;

    @Size(max = 255)
    private String department;

    @Size(max = 255)
    private String description;
}
