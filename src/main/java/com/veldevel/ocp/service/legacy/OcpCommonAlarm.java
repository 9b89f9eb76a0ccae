package com.veldevel.ocp.service.legacy;

import com.veldevel.ocp.alarm.model.OcpAlarmResp;

import java.util.Map;

/** The legacy alarm channel: sends a message of a type through the outside service that the type stands for. */
public interface OcpCommonAlarm {

    /** Sends msg's "content" to the comma-separated receivers in toUser. */
    OcpAlarmResp send(String sendType, String toUser, Map<String, String> msg, String subject, Long alarmId,
            String alarmType);
}
