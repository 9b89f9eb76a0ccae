/*
 * Exposes one POST endpoint that forwards an alarm message to OcpCommonAlarmProxy and returns its
 * result unchanged. A request is matched only when the Action query parameter equals
 * SendMonitorMsg, on either /services or /services/SendMonitorMsg. The same /services path can
 * therefore carry other actions that are handled elsewhere.
 */
package com.veldevel.ocp.server.common.controllerv22;

import com.veldevel.ocp.alarm.model.OcpAlarmResp;
import com.veldevel.ocp.common.response.CommonResult;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.service.legacy.OcpCommonAlarmProxy;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "告警类服务")
@RestController
@RequestMapping(produces = "application/json;charset=UTF-8")
@Hidden
@AuditIgnore
public class OcpControllerAlarm {

    @Autowired
    private OcpCommonAlarmProxy ocpCommonAlarmProxy;

    @ApiOperation(summary = "OCP通用报警通道",
            description = "sms: 短信 \n ivr: 电话 \n mail: 邮件 \n ding_robot: 钉钉机器人 \n 金融云中暂不支持电话")
    @RequestMapping(
            value = {"/services", "/services/SendMonitorMsg"},
            params = "Action=SendMonitorMsg",
            method = {RequestMethod.POST}
    )
    public CommonResult<OcpAlarmResp> sendAlarmByOcp(@RequestParam(value = "type", required = true) String sendType,
            @RequestParam(value = "to_user", required = true) String toUser,
            @RequestParam(value = "content", required = true) String content,
            @RequestParam(value = "alarm_id", required = false) Long alarmId,
            @RequestParam(value = "alarm_type", required = false) String alarmType,
            @RequestParam(value = "subject", required = false, defaultValue = "OCP2.0") String subject) {
        // The proxy takes the message body as a map, and only the content key is filled here. The
        // subject, alarm id and alarm type travel as separate arguments.
        Map<String, String> msg = new HashMap<>();
        msg.put("content", content);

        // type, to_user and content are required, so a request missing one is rejected before this
        // line; alarm id and alarm type may be null, and subject falls back to OCP2.0.
        return ocpCommonAlarmProxy.sendMsg(sendType, toUser, msg, subject, alarmId, alarmType);
    }

}
