/*
 * Exposes the credential vault through REST endpoints under /api/v2, mostly under
 * /profiles/me/credentials. Each handler checks a permit through @PreAuthorize, or @Admin for the
 * key rotation endpoint, and then delegates to CredentialService or TenantService. Before
 * delegating, several handlers pass secret fields of the request through SensitiveDataUtils and
 * write the result back into the same request object, so the service receives the processed
 * values. The controller keeps no state of its own beyond the two injected services, and every
 * result is wrapped through ResponseBuilder, except the export endpoint, which returns a raw file
 * download.
 */
package com.veldevel.ocp.server.common.controller;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.common.annotation.AuditResource;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateResult;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.response.IterableResponse;
import com.veldevel.ocp.core.response.NoDataResponse;
import com.veldevel.ocp.core.response.PaginatedResponse;
import com.veldevel.ocp.core.response.ResponseBuilder;
import com.veldevel.ocp.core.response.SuccessResponse;
import com.veldevel.ocp.core.security.authorization.Admin;
import com.veldevel.ocp.core.security.util.SensitiveDataUtils;
import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.model.Tenant;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;
import com.veldevel.ocp.server.common.controller.openapi.PagingApiOperation;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.AgentCredentialProperty;
import com.veldevel.ocp.service.credential.param.BatchSshValidateProperty;
import com.veldevel.ocp.service.credential.param.BatchValidateCredentialParam;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.ExportCredentialParam;
import com.veldevel.ocp.service.credential.param.KeystoreCredentialProperty;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialSecretKeyParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@RequestMapping("/api/v2")
@Tag(name = "Credential", description = "凭证管理")
@AuditResource(eventType = EventType.CREDENTIAL_MANAGEMENT, resourceType = ResourceType.CREDENTIAL)
public class CredentialController {

    /**
     * Handles every credential operation: reading, listing, validating, creating, modifying,
     * deleting, exporting, importing and secret key rotation.
     */
    @Autowired
    private CredentialService credentialService;

    /**
     * Used only by listTenantsWithSys to list a cluster's tenants.
     */
    @Autowired
    private TenantService tenantService;

    @ApiOperation(summary = "根据ID获取当前用户的凭证信息", description = "访问权限：'PROFILE:*:READ'")
    @GetMapping(value = "/profiles/me/credentials/{id}")
    @PreAuthorize("hasPermit('CREDENTIAL:READ')")
    public SuccessResponse<Credential> getCredentialById(@PathVariable("id") Long id) {
        // Access is gated by the CREDENTIAL:READ permit in @PreAuthorize. The id is passed
        // straight to the service, and its result is wrapped as a single-item response.
        return ResponseBuilder.single(credentialService.getCredential(id));
    }

    @ApiOperation(summary = "获取当前登录用户密码箱中凭证列表，并根据访问资源类型、凭证名和关键字做过滤",
            description = "访问权限：'CREDENTIAL:*:READ'")
    @GetMapping(value = "/profiles/me/credentials")
    @PreAuthorize("hasPermit('CREDENTIAL:READ')")
    public PaginatedResponse<Credential> listCredentials(
            @Parameter(description = "目标资源类型") @RequestParam(value = "targetType", required = false) AccessTargetType targetType,
            @Parameter(description = "根据关键字筛选, 关键字可以是凭证以下属性中的字符串完全匹配或部分匹配:"
                    + "name、clusterName、tenantName、username、ip:port、description、keystore") @RequestParam(value = "keyword",
                            required = false) String keyword,
            @Parameter(hidden = true) @PageableDefault(size = Integer.MAX_VALUE, sort = "createTime",
                    direction = Sort.Direction.DESC) Pageable pageable) {
        // With no paging parameters, @PageableDefault asks for one page of Integer.MAX_VALUE items
        // sorted by createTime descending, so the full filtered list comes back newest first. Null
        // targetType or keyword are passed into the search builder as they are.
        return ResponseBuilder
                .paginated(credentialService.listCredentialsPagination(
                        SearchCredentialParam.builder().resourceType(targetType).keyword(keyword).build(), pageable));
    }

