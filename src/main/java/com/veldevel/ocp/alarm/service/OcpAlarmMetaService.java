package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.model.LogAlarmLevel;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMetas;
import com.veldevel.ocp.alarm.model.OcpNewAlarmMetric;
import com.veldevel.ocp.alarm.model.OcpTemplateVariableMetas;

import java.util.List;

/**
 * What the alarm rule and template editors offer: metrics, template variables and log alarm levels.
 */
public interface OcpAlarmMetaService {

    /** Keeps a custom metric of a new name whose expression parses. */
    OcpAlarmMetricMeta createAlarmMetric(OcpNewAlarmMetric metric);

    /** The metrics of the app type and scope (null: all) whose name contains metricName. */
    OcpAlarmMetricMetas fetchAlarmMetricsMetas(String appType, String scope, String metricName, boolean includeCustom);

    /**
     * A null category returns every variable.
     */
    OcpTemplateVariableMetas fetchAlarmTemplateVariableMetas(String category);

    /**
     * Read once from alarm/alarm-meta.json and then kept.
     */
    List<LogAlarmLevel> getLogAlarmLevels();
}
