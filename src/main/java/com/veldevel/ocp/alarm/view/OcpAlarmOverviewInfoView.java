/*
 * Lombok @Data pair of a statistic view and a metric string.
 */
package com.veldevel.ocp.alarm.view;

import lombok.Data;

@Data
public class OcpAlarmOverviewInfoView {

    private OcpAlarmOverviewStatisticView statisticInfo;

    private String monitorMetric;
}
