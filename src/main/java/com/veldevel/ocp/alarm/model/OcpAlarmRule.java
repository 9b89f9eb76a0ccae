package com.veldevel.ocp.alarm.model;

import jakarta.validation.constraints.NotBlank;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * How alarms of a type are raised. With a metric (an alarm metric meta's name, or an expression over collected
 * series), the metric's value per target of the scope is compared with the threshold; without one, the rule sets
 * the level of the alarms of its type that others raise, or drops them when disabled.
 */
@Data
public class OcpAlarmRule {

    private Long id;

    @NotBlank
    private String alarmType;

    @NotBlank
    private String name;

    private OcpAppType appType;

    private OcpAlarmScope scope;

    private Integer level;

    private String metric;

    /** One of > >= < <= == !=. */
    private String operator;

    /**
     * Boxed, null for a rule without a metric, which compares nothing.
     */
    private Double threshold;

    /** The summary of the alarms raised, with ${value} and ${alarmTarget}. */
    private String summary;

    private String description;

    /** Label pairs such as "cluster=c1"; the rule only raises alarms for targets holding one of them. */
    private List<String> targets;

    /**
     * Defaults to true, so a rule read without enabled starts enabled; the entity's default is
     * false.
     */
    private boolean enabled = true;

    private boolean builtIn;

    /**
     * Not stored on AlarmRuleEntity.
     */
    private String groupName;

    private OffsetDateTime createTime;
}
