/*
 * Serves alarm metadata under /api/v2. It can create a custom alarm metric, list alarm metric
 * definitions filtered by app type, scope and metric name, list template variables by category,
 * and list the levels used for log alarms. Each handler is a thin pass-through to
 * OcpAlarmMetaService. Reads need ALARM:READ and the create call needs ALARM:CREATE. Results are
 * wrapped either in an OcpAlarmDtoBuilder success envelope returned with HTTP 200, or, for log
 * levels, in the core IterableResponse built by ResponseBuilder.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.alarm.helper.OcpAlarmDtoBuilder;
import com.veldevel.ocp.alarm.model.LogAlarmLevel;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMetaResponse;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMetas;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMetasResponse;
import com.veldevel.ocp.alarm.model.OcpNewAlarmMetric;
import com.veldevel.ocp.alarm.model.OcpTemplateVariableMetas;
import com.veldevel.ocp.alarm.model.OcpTemplateVariableMetasResponse;
import com.veldevel.ocp.alarm.service.OcpAlarmMetaService;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v2")
@Tag(name = "Alarm Meta", description = "the Meta API")
@AuditResource(eventType = EventType.ALARM_MANAGEMENT)
public class AlarmMetaController {
    /**
     * This is the only collaborator: every endpoint below delegates to this one service.
     */
    @Autowired
    private OcpAlarmMetaService ocpAlarmMetaService;

    @ApiOperation(
            summary = "创建告警指标规则",
            description = "访问权限: ALARM:CREATE",
            tags = {"rule"}
    )
    @RequestMapping(
            value = "/meta/alarm/alarmMetric",
            produces = {"application/json"},
            consumes = {"application/json"},
            method = RequestMethod.POST
    )
    @PreAuthorize("hasPermit('ALARM:CREATE')")
    public ResponseEntity<OcpAlarmMetricMetaResponse> createAlarmMetricMeta(
                @Parameter(description = "The alarm metric meta to create.") @Valid @RequestBody OcpNewAlarmMetric body
                ) {
        // The service takes the new-metric input type and returns a different type,
        // OcpAlarmMetricMeta, and that returned object is what the client receives.
        OcpAlarmMetricMeta alarmMetricMeta = ocpAlarmMetaService.createAlarmMetric(body);
        // The envelope is built first and the created meta is attached through data(), the same
        // pattern every envelope-based handler here follows.
        OcpAlarmMetricMetaResponse response =
                OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmMetricMetaResponse()).data(alarmMetricMeta);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @ApiOperation(
            summary = "获取告警指标元数据",
            description = "访问权限: ALARM:READ",
            tags = {"sqlmap/meta"}
    )
    @RequestMapping(
            value = "/meta/alarm/alarmMetrics",
            produces = {"application/json"},
            method = RequestMethod.GET
    )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpAlarmMetricMetasResponse> fetchAlarmMetricsMetas(
        @Schema(allowableValues = {"OB, OMS, OBR, OMB, OHD, ODP"})
        @Parameter(description = "应用类别（告警来源）")
        @Valid @RequestParam(value = "appType", required = false) String appType,

        @Schema(allowableValues = {"ObCluster, ObTenant, AppCluster, Service, Host"})
        @Parameter(description = "告警范围")
        @Valid @RequestParam(value = "scope", required = false) String scope,

        @Parameter(description = "监控项")
        @Valid @RequestParam(value = "metricName", required = false) String metricName) {
        // All three filters are optional and are forwarded as null when omitted, so filtering
        // rules for missing values live in the service. The fourth argument is fixed to true on
        // this route, and callers cannot change it.
        OcpAlarmMetricMetas ocpAlarmMetricMetas =
                ocpAlarmMetaService.fetchAlarmMetricsMetas(appType, scope, metricName, true);
        // The service's OcpAlarmMetricMetas result becomes the data of the success envelope
        // unchanged.
        OcpAlarmMetricMetasResponse response =
                OcpAlarmDtoBuilder.buildSuccess(new OcpAlarmMetricMetasResponse()).data(ocpAlarmMetricMetas);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    @ApiOperation(
            summary = "获取告警模板变量元数据",
            description = "访问权限: ALARM:READ",
            tags = {"sqlmap/meta"}
    )
    @RequestMapping(
            value = "/meta/alarm/templateVariables",
            produces = {"application/json"},
            method = RequestMethod.GET
    )
    @PreAuthorize("hasPermit('ALARM:READ')")
    public ResponseEntity<OcpTemplateVariableMetasResponse> fetchAlarmTemplateVariableMetas(
                @Schema(allowableValues = {"AlarmRule, Message, AggregationMessage"}) @Parameter(description = "告警模板变量分类") @Valid @RequestParam(value = "category", required = false) String category
                ) {
        // Category is optional and is forwarded as null when absent, leaving the service to decide
        // what an unfiltered request returns.
        OcpTemplateVariableMetas ocpTemplateVariableMetas =
                ocpAlarmMetaService.fetchAlarmTemplateVariableMetas(category);
        OcpTemplateVariableMetasResponse response =
                OcpAlarmDtoBuilder.buildSuccess(new OcpTemplateVariableMetasResponse()).data(ocpTemplateVariableMetas);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * Unlike the other handlers, this returns an IterableResponse directly rather than a
     * ResponseEntity, so the status is Spring's default 200 and the body uses the core response
     * format instead of the alarm envelope.
     */
    @ResponseBody
    @ApiOperation(summary = "获取日志告警的告警等级", description = "访问权限: ALARM:READ", tags = {"sqlmap/meta"})
    @GetMapping(value = "/meta/alarm/logLevels", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('ALARM:READ')")
    public IterableResponse<LogAlarmLevel> getLogAlarmLevels() {
        // ResponseBuilder.iterable wraps the service's level list as the response items.
        return ResponseBuilder.iterable(ocpAlarmMetaService.getLogAlarmLevels());
    }

}
