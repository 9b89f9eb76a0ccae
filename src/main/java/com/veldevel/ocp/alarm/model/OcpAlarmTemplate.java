package com.veldevel.ocp.alarm.model;

import jakarta.validation.constraints.NotBlank;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/** A set of rules applied to targets: while enabled, its rules also raise alarms for its targets. */
@Data
public class OcpAlarmTemplate {

    private Long id;

    @NotBlank
    private String name;

    private OcpAppType appType;

    private String description;

    private List<String> alarmTypes;

    private List<String> targets;

    /**
     * Defaults to true, so a template read without enabled starts enabled; AlarmTemplateEntity's
     * primitive defaults to false.
     */
    private boolean enabled = true;

    private boolean builtIn;

    private OffsetDateTime createTime;
}
