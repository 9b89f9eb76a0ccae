/*
 * Lombok @Data holder of total and active counts plus counts keyed by level.
 */
package com.veldevel.ocp.alarm.view;

import java.util.Map;

import lombok.Data;

@Data
public class OcpAlarmOverviewStatisticView {

    private long total;

    private long active;

    private Map<Integer, Long> countByLevel;
}
