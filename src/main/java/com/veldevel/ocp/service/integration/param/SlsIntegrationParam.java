package com.veldevel.ocp.service.integration.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

/** A log-service project: its endpoint (http(s)://host:port) and the access key that signs the requests. */
@Data
public class SlsIntegrationParam {

    @NotBlank
    @Size(max = 255)
    private String name;

    /**
     * Name, endpoint and project are required. AccessKeyId and description may be absent.
     */
    @NotBlank
    private String endpoint;

    @NotBlank
    private String project;

    private String accessKeyId;

    /**
     * Accepted from request JSON but never serialized back, including in SlsIntegrationConfig.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String accessSecret;

    private String description;
}
