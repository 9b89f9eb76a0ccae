/*
 * Exposes REST endpoints that read, create, update, delete and switch on or off a cluster's SQL
 * Audit configuration. Each one hands the path cluster id straight to SqlAuditManagerService. The
 * GET returns the configuration itself, while the four write endpoints return a TaskInstance, so
 * callers get back a task record rather than a finished result. Every endpoint first passes a
 * hasPermit check on that same id: READ for the GET and UPDATE for all writes.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.sqlaudit.SqlAuditManagerService;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditConfigInfo;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditManagerParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@Validated
@RestController
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Cluster Sql Audit", description = "OceanBase 集群 SQL Audit 管理")
@AuditResource(eventType = EventType.OB_CLUSTER_MANAGEMENT, resourceType = ResourceType.OB_CLUSTER)
public class ObClusterSqlAuditController {

    @Autowired
    private SqlAuditManagerService sqlAuditManagerService;


    /**
     * The {id:[\\d]+} pattern matches only digits, so a path such as /ob/clusters/abc/sqlaudit
     * does not match this route at all.
     */
    @ApiOperation(summary = "获取OB集群的SQL Audit配置",
            description = "访问权限：'CLUSTER:READ', #id'")
    @GetMapping("/ob/clusters/{id:[\\d]+}/sqlaudit")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<SqlAuditConfigInfo> getObClusterSqlAuditConfig(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.single(sqlAuditManagerService.getClusterSqlAuditConfig(id));
    }

    /**
     * Create and update share the same path and body type. They differ only in the HTTP method,
     * POST versus PUT, and in the service method they call.
     */
    @ApiOperation(summary = "创建OB集群的SQL Audit配置",
            description = "访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping("/ob/clusters/{id:[\\d]+}/sqlaudit")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> createObClusterSqlAuditConfig(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Valid @RequestBody SqlAuditManagerParam sqlAuditManagerParam) {
        return ResponseBuilder.single(sqlAuditManagerService.createClusterSqlAuditConfig(id, sqlAuditManagerParam));
    }

    @ApiOperation(summary = "更新OB集群的SQL Audit配置",
            description = "访问权限：'CLUSTER:UPDATE', #id")
    @PutMapping("/ob/clusters/{id:[\\d]+}/sqlaudit")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> updateObClusterSqlAuditConfig(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Valid @RequestBody SqlAuditManagerParam sqlAuditManagerParam) {
        return ResponseBuilder.single(sqlAuditManagerService.updateClusterSqlAuditConfig(id, sqlAuditManagerParam));
    }

    /**
     * Delete takes no body, because the cluster id alone identifies the configuration to remove;
     * the response still carries a TaskInstance.
     */
    @ApiOperation(summary = "删除OB集群的SQL Audit配置",
            description = "访问权限：'CLUSTER:UPDATE', #id")
    @DeleteMapping("/ob/clusters/{id:[\\d]+}/sqlaudit")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> deleteObClusterSqlAuditConfig(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id) {
        return ResponseBuilder.single(sqlAuditManagerService.deleteClusterSqlAuditConfig(id));
    }

    /**
     * The switch lives on its own sub-path and takes enabled as a required query parameter, e.g.
     * POST .../sqlaudit/switch?enabled=false. Spring rejects a request without it, since the
     * parameter is a required primitive boolean.
     */
    @ApiOperation(summary = "修改OB集群的SQL Audit开关状态",
            description = "访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping("/ob/clusters/{id:[\\d]+}/sqlaudit/switch")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> modifyObClusterSqlAuditSwitch(
            @Parameter(description = "集群ID", required = true) @PathVariable("id") Long id,
            @Parameter(description = "是否启用SQL Audit", required = true) @RequestParam("enabled") boolean enabled) {
        // The service takes the flag first and the cluster id second, the reverse of this method's
        // parameter order, so keep that order when editing the call.
        return ResponseBuilder.single(sqlAuditManagerService.modifyClusterSqlAuditSwitch(enabled, id));
    }
}
