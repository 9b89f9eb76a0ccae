package com.veldevel.ocp.alarm.service;

import com.veldevel.ocp.alarm.model.AlarmGroupsAlarmTypes;
import com.veldevel.ocp.alarm.model.OcpAlarmGroup;
import com.veldevel.ocp.alarm.model.OcpAlarmGroups;
import com.veldevel.ocp.alarm.model.OcpCloneAlarmGroupParam;

public interface OcpAlarmGroupService {

    OcpAlarmGroup create(OcpAlarmGroup group);

    /** A new group with the name and description given and the alarm types of the group. */
    OcpAlarmGroup clone(Long id, OcpCloneAlarmGroupParam param);

    OcpAlarmGroups fetch(Integer page, Integer size);

    OcpAlarmGroup get(Long id);

    OcpAlarmGroup update(OcpAlarmGroup group);

    void delete(Long id);

    /**
     * Removes the types from every listed group; types a group lacks are ignored.
     */
    void deleteAlarmGroupsAlarmTypes(AlarmGroupsAlarmTypes groupsAlarmTypes);

    /**
     * Adds the types to every listed group, each type kept once.
     */
    void addAlarmGroupsAlarmTypes(AlarmGroupsAlarmTypes groupsAlarmTypes);
}
