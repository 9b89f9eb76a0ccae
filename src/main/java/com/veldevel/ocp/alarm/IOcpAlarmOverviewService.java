package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarmOverviewSubTopInfo;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewConfigView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewStatisticView;
import com.veldevel.ocp.alarm.view.OcpAlarmOverviewTopView;

import java.time.OffsetDateTime;
import java.util.List;

/** The alarm overview, counted on the alarms raised (ocp2_alarm_overview) and the alarm settings. */
public interface IOcpAlarmOverviewService {

    /** The active alarms counted by app type and scope. */
    List<OcpAlarmOverviewSubTopInfo> getAlarmOverviewActiveInfo();

    /**
     * The alarm settings the overview shows beside its counts.
     */
    OcpAlarmOverviewConfigView getAlarmOverviewConfig();

    /**
     * Alarm statistics for the alarms raised between startTime and endTime.
     */
    OcpAlarmOverviewStatisticView getAlarmOverviewBasicInfo(OffsetDateTime startTime, OffsetDateTime endTime);

    /** The ten alarm types (ruleType alarmType) or targets (target) raised most in the kept days. */
    OcpAlarmOverviewTopView getAlarmOverviewTop(String ruleType);

    /** The ten alarm types raised most in the kept days of the app type and scope. */
    OcpAlarmOverviewTopView getAlarmOverviewTopDivide(String appType, String scope);
}
