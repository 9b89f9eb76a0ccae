/*
 * Serves a cluster-scoped REST endpoint that returns SQL alarm metrics for several tenants over a
 * time window. It checks tenant permissions, passes the request to SqlAlarmMetricService and wraps
 * the result as an iterable response. The controller is registered only when the ocp.env property
 * equals "oas", ignoring case.
 */
package com.veldevel.ocp.server.common.controller.perf;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.perf.sql.SqlAlarmMetricService;
import com.veldevel.ocp.perf.sql.model.SqlAlarmMetricInfo;
import com.veldevel.ocp.perf.sql.param.BatchQuerySqlAlarmMetricRequest;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping("/api/v2/ob/clusters/{clusterId}")
@Tag(name = "OceanBase SQL Alarm", description = "OceanBase Schema diagnose")
@ConditionalOnExpression("'${ocp.env}'.equalsIgnoreCase('oas')")
@AuditIgnore
@Slf4j
public class ObSqlAlarmStatController {

    /**
     * Field-injected service that does all metric lookups for this controller.
     */
    @Autowired
    SqlAlarmMetricService sqlAlarmMetricService;

    /**
     * The access check collects every tenant id in the body that fails hasPermit('TENANT:READ')
     * and allows the call only if none fail. One unreadable tenant rejects the whole batch, and an
     * empty tenantIds list passes. If isAlarm is omitted it is false, and the body is validated
     * before the method runs.
     */
    @ApiOperation(
        summary = "批量查询一个集群某些租户某个时间段的SQL监控数据",
        operationId = "getSqlAlarmMetric",
        description = "访问权限：CLUSTER:#clusterId:TENANT:#tenantId:READ"
    )
    @PostMapping("sqls/alarm/metric")
    @PreAuthorize("#param.tenantIds.?[!#root.hasPermit('TENANT:READ', #this)].isEmpty()")
    public IterableResponse<SqlAlarmMetricInfo> listSqlAlarmMetrics(
        @Parameter(description = "集群Id") @PathVariable("clusterId") Long clusterId,
        @Parameter(description = "区间开始时间", required = true) @RequestParam("startTime") OffsetDateTime startTime,
        @Parameter(description = "区间结束时间", required = true) @RequestParam("endTime") OffsetDateTime endTime,
        @Parameter(description = "Sql类型", required = true) @RequestParam("sqlType") String sqlType,
        @Parameter(description = "是否为告警") @RequestParam(value = "isAlarm", required = false, defaultValue = "false")
            Boolean isAlarm,
        @Valid @RequestBody BatchQuerySqlAlarmMetricRequest param) {

        // The service takes the body before isAlarm, unlike this method's parameter order, so
        // reorder with care when changing either signature.
        return ResponseBuilder.iterable(
            sqlAlarmMetricService.getSqlMetricForAlarm(clusterId, startTime, endTime, sqlType, param, isAlarm));
    }

}
