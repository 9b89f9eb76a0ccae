/*
 * Passes a send-message request to the OcpCommonAlarm bean and wraps its answer as a successful
 * CommonResult; a failed send throws from send instead of returning a result.
 */
package com.veldevel.ocp.service.legacy;

import com.veldevel.ocp.alarm.model.OcpAlarmResp;
import com.veldevel.ocp.common.response.CommonResult;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Serves the v2.2 send-message route. */
@Component
@RequiredArgsConstructor
public class OcpCommonAlarmProxy {

    private final OcpCommonAlarm ocpCommonAlarm;

    public CommonResult<OcpAlarmResp> sendMsg(String sendType, String toUser, Map<String, String> msg,
            String subject, Long alarmId, String alarmType) {
        return CommonResult.success(ocpCommonAlarm.send(sendType, toUser, msg, subject, alarmId, alarmType));
    }
}
