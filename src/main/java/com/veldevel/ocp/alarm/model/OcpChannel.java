package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * A notification channel: its URL (smtp://host:port for mail, else where the JSON is posted), recipients, template.
 */
@Data
public class OcpChannel {

    private Long id;

    @NotBlank
    @Size(max = 128)
    private String name;

    @NotNull
    private OcpChannelType type;

    private String url;

    private List<String> recipients;

    private String template;

    /** SMTP password or signing secret; kept encrypted, never answered; null keeps it. */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String secret;

    /**
     * Shows whether a secret is held, since the write-only secret itself never goes out.
     */
    private boolean secretSet;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