    @ApiOperation(summary = "验证凭证是否有效，尝试连接各个资源，返回连接失败的资源列表",
            description = "访问权限：'CREDENTIAL:*:READ'")
    @PostMapping(value = "/profiles/me/credentials/validate")
    @PreAuthorize("hasPermit('CREDENTIAL:READ')")
    @AuditIgnore
    public SuccessResponse<ValidationResult> validateConnect(
            @Valid @RequestBody ValidateCredentialParam validateCredentialParam) {
        // Up to five nested property objects (ssh, agent, JDBC, batch ssh, keystore) may be
        // present. Each call hands the helper the property object, a getter for its secret field
        // and a setter lambda. The lambda re-reads the property from the param, so the value lands
        // on the same object the service later reads.
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(
                validateCredentialParam.getSshCredentialProperty(),
                SshCredentialProperty::getPassphrase, s -> validateCredentialParam
                        .getSshCredentialProperty().setPassphrase(s));
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(
                validateCredentialParam.getAgentCredentialProperty(),
                AgentCredentialProperty::getPassword, s -> validateCredentialParam
                        .getAgentCredentialProperty().setPassword(s));
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(
                validateCredentialParam.getObJdbcCredentialProperty(),
                ObJdbcCredentialProperty::getPassword, s -> validateCredentialParam
                        .getObJdbcCredentialProperty().setPassword(s));
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(
                validateCredentialParam.getBatchSshValidateProperty(),
                BatchSshValidateProperty::getPassphrase, s -> validateCredentialParam
                        .getBatchSshValidateProperty().setPassphrase(s));
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(
                validateCredentialParam.getKeystoreCredentialProperty(),
                KeystoreCredentialProperty::getPassword, s -> validateCredentialParam
                        .getKeystoreCredentialProperty().setPassword(s));
        // Runs only after all five secret fields have been processed, so the service sees the
        // values written back above.
        return ResponseBuilder.single(credentialService.validateCredential(validateCredentialParam));
    }

    @ApiOperation(summary = "批量验证当前已存在的凭证是否有效，尝试连接各个资源，返回连接失败的资源列表",
            description = "访问权限：'CREDENTIAL:*:READ'")
    @PostMapping(value = "/profiles/me/credentials/batchValidate")
    @PreAuthorize("hasPermit('CREDENTIAL:READ')")
    @AuditIgnore
    public IterableResponse<ValidationResult> batchValidateCredential(
            @RequestBody BatchValidateCredentialParam param) {
        // Unlike validateConnect, the body has no @Valid and its contents are not passed through
        // SensitiveDataUtils here. It works on credentials that already exist, and the results are
        // returned as an iterable response.
        return ResponseBuilder.iterable(this.credentialService.batchValidateCredential(param));
    }

    /**
     * The path pattern {id:[\d]+} only matches digit-only ids, so a path like
     * /profiles/clusters/abc/tenants does not reach this handler. The permit check receives the
     * same id through #id.
     */
    @PagingApiOperation(summary = "获取集群下租户列表", description = "仅密码箱模块前端调用，获取集群下租户列表，访问权限：'CLUSTER:#id:TENANT:*:*'")
    @GetMapping(value = "/profiles/clusters/{id:[\\d]+}/tenants", produces = {MediaType.APPLICATION_JSON_VALUE})
    @PreAuthorize("hasPermit('CLUSTER:READ', #id)")
    @Hidden
    public PaginatedResponse<Tenant> listTenantsWithSys(
            @Parameter(description = "集群唯一标识符", required = true) @PathVariable("id") Long id,
            @Parameter(hidden = true)
            @PageableDefault(
                    size = Integer.MAX_VALUE,
                    sort = "id",
                    direction = Sort.Direction.DESC) Pageable pageable,
            @Parameter(description = "租户名") @Valid @RequestParam(value = "name",
                    required = false) String name,
            @Parameter(description = "租户模式") @Valid @RequestParam(value = "mode",
                    required = false) List<TenantMode> modeList,
            @Parameter(description = "是否锁定") @Valid @RequestParam(value = "locked",
                    required = false) Boolean locked,
            @Parameter(description = "是否只读") @Valid @RequestParam(value = "readonly",
                    required = false) Boolean readonly,
            @Parameter(description = "租户状态") @Valid @RequestParam(value = "status",
                    required = false) List<TenantStatus> statusList) {
        // Every filter is optional; null values are put into the query object unchanged and
        // interpreted by TenantService.
        QueryTenantParam param = QueryTenantParam.builder().clusterId(id).name(name)
                .modeList(modeList).locked(locked).readonly(readonly).statusList(statusList)
                .build();
        // Paging defaults to one page of Integer.MAX_VALUE tenants ordered by id descending, so
        // without parameters all matching tenants come back at once.
        return ResponseBuilder.paginated(this.tenantService.listTenantWithSys(param, pageable));
    }


