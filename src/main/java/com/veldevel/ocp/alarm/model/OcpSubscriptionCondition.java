package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Data;

/** Which alarms a subscription takes: all, those of its alarm types, or those of its levels; and of its targets. */
@Data
public class OcpSubscriptionCondition {

    /**
     * Under ALL the lists are not looked at. A null list of the chosen kind takes every alarm,
     * while an empty one takes none.
     */
    private SubscriptionType subscriptionType = SubscriptionType.ALL;

    private List<String> alarmTypes;

    private List<Integer> levels;

    private List<String> targets;

    public enum SubscriptionType {
        ALL, ALARM_TYPE, LEVEL
    }
}
