package com.veldevel.ocp.alarm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * A notification channel: where notifications go (url: smtp://host:port for mail, else the http(s) URL the JSON is
 * posted to), to whom, and with which message template.
 */
@Data
public class OcpChannel {

    private Long id;

    @NotBlank
    @Size(max = 128)
    private String name;

    @NotNull
    private OcpChannelType type;

    @Size(max = 512)
    private String url;

    /** Mail addresses or phone numbers; needed by mail, sms and ivr. */
    private List<String> recipients;

    /** The message template; its variables are those of /meta/alarm/templateVariables. */
    @Size(max = 2048)
    private String template;

    /** SMTP password or webhook signing secret; kept encrypted, never answered; on update null keeps it. */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String secret;

    private boolean secretSet;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;
}
