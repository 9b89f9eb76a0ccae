package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.metadb.repo.model.QueryAlarmRuleReq;
import com.veldevel.ocp.alarm.model.OcpAlarmRule;
import com.veldevel.ocp.alarm.model.OcpAlarmRules;

import java.util.List;

public interface OcpAlarmRuleService {

    /** The alarm type is unique; a metric must parse. */
    OcpAlarmRule create(OcpAlarmRule rule);

    OcpAlarmRules queryAlarmRules(QueryAlarmRuleReq req, Integer page, Integer size);

    /** The rule with its groups' names; with a template, only if the template holds its type. */
    OcpAlarmRule getByAlarmTypeWithGroupName(String alarmType, Long alarmTemplateId);

    /**
     * The alarm type picks the rule, which must exist; a metric must parse.
     */
    OcpAlarmRule update(OcpAlarmRule rule);

    void delete(String alarmType);

    /**
     * All or nothing: one unknown type fails the whole call.
     */
    void delete(List<String> alarmTypes);

    /** The label names the rules' alarms carry. */
    List<String> listFilterLabels(List<String> alarmTypes);
}
