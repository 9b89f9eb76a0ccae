package com.veldevel.ocp.service.iam.user.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class User {

    private Long id;

    private String username;

    private String email;

    private String origin;

    private Long organizationId;

    private String organization;

    private String department;

    private String description;

    private boolean enabled;

    private boolean accountLocked;

    private OffsetDateTime lastPasswordChangeTime;

    private List<String> roles;
}
