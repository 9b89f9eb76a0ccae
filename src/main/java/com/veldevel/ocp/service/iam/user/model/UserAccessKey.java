package com.veldevel.ocp.service.iam.user.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.OffsetDateTime;

import lombok.Data;

/** An access key of a user; the secret is filled only in the answer that creates the key, never in lists. */
@Data
public class UserAccessKey {

    private Long id;

    private Long userId;

    private String accessKeyId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String accessKeySecret;

    private boolean enabled;

    private OffsetDateTime createTime;
}
