/*
 * Serves OceanBase tenant TDE operations under /api/v2. KMS providers are listed from
 * KmsClientFactory, while TDE status, enabling encryption, the algorithm list, and encrypted
 * tablespaces and tables all go through TenantTdeService. Each handler makes one service call and
 * wraps its result with ResponseBuilder. The two enable handlers first rewrite the KMS access key
 * secret inside their request body, and they return a TaskInstance rather than tenant data. Access
 * is checked per handler by @PreAuthorize expressions, except for the algorithm list, which is
 * @PermitAll.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.tenant.TenantTdeService;
import com.veldevel.ocp.obops.tenant.model.EncryptedTable;
import com.veldevel.ocp.obops.tenant.model.EncryptionAlgorithms;
import com.veldevel.ocp.obops.tenant.model.Tablespace;
import com.veldevel.ocp.obops.tenant.model.TenantTdeInfo;
import com.veldevel.ocp.obops.tenant.param.BatchEnableTdeParam;
import com.veldevel.ocp.obops.tenant.param.CreateTablespaceParam;
import com.veldevel.ocp.obops.tenant.param.EnableTdeParam;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;
import com.veldevel.ocp.service.kms.factory.KmsClientFactory;
import com.veldevel.ocp.service.kms.model.KmsProviderInfo;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@Slf4j
@RequestMapping("/api/v2")
@Tag(name = "OceanBase TDE Encryption Management", description = "OceanBase TDE 加密管理")
@AuditResource(eventType = EventType.OB_TENANT_MANAGEMENT, resourceType = ResourceType.OB_TENANT)
public class TdeController {

    @Resource
    private TenantTdeService tenantTdeService;

    /**
     * Used only by listKmsProviders to supply the provider list.
     */
    @Resource
    private KmsClientFactory kmsClientFactory;

    /**
     * The TENANT:UPDATE check passes no resource argument, so it is not tied to any cluster or
     * tenant. The provider list is returned as the factory gives it, without paging.
     */
    @ApiOperation(summary = "获取可用 KMS 厂商列表",
            description = "返回已注册的 KMS 厂商元数据与表单字段 schema，访问权限：'TENANT:UPDATE'")
    @GetMapping(value = "/kms/providers", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE')")
    public SuccessResponse<List<KmsProviderInfo>> listKmsProviders() {
        return ResponseBuilder.single(kmsClientFactory.getAvailableProviders());
    }

    /**
     * This is the only handler that passes the cluster id to the service. The permission check
     * targets the same id through #id, which resolves by parameter name, so renaming the parameter
     * breaks the expression. Without paging parameters, the default requests Integer.MAX_VALUE
     * rows sorted by tenantId descending, and an absent keyword arrives as null.
     */
    @PagingApiOperation(summary = "获取某集群下所有租户的 TDE 信息",
            description = "获取某集群下所有租户的 TDE 信息, 访问权限：'CLUSTER:READ', #id")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/tde", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    public PaginatedResponse<TenantTdeInfo> listTenantTdeInfos(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @RequestParam(required = false, value = "keyword") String keyword,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE,
                    sort = "tenantId", direction = Sort.Direction.DESC) Pageable pageable) {
        return ResponseBuilder.paginated(tenantTdeService.listTenantTdeInfos(id, keyword, pageable));
    }

    /**
     * The cluster id here only shapes the URL. The service receives the tenant id, which is also
     * what #tenantId hands to the permission check.
     */
    @ApiOperation(summary = "开启租户TDE加密", description = "开启租户TDE加密，访问权限：'TENANT:UPDATE', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/enableTde",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<TaskInstance> enableTde(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "租户开启KMS TDE参数", required = true) @Valid @RequestBody EnableTdeParam param) {
        // kmsInfo may be absent, so it is null-checked before its secret is read. The utility
        // receives the secret as sent plus a setter on the same kmsInfo object, so any replacement
        // value lands inside param before the service call. Moving this step after the call would
        // give the service the secret exactly as received.
        if (param.getKmsInfo() != null) {
            SensitiveDataUtils.decryptAndSetIfNeeded(
                    param.getKmsInfo().getAccessKeySecret(), param.getKmsInfo()::setAccessKeySecret);
        }
        return ResponseBuilder.single(tenantTdeService.enableTde(tenantId, param));
    }

    /**
     * The permission check names no tenant because the tenants come from the body, and the path
     * cluster id is not passed on to the service either.
     */
    @ApiOperation(summary = "批量开启租户TDE加密", description = "批量开启租户TDE加密，访问权限：'TENANT:UPDATE'")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/batchEnableTde",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE')")
    public SuccessResponse<TaskInstance> batchEnableTde(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户开启KMS TDE参数", required = true)
            @Valid @RequestBody BatchEnableTdeParam param) {
        // Same secret handling as in enableTde, applied to the batch parameter so the service only
        // ever sees the rewritten value.
        if (param.getKmsInfo() != null) {
            SensitiveDataUtils.decryptAndSetIfNeeded(
                    param.getKmsInfo().getAccessKeySecret(), param.getKmsInfo()::setAccessKeySecret);
        }
        return ResponseBuilder.single(tenantTdeService.batchEnableTde(param));
    }

    @ApiOperation(summary = "获取OB支持的所有加密算法", description = "获取OB支持的所有加密算法, 允许所有人访问")
    @GetMapping(value = "/ob/clusters/tenants/tde/encryptionAlgorithms",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PermitAll
    public SuccessResponse<EncryptionAlgorithms> listAllEncryptionAlgorithms() {
        return ResponseBuilder.single(tenantTdeService.listAllEncryptionAlgorithms());
    }

    /**
     * Creation is scoped by the tenant id alone, which is also the permission target. The
     * Tablespace returned by the service becomes the response.
     */
    @ApiOperation(summary = "创建表空间", description = "创建加密表空间，访问权限：'TENANT:UPDATE', #tenantId")
    @PostMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/tablespace",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:UPDATE', #tenantId)")
    public SuccessResponse<Tablespace> createTablespace(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "表空间参数", required = true) @RequestBody CreateTablespaceParam param) {
        return ResponseBuilder.single(tenantTdeService.createTablespace(tenantId, param));
    }

    /**
     * Default paging asks for Integer.MAX_VALUE rows with no default sort, so unless the client
     * sends sort parameters, the order is whatever the service returns.
     */
    @PagingApiOperation(summary = "获取租户下所有加密表空间",
            description = "获取租户下所有加密表空间, 访问权限：'TENANT:READ', #tenantId")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/encryptedTablespaces",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<Tablespace> listEncryptedTablespace(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {
        return ResponseBuilder.paginated(tenantTdeService.listEncryptedTablespace(tenantId, pageable));
    }

    /**
     * The tablespace segment has no pattern, so any single path segment is accepted as a string
     * and passed to the service together with the tenant id and paging.
     */
    @PagingApiOperation(summary = "获取表空间表中加密表信息",
            description = "获取表空间表中加密表信息, 访问权限：'TENANT:READ', #tenantId")
    @GetMapping(value = "/ob/clusters/{id:[\\d]+}/tenants/{tenantId:[\\d]+}/tablespaces/{tablespace}",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasPermit('TENANT:READ', #tenantId)")
    public PaginatedResponse<EncryptedTable> listEncryptedTables(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(description = "租户唯一标识符", required = true) @PathVariable("tenantId") Long tenantId,
            @Parameter(description = "表空间唯一标识符", required = true) @PathVariable("tablespace") String tablespace,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE) Pageable pageable) {
        return ResponseBuilder.paginated(tenantTdeService.listEncryptedTables(tenantId, tablespace, pageable));
    }
}