    /**
     * Four nested property types are handled on create: agent, ssh, JDBC and keystore.
     */
    @ApiOperation(summary = "往密码箱中添加一条新的凭证信息", description = "访问权限：'CREDENTIAL:*:CREATE'")
    @PostMapping(value = "/profiles/me/credentials")
    @PreAuthorize("hasPermit('CREDENTIAL:CREATE')")
    public SuccessResponse<Credential> createCredential(@Valid @RequestBody CreateCredentialParam param) {
        // Each secret is written back into the param before createCredential runs, because the
        // service takes the param object itself.
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(param.getAgentCredentialProperty(),
                AgentCredentialProperty::getPassword, s -> param.getAgentCredentialProperty().setPassword(s));
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(
                param.getSshCredentialProperty(),
                SshCredentialProperty::getPassphrase, s -> param.getSshCredentialProperty().setPassphrase(s));
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(
                param.getObJdbcCredentialProperty(),
                ObJdbcCredentialProperty::getPassword, s -> param.getObJdbcCredentialProperty()
                        .setPassword(s));
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(
                param.getKeystoreCredentialProperty(),
                KeystoreCredentialProperty::getPassword, s -> param.getKeystoreCredentialProperty()
                        .setPassword(s));
        // The service result is wrapped as a single-item response.
        return ResponseBuilder.single(credentialService.createCredential(param));
    }

    /**
     * Per the API description, only non-null fields are updated. The digit-only path pattern
     * rejects non-numeric ids at routing, and the primitive long id cannot be null.
     */
    @ApiOperation(summary = "更新当前用户密码箱中指定ID的凭证信息",
            description = "访问权限：'CREDENTIAL:*:UPDATE， 只会更新非空字段的值'")
    @PatchMapping(value = "/profiles/me/credentials/{id:[\\d]+}")
    @PreAuthorize("hasPermit('CREDENTIAL:UPDATE')")
    public SuccessResponse<Credential> updateCredential(@PathVariable long id,
                                                        @Valid @RequestBody ModifyCredentialParam param) {
        // Three nested properties are processed on modify: ssh passphrase, JDBC password and
        // keystore password, each written back into param before modifyCredential reads it.
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(
                param.getSshCredentialProperty(),
                SshCredentialProperty::getPassphrase, s -> param.getSshCredentialProperty()
                        .setPassphrase(s));
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(
                param.getObJdbcCredentialProperty(),
                ObJdbcCredentialProperty::getPassword, s -> param.getObJdbcCredentialProperty()
                        .setPassword(s));
        SensitiveDataUtils.decryptAndSetIfObjNotNullAndNeeded(
                param.getKeystoreCredentialProperty(),
                KeystoreCredentialProperty::getPassword, s -> param.getKeystoreCredentialProperty()
                        .setPassword(s));
        // Both the path id and the processed param go to the service, which returns the resulting
        // credential.
        return ResponseBuilder.single(credentialService.modifyCredential(id, param));
    }

