/*
 * Lombok @Data holder of seven long counters for alarm configuration objects, each zero until set.
 */
package com.veldevel.ocp.alarm.view;

import lombok.Data;

@Data
public class OcpAlarmOverviewConfigView {

    private long rules;

    private long enabledRules;

    private long groups;

    private long filters;

    private long templates;

    private long subscriptions;

    private long channels;
}
