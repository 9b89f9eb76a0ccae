package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/** What an alarm search asks for; each part left null or empty takes all. */
@Getter
@Builder
public class EventSearchCondition {

    private OcpAppType appType;

    private String alarmType;

    /**
     * Primitive, so false unless the builder sets it.
     */
    private boolean needStatistic;

    private OcpAlarmScope scope;

    private List<Integer> levels;

    private List<OcpAlarmStatus> statuses;

    /**
     * Either bound may be null, leaving that side of activeAt open.
     */
    private OffsetDateTime activeAtStart;

    private OffsetDateTime activeAtEnd;

    /** Label pairs the alarms' targets must hold one of. */
    private List<String> alarmTargets;

    /** Labels as a JSON object, {"cluster": "c1"}, which the targets must all hold. */
    private String targetJson;

    private String keyword;

    private List<Long> alarmGroupIds;
}