    @ApiOperation(summary = "删除当前用户密码箱中一条凭证信息", description = "访问权限：'CREDENTIAL:*:DELETE'")
    @DeleteMapping(value = "/profiles/me/credentials/{id:[\\d]+}")
    @PreAuthorize("hasPermit('CREDENTIAL:DELETE')")
    public NoDataResponse deleteCredential(@PathVariable long id) {
        // Any failure from the service propagates as an exception, and noData is built only after
        // deletion returns.
        credentialService.deleteCredential(id);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "批量删除凭证", description = "访问权限：'CREDENTIAL:*:DELETE'")
    @DeleteMapping(value = "/profiles/me/credentials")
    @PreAuthorize("hasPermit('CREDENTIAL:DELETE')")
    public NoDataResponse batchDeleteCredentials(@Valid @RequestBody DeleteCredentialParam param) {
        // The ids to delete come from the request body rather than the path, so this mapping and
        // the single delete can share the same base path under different HTTP methods.
        credentialService.batchDeleteCredential(param);
        return ResponseBuilder.noData();
    }

    @ApiOperation(summary = "导出凭证", description = "访问权限：'CREDENTIAL:*:READ'")
    @PostMapping(value = "/profiles/me/credentials/export")
    @PreAuthorize("hasPermit('CREDENTIAL:READ')")
    public ResponseEntity<Resource> exportCredentials(@RequestBody @Valid ExportCredentialParam param) {
        // The export secret is passed through SensitiveDataUtils and stored back on the param via
        // param::setSecret, so exportCredentials receives the processed value.
        SensitiveDataUtils.decryptAndSetIfNeeded(param.getSecret(), param::setSecret);
        Resource res = credentialService.exportCredentials(param);
        // Sends the resource as application/octet-stream with an attachment disposition, so
        // browsers save it under the fixed name ocp_credentials.osf instead of rendering it.
        return ResponseEntity.ok().contentType(MediaType.parseMediaType("application/octet-stream"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"ocp_credentials.osf\"")
                .body(res);
    }

    @ApiOperation(summary = "导入凭证预检查", description = "访问权限：'PROFILE:*:CREATE'")
    @PostMapping(value = "/profiles/me/credentials/importPreCheck")
    @PreAuthorize("hasPermit('CREDENTIAL:CREATE')")
    @AuditIgnore
    public SuccessResponse<CredentialValidateResult> importCredentialPreCheck(
            @Parameter(description = "文件加解密密钥") @RequestParam(name = "secret") String secret,
            @RequestPart("file") MultipartFile file) {

        // The processed secret is kept in a local variable and handed to the service together with
        // the file.
        String rawSecret = SensitiveDataUtils.decryptIfNeeded(secret);
        return ResponseBuilder.single(credentialService.importCredentialPreCheck(rawSecret, file));
    }

    /**
     * Same multipart shape as the pre-check, plus numbers, the required list of which credential
     * rows of the file to import. For example, numbers=1,3 asks for rows 1 and 3 only.
     */
    @ApiOperation(summary = "导入凭证", description = "访问权限：'PROFILE:*:CREATE'")
    @PostMapping(value = "/profiles/me/credentials/import")
    @PreAuthorize("hasPermit('CREDENTIAL:CREATE')")
    public SuccessResponse<CredentialValidateResult> importCredential(
            @Parameter(description = "文件加解密密钥") @RequestParam(name = "secret") String secret,
            @Parameter(description = "导入文件中的哪些行凭证") @RequestParam(name = "numbers") List<Long> numbers,
            @RequestPart("file") MultipartFile file) {

        // The secret goes through the same decryptIfNeeded step as in the pre-check.
        String rawSecret = SensitiveDataUtils.decryptIfNeeded(secret);
        return ResponseBuilder.single(credentialService.importCredential(rawSecret, numbers, file));
    }

    @Admin
    @ApiOperation(summary = "更新凭据管理密钥", description = "访问权限：'ADMIN'")
    @PutMapping(value = "/credentials/encryptSecretKey")
    public NoDataResponse updateEncryptSecretKey(
            @Parameter(description = "credential encrypt secret key") @RequestBody @Valid ModifyCredentialSecretKeyParam param) {
        // Only the new key from the param is passed to the service. Unlike the other secret fields
        // in this controller, it is not routed through SensitiveDataUtils first.
        credentialService.updateEncryptSecretKey(param.getNewSecretKey());
        return ResponseBuilder.noData();
    }


}
