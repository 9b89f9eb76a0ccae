/*
 * Exposes REST endpoints under /api/v2 for primary and standby OceanBase tenants: creating a
 * standby, testing storage access, reading topology, pausing and resuming log sync, switchover,
 * failover, disconnecting, and changing restore source, recovery delay or protection mode. Each
 * handler is authorized on either the cluster id or a tenant id, prepares secrets carried in the
 * body where there are any, and then hands the request to one of two services, wrapping the result
 * with ResponseBuilder. When multi-cluster mode is on, most handlers route to the multi-cluster
 * service. The deprecated path-based sync toggles, failover, disconnect, log backup start and
 * relation listings always use the local service. Secret preparation always runs before the mode
 * check, so both services receive the same prepared parameter.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.ha.mc.McObTenantStandbyService;
import com.veldevel.ocp.obops.tenant.TenantStandbyService;
import com.veldevel.ocp.obops.tenant.model.CheckPrimaryTenantResult;
import com.veldevel.ocp.obops.tenant.model.ModifyTenantLogSourcePreCheckResult;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.SwitchoverPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.param.BackupConfigParam;
import com.veldevel.ocp.obops.tenant.param.BatchFailoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.BatchSwitchoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.CheckPrimaryTenantInfoParam;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.FailoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.ModifyProtectionModeParam;
import com.veldevel.ocp.obops.tenant.param.ModifyStandbyRecoveryDelayParam;
import com.veldevel.ocp.obops.tenant.param.ModifyTenantLogRestoreSourceParam;
import com.veldevel.ocp.obops.tenant.param.ObjectStorageSecretParam;
import com.veldevel.ocp.obops.tenant.param.StartLogTransportParam;
import com.veldevel.ocp.obops.tenant.param.SuspendLogTransportParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageParam;
import com.veldevel.ocp.obops.tenant.param.TestLogBackupStorageParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stateless controller apart from its three injected collaborators; every handler reads the
 * multi-cluster flag on each call rather than caching it, so a change to that property takes
 * effect per request.
 */
@Slf4j
@RestController
@Validated
@RequestMapping("/api/v2")
@Tag(name = "OceanBase Tenant Standby", description = "OceanBase 主备租户管理")
@AuditResource(eventType = EventType.OB_TENANT_MANAGEMENT, resourceType = ResourceType.OB_TENANT)
public class ObTenantStandbyController {

    /**
     * Local tenant standby service; the only target for the handlers that never consult the
     * multi-cluster flag, and the fallback for the rest when the flag is off.
     */
    @Autowired
    private TenantStandbyService tenantStandbyService;

    /**
     * Supplies isMultiClusterModeEnabled(), the single switch that decides which service a routed
     * handler calls.
     */
    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    /**
     * Optional bean, left null when none is defined; handlers only reach it inside a branch
     * guarded by the multi-cluster flag, so it is not touched in single-cluster mode.
     */
    @Autowired(required = false)
    private McObTenantStandbyService mcObTenantStandbyService;

    /**
     * Starts standby creation on cluster id and returns the TaskInstance produced by whichever
     * service is selected; authorization is checked against the cluster, not a tenant.
     */
    @ApiOperation(summary = "指定OB集群创建一个备租户", description = "指定OB集群创建一个备租户，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/createStandbyTenant", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public SuccessResponse<TaskInstance> createStandbyTenant(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "创建集群参数", required = true) @Valid @RequestBody CreateStandbyTenantParam param) {
        // Prepares the object-storage access key before the read-only password so both fields are
        // settled before either service sees the parameter.
        decryptAndSetOssSecretKey(param.getBackupConfig());
        // The read-only password is handed over with a setter reference so the helper can write
        // the processed value back into the same param object; OB_TENANT_PASSWORD_INVALID is the
        // error code supplied for a value that does not pass.
        SensitiveDataUtils.decryptObPasswdIfNeededThenValidateAndSet(param.getStandbyROPassword(),
                param::setStandbyROPassword, ErrorCodes.OB_TENANT_PASSWORD_INVALID);
        // Same param object in both branches; only the service differs, and the cluster id is
        // passed through unchanged.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.single(mcObTenantStandbyService.createStandbyTenant(id, param));
        }
        return ResponseBuilder.single(tenantStandbyService.createStandbyTenant(id, param));
    }

    /**
     * Read-only lookup of the primary tenant before a standby is created; nothing in the request
     * body, so no secret handling is needed.
     */
    @ApiOperation(summary = "创建备租户前检查并获取主租户的必要信息", description =
            "创建备租户前检查并获取主租户的必要信息，访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/primaryTenantInfo", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public SuccessResponse<CheckPrimaryTenantResult> checkPrimaryTenantInfo(
            @Parameter(description = "备租户所属集群唯一标识符", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "主租户ID", required = true) @RequestParam("primaryTenantId") Long primaryTenantId,
            @Parameter(description = "主租户所属OCP集群ID") @RequestParam(value = "primaryOcpClusterId",
                    required = false) Long primaryOcpClusterId) {
        // primaryOcpClusterId is optional, so the built param may carry null there; for example a
        // call with only primaryTenantId=5 yields a param with tenant 5 and no OCP cluster id, and
        // the selected service decides how to treat that.
        CheckPrimaryTenantInfoParam param = CheckPrimaryTenantInfoParam.builder()
                .primaryTenantId(primaryTenantId)
                .primaryOcpClusterId(primaryOcpClusterId)
                .build();
        // The standby cluster id is passed alongside the param so the service knows where the
        // standby would live.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.single(mcObTenantStandbyService.checkPrimaryTenantInfo(id, param));
        }
        return ResponseBuilder.single(tenantStandbyService.checkPrimaryTenantInfo(id, param));

    }

    /**
     * Connectivity test for backup and restore storage; it returns a result object describing the
     * test rather than starting a task.
     */
    @ApiOperation(summary = "创建备租户前检查是否能连接备份恢复存储目录", description =
            "创建备租户前检查是否能连接备份恢复存储目录，访问权限：'CLUSTER:READ', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/testBackupStorageConfig", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @AuditIgnore
    public SuccessResponse<TestBackupStorageConfigResult> testBackupStorageConfig(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "检查备份恢复存储目录参数", required = true) @Valid @RequestBody TestBackupStorageParam param) {
        // The access key must be prepared before the test so the service receives the key in the
        // form produced by the helper, not as submitted.
        decryptAndSetOssSecretKey(param.getBackupConfig());
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.single(mcObTenantStandbyService.testBackupStorageConfig(id, param));
        }
        return ResponseBuilder.single(tenantStandbyService.testBackupStorageConfig(id, param));
    }

    /**
     * Authorization uses tenantId, not the cluster id; the cluster id is bound from the path but
     * not passed on.
     */
    @ApiOperation(summary = "Switchover前检查是否能连接备份的日志备份存储目录", description =
            "Switchover前检查是否能连接备份的日志备份存储目录，访问权限：'TENANT:READ', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/testLogBackupStorageConfig",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    @AuditIgnore
    public SuccessResponse<TestBackupStorageConfigResult> testLogBackupStorageConfig(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable(name = "id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "检查备份恢复存储目录参数", required = true) @Valid @RequestBody TestLogBackupStorageParam param) {
        // Same key preparation as the other storage checks; a body without a backup config or
        // secret model passes through untouched.
        decryptAndSetOssSecretKey(param.getBackupConfig());
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            // Keyed by tenantId only in both branches.
            return ResponseBuilder.single(mcObTenantStandbyService.testLogBackupStorageConfig(tenantId, param));
        }
        return ResponseBuilder.single(tenantStandbyService.testLogBackupStorageConfig(tenantId, param));
    }

    /**
     * Returns the primary/standby topology around tenantId as an iterable response; the cluster id
     * in the path only shapes the URL.
     */
    @ApiOperation(summary = "获取指定租户主备拓扑信息", description = "获取指定租户主备拓扑信息，访问权限：'TENANT:READ', #tenantId)")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/standbyRelationTopo",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<TenantInfo> getStandbyRelationTopo(@Parameter(description = "集群唯一标识符",
            required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // Routed by the multi-cluster flag; the service result is wrapped with
        // ResponseBuilder.iterable rather than single.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.iterable(mcObTenantStandbyService.getStandbyRelationTopo(tenantId));
        }
        return ResponseBuilder.iterable(tenantStandbyService.getStandbyRelationTopo(tenantId));
    }

    /**
     * Deprecated path-based variant: it always calls the local service, even in multi-cluster
     * mode, which is why the body-based variant further down exists.
     */
    @Deprecated
    @ApiOperation(summary = "指定备租户暂停同步", description = "指定备租户暂停同步，访问权限：'TENANT:UPDATE', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/suspendLogTransport",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse suspendLogTransport(@Parameter(description = "集群唯一标识符",
            required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // Result of the service call is discarded; the caller only receives an empty success
        // response.
        tenantStandbyService.suspendLogTransport(tenantId);
        return ResponseBuilder.noData();
    }

    /**
     * Deprecated path-based counterpart of the body-based start endpoint; like its suspend twin,
     * it ignores the multi-cluster flag.
     */
    @Deprecated
    @ApiOperation(summary = "指定备租户开启同步", description = "指定备租户开启同步，访问权限：'TENANT:UPDATE', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/startLogTransport",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public NoDataResponse startLogTransport(@Parameter(description = "集群唯一标识符",
            required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // Same shape as the deprecated suspend: local service keyed by tenantId, empty success
        // response.
        tenantStandbyService.startLogTransport(tenantId);
        return ResponseBuilder.noData();
    }

    /**
     * Body-based suspend: the tenant to pause comes from the request body, and the permission
     * expression reads #param.tenantId, so authorization depends on the body rather than the path.
     */
    @ApiOperation(summary = "指定备租户暂停同步（支持多集群）", description = "指定备租户暂停同步，请求体传入备租户 ID 及所在 OCP 集群 ID；"
            + "多集群模式下 ocpClusterId 必填。访问权限：'TENANT:UPDATE', #param.tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/suspendLogTransport", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #param.tenantId)")
    public NoDataResponse suspendLogTransportWithParam(@Parameter(description = "集群唯一标识符",
            required = true) @PathVariable("id") Long id,
            @Parameter(description = "暂停日志同步参数", required = true) @Valid @RequestBody SuspendLogTransportParam param) {
        // The multi-cluster service receives the whole param (tenant and OCP cluster ids), while
        // the local service only needs the tenant id extracted from it.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObTenantStandbyService.suspendLogTransport(param);
        } else {
            tenantStandbyService.suspendLogTransport(param.getTenantId());
        }
        return ResponseBuilder.noData();
    }

    /**
     * Body-based start, mirroring the suspend variant; permission is again evaluated against the
     * tenant id inside the body.
     */
    @ApiOperation(summary = "指定备租户开启同步（支持多集群）", description = "指定备租户开启同步，请求体传入备租户 ID 及所在 OCP 集群 ID；"
            + "多集群模式下 ocpClusterId 必填。访问权限：'TENANT:UPDATE', #param.tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/startLogTransport", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #param.tenantId)")
    public NoDataResponse startLogTransportWithParam(@Parameter(description = "集群唯一标识符",
            required = true) @PathVariable("id") Long id,
            @Parameter(description = "开启日志同步参数", required = true) @Valid @RequestBody StartLogTransportParam param) {
        // Whole param goes to the multi-cluster service; only getTenantId() goes to the local one.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            mcObTenantStandbyService.startLogTransport(param);
        } else {
            tenantStandbyService.startLogTransport(param.getTenantId());
        }
        return ResponseBuilder.noData();
    }

    /**
     * Lists tenants sharing tenantId's primary; routed by the flag and wrapped as an iterable.
     */
    @ApiOperation(summary = "获取与指定租户有相同主租户的租户列表", description = "获取与指定租户有相同主租户的租户列表，访问权限：'TENANT:READ', #tenantId")
    @GetMapping("/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/siblingTenants")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<TenantInfo> listSiblingTenants(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.iterable(mcObTenantStandbyService.listSiblingTenants(tenantId));
        }
        return ResponseBuilder.iterable(tenantStandbyService.listSiblingTenants(tenantId));
    }

    /**
     * Checks one switchover without starting it; it takes the same body type as the switchover
     * itself so a client can send identical data to both.
     */
    @ApiOperation(summary = "日常切换预检查", description = "日常切换预检查，访问权限：'TENANT:READ', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/switchoverPreCheck",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    @AuditIgnore
    public SuccessResponse<SwitchoverPreCheckResult> switchoverObTenantPreCheck(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "主租户唯一标识", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "备租户信息", required = true) @RequestBody @Valid SwitchoverObTenantParam param) {
        // Prepared before the check so the pre-check and the real switchover see the key in the
        // same form.
        decryptAndSetOssSecretKey(param.getBackupConfig());
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.single(mcObTenantStandbyService.switchoverObTenantPreCheck(tenantId, param));
        }
        return ResponseBuilder.single(tenantStandbyService.switchoverObTenantPreCheck(tenantId, param));
    }

    /**
     * Starts a switchover for tenantId and returns the created TaskInstance; requires
     * TENANT:UPDATE where the pre-check only needs TENANT:READ.
     */
    @ApiOperation(summary = "日常切换", description = "日常切换，访问权限：'TENANT:UPDATE', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/switchover", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<TaskInstance> switchoverObTenant(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "主租户唯一标识", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "备租户信息", required = true) @RequestBody @Valid SwitchoverObTenantParam param) {
        // Identical preparation to the pre-check, keeping the two calls consistent.
        decryptAndSetOssSecretKey(param.getBackupConfig());
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.single(mcObTenantStandbyService.switchoverObTenant(tenantId, param));
        }
        return ResponseBuilder.single(tenantStandbyService.switchoverObTenant(tenantId, param));
    }

    /**
     * Batch pre-check; the body is optional, so param may be null and is passed to the service as
     * is.
     */
    @ApiOperation(summary = "批量日常切换预检查", description = "批量日常切换预检查，访问权限：'CLUSTER:READ', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/switchoverPreCheck", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @AuditIgnore
    public IterableResponse<SwitchoverPreCheckResult> batchSwitchoverObTenantPreCheck(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "备租户信息") @RequestBody(required = false) BatchSwitchoverTenantParam param) {
        // Guarding on both null param and empty list lets a request with no body, or with an empty
        // tenantParamList, skip the loop and go straight to dispatch.
        if (param != null && CollectionUtils.isNotEmpty(param.getTenantParamList())) {
            for (SwitchoverObTenantParam switchoverParam : param.getTenantParamList()) {
                decryptAndSetOssSecretKey(switchoverParam.getBackupConfig());
            }
        }
        // Cluster id plus the possibly-null param are forwarded together.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.iterable(mcObTenantStandbyService.batchSwitchoverObTenantPreCheck(id, param));
        }
        return ResponseBuilder.iterable(tenantStandbyService.batchSwitchoverObTenantPreCheck(id, param));
    }

    /**
     * Batch switchover: the body is required and validated, and authorization is on the cluster
     * rather than on each tenant in the list.
     */
    @ApiOperation(summary = "批量日常切换", description = "批量日常切换，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/switchover", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public IterableResponse<TaskInstance> batchSwitchoverObTenant(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "备租户信息", required = true) @RequestBody @Valid BatchSwitchoverTenantParam param) {
        // Each entry's backup config is prepared in list order before any service call; for a list
        // of three entries, three helper calls run, and entries without a config return early.
        for (SwitchoverObTenantParam switchoverParam : param.getTenantParamList()) {
            decryptAndSetOssSecretKey(switchoverParam.getBackupConfig());
        }
        // Returns one TaskInstance per element produced by the service, wrapped as an iterable.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.iterable(mcObTenantStandbyService.batchSwitchoverObTenant(id, param));
        }
        return ResponseBuilder.iterable(tenantStandbyService.batchSwitchoverObTenant(id, param));
    }

    /**
     * Failover pre-check takes no body and always uses the local service regardless of the
     * multi-cluster flag.
     */
    @ApiOperation(summary = "容灾切换预检查", description = "容灾切换预检查，访问权限：'TENANT:READ', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/failoverPreCheck",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    @AuditIgnore
    public SuccessResponse<ObTenantPreCheckResult> failoverObTenantPreCheck(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // Keyed by tenantId only.
        return ResponseBuilder.single(tenantStandbyService.failoverObTenantPreCheck(tenantId));
    }

    /**
     * Failover body is optional and not validated here; a request with no body passes null to the
     * service.
     */
    @ApiOperation(summary = "容灾切换", description = "容灾切换，访问权限：'TENANT:UPDATE', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/failover", produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<TaskInstance> failoverObTenant(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @RequestBody(required = false) FailoverTenantParam param) {
        // Always local; no secret preparation because FailoverTenantParam is passed through
        // untouched.
        return ResponseBuilder.single(tenantStandbyService.failoverObTenant(tenantId, param));
    }

    /**
     * Cluster-wide failover pre-check with no body; the cluster id is both the permission target
     * and the service argument.
     */
    @ApiOperation(summary = "批量容灾切换预检查", description = "批量容灾切换预检查，访问权限：'CLUSTER:READ', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/failoverPreCheck", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @AuditIgnore
    public IterableResponse<ObTenantPreCheckResult> batchFailoverObTenantPreCheck(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        // Always the local service, wrapped as an iterable.
        return ResponseBuilder.iterable(tenantStandbyService.batchFailoverObTenantPreCheck(id));
    }

    @ApiOperation(summary = "批量容灾切换", description = "批量容灾切换，访问权限：'CLUSTER:UPDATE', #id")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/failover", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:UPDATE', #id)")
    public IterableResponse<TaskInstance> batchFailoverObTenant(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "server id 列表", required = true) @NotNull @Valid
            @RequestBody BatchFailoverTenantParam param) {
        // Only the param reaches the service, so the tenants acted on come from the body.
        return ResponseBuilder.iterable(tenantStandbyService.batchFailoverObTenant(param));
    }

    /**
     * Pre-check for separating a standby from its primary; body-free and local only.
     */
    @ApiOperation(summary = "主备租户解耦预检查", description = "主备租户解耦预检查，访问权限：'TENANT:READ', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/disconnectStandbyTenantPreCheck",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    @AuditIgnore
    public SuccessResponse<ObTenantPreCheckResult> disconnectStandbyTenantPreCheck(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // Keyed by tenantId; the cluster id is not forwarded.
        return ResponseBuilder.single(tenantStandbyService.disconnectStandbyTenantPreCheck(tenantId));
    }

    /**
     * Starts the disconnect as a task; local service only, no body.
     */
    @ApiOperation(summary = "主备租户解耦", description = "主备租户解耦，访问权限：'TENANT:UPDATE', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/disconnectStandbyTenant",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<TaskInstance> disconnectStandbyTenant(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // Returns the TaskInstance from the local service as a single response.
        return ResponseBuilder.single(tenantStandbyService.disconnectStandbyTenant(tenantId));
    }

    /**
     * Backup config is optional here, so the helper may receive null and return immediately.
     */
    @ApiOperation(summary = "启动租户日志备份", description = "启动租户日志备份，访问权限：'TENANT:UPDATE', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/startLogBackup",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<TaskInstance> startLogBackup(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "检查密码参数") @RequestBody(required = false) BackupConfigParam backupConfig) {
        // Key preparation happens before the call so the task is created with the processed
        // secret; a null config reaches the service as null.
        decryptAndSetOssSecretKey(backupConfig);
        return ResponseBuilder.single(tenantStandbyService.startLogBackup(tenantId, backupConfig));
    }

    /**
     * Lists the upstream tenant and first-level downstream tenants of tenantId from the local
     * service.
     */
    @ApiOperation(summary = "获取某租户的上游租户和第一级下游租户", description = "获取某租户的上游租户和第一级下游租户，访问权限：'TENANT:READ', #tenantId")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/listRelationTenants",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public IterableResponse<TenantInfo> listRelationTenants(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId) {
        // Wrapped as an iterable; no multi-cluster routing.
        return ResponseBuilder.iterable(tenantStandbyService.listRelationTenants(tenantId));
    }

    /**
     * Same relation listing but for every tenant of cluster id; authorized on CLUSTER:READ.
     */
    @ApiOperation(summary = "获取某个集群所有租户的上游租户和第一级下游租户", description = "获取某个集群所有租户的上游租户和第一级下游租户，访问权限："
            + "'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/listAllRelationTenants", produces = "application/json")
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public IterableResponse<TenantInfo> listAllRelationTenants(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id) {
        // The cluster id is the only argument passed to the service.
        return ResponseBuilder.iterable(tenantStandbyService.listAllRelationTenants(id));
    }

    @AuditIgnore
    @ApiOperation(summary = "修改备租户恢复源预检查", description = "修改备租户恢复源预检查，访问权限：'TENANT:UPDATE'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/modifyRestoreSourcePreCheck",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<ModifyTenantLogSourcePreCheckResult> modifyRestoreSourcePreCheck(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "重置恢复源参数", required = true) @Valid @RequestBody ModifyTenantLogRestoreSourceParam param) {
        // Same body type as the real change, prepared the same way so pre-check and change see
        // matching keys.
        decryptAndSetOssSecretKey(param.getBackupConfig());
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.single(mcObTenantStandbyService.modifyRestoreSourcePreCheck(tenantId, param));
        }
        // Single result wrapping the pre-check outcome from the selected service.
        return ResponseBuilder.single(tenantStandbyService.modifyRestoreSourcePreCheck(tenantId, param));
    }

    /**
     * Applies the restore source change and returns the created TaskInstance.
     */
    @ApiOperation(summary = "修改备租户恢复源", description = "修改备租户恢复源，访问权限：'TENANT:UPDATE'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/modifyRestoreSource",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<TaskInstance> modifyRestoreSource(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "重置恢复源参数", required = true) @Valid @RequestBody ModifyTenantLogRestoreSourceParam param) {
        // Key preparation again precedes routing so both services get the processed secret.
        decryptAndSetOssSecretKey(param.getBackupConfig());
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.single(mcObTenantStandbyService.modifyRestoreSource(tenantId, param));
        }
        return ResponseBuilder.single(tenantStandbyService.modifyRestoreSource(tenantId, param));
    }

    /**
     * Changes the standby's log recovery delay; the body is validated, but it carries no storage
     * secret, so there is no preparation step.
     */
    @ApiOperation(summary = "修改备租户日志恢复延迟", description = "修改备租户日志恢复延迟，访问权限：'TENANT:UPDATE'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/modifyRecoveryDelay",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<TaskInstance> modifyRecoveryDelay(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "修改延迟参数", required = true) @Valid @RequestBody ModifyStandbyRecoveryDelayParam param) {
        // Routed by the multi-cluster flag with tenantId and the param.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.single(mcObTenantStandbyService.modifyRecoveryDelay(tenantId, param));
        }
        return ResponseBuilder.single(tenantStandbyService.modifyRecoveryDelay(tenantId, param));
    }

    /**
     * Changes the primary/standby protection mode; the body is passed through with no secret
     * preparation.
     */
    @ApiOperation(summary = "修改主备租户保护模式", description = "修改主备租户保护模式，访问权限：'TENANT:UPDATE'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/modifyProtectionMode",
            produces = "application/json")
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<TaskInstance> modifyProtectionMode(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "修改保护模式蚕食", required = true) @RequestBody ModifyProtectionModeParam param) {
        // Routed by the flag; both branches return a TaskInstance.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return ResponseBuilder.single(mcObTenantStandbyService.modifyProtectionMode(tenantId, param));
        }
        return ResponseBuilder.single(tenantStandbyService.modifyProtectionMode(tenantId, param));
    }

    /**
     * Replaces the object-storage access key secret inside a backup config in place, through its
     * setter, so callers keep using the same param object afterwards.
     */
    private void decryptAndSetOssSecretKey(BackupConfigParam backupConfig) {
        // Three early exits cover each missing level: no config, no secret model, or no secret
        // value; any of them leaves the config unchanged.
        if (backupConfig == null) {
            return;
        }
        // The secret lives one level down in the OSS secret model; a config without one has
        // nothing to process.
        ObjectStorageSecretParam objectStorageSecret = backupConfig.getOssSecretModel();
        if (objectStorageSecret == null) {
            return;
        }
        String accessKeySecret = objectStorageSecret.getAccessKeySecret();
        // isEmpty treats both null and a zero-length string as absent, so neither reaches the
        // helper and the field keeps its current value.
        if (StringUtils.isEmpty(accessKeySecret)) {
            return;
        }
        // The current value and a setter reference are handed over so the helper can write the
        // result straight back; COMMON_SECRET_DECRYPT_FAILED is the error code supplied for a
        // failed decrypt.
        SensitiveDataUtils.decryptIfNeededAndSet(accessKeySecret,
                objectStorageSecret::setAccessKeySecret, ErrorCodes.COMMON_SECRET_DECRYPT_FAILED);
    }
}
