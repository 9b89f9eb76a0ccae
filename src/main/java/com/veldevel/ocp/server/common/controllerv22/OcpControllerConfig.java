/*
 * Implements a config-server style API on /services, where the Action query parameter picks the
 * handler and the HTTP method picks the operation, so one path and action can mean read, write or
 * delete. Most handlers also answer on /services/<Action>, which still requires the Action
 * parameter. Root-service calls bundle region and cluster selectors plus version into one
 * ConfigUrlCommonRequestParams and delegate to ConfigUrlService. Proxy-config calls build a
 * GetObProxyConfigParam for ConfigUrlObProxyService, and tenant calls take a validated JSON body.
 * Results are wrapped in CommonResult.success here, except where the service already returns a
 * CommonResult.
 */
package com.veldevel.ocp.server.common.controllerv22;

import com.veldevel.ocp.common.response.CommonResult;
import com.veldevel.ocp.configurl.ConfigUrlObProxyService;
import com.veldevel.ocp.configurl.ConfigUrlService;
import com.veldevel.ocp.configurl.model.ConfigUrlCommonRequestParams;
import com.veldevel.ocp.configurl.model.DeleteObRootServiceInfoResult;
import com.veldevel.ocp.configurl.model.DeleteObTenantInfoParam;
import com.veldevel.ocp.configurl.model.GetAllServiceNameParam;
import com.veldevel.ocp.configurl.model.GetAllServiceNameResult;
import com.veldevel.ocp.configurl.model.GetObProxyConfigParam;
import com.veldevel.ocp.configurl.model.GetServiceNameInfoParam;
import com.veldevel.ocp.configurl.model.ModifyObTenantInfoParam;
import com.veldevel.ocp.configurl.model.ObProxyConfig;
import com.veldevel.ocp.configurl.model.ObProxyConfigWithTemplate;
import com.veldevel.ocp.configurl.model.RegisterObRootServiceResult;
import com.veldevel.ocp.configurl.model.RegisterObTenantInfoParam;
import com.veldevel.ocp.configurl.model.ServiceNameInfoResult;
import com.veldevel.ocp.configurl.model.TenantBasicInfo;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.configurl.model.RootServerInfoV2;
import com.veldevel.ocp.server.common.controller.openapi.ApiOperation;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(produces = "application/json;charset=UTF-8")
@Tag(name = "ConfigUrl Service", description = "ConfigUrl 服务")
@AuditIgnore
public class OcpControllerConfig {

    /**
     * Handles the root-service, IDC-region, service-name and tenant operations.
     */
    @Autowired
    private ConfigUrlService configUrlService;

    /**
     * Used only by the two proxy-config handlers.
     */
    @Autowired
    private ConfigUrlObProxyService configUrlObProxyService;

    /**
     * get root service info.
     */
    @ApiOperation(summary = "OB configServer Read")
    @RequestMapping(
            value = {"/services", "/services/ObRootServiceInfo"},
            params = "Action=ObRootServiceInfo",
            method = {RequestMethod.GET})
    public CommonResult<?> getRootServiceInfo(@RequestParam(value = "ObRegion", required = false) String obRegion,
            @RequestParam(value = "ObRegionId", required = false) Long obRegionId,
            @RequestParam(value = "ObCluster", required = false) String obCluster,
            @RequestParam(value = "ObClusterId", required = false) Long obClusterId,
            @RequestParam(value = "GetRegionIDCInfo", required = false) boolean getRegionIdcInfo,
            @RequestParam(value = "version", required = false, defaultValue = "0") Integer version) {
        // Every selector is optional, so any mix of names and ids can arrive, and version defaults
        // to 0 when absent. GetRegionIDCInfo is a primitive boolean, which Spring binds to false
        // when the parameter is missing.
        ConfigUrlCommonRequestParams params = ConfigUrlCommonRequestParams
                .fromParams(obRegion, obRegionId, obCluster, obClusterId, version);
        // The service's CommonResult is returned as is, so its success or failure state passes
        // straight through; the wildcard type means callers cannot rely on one payload shape.
        return configUrlService.getRootServiceInfo(params, getRegionIdcInfo);
    }

    /**
     * Same paths and Action as the read above; only the POST method routes here.
     */
    @ApiOperation(summary = "OB1.0 configServer Write", method = "POST", description = "OB1.0")
    @RequestMapping(
            value = {"/services", "/services/ObRootServiceInfo"},
            params = "Action=ObRootServiceInfo",
            method = {RequestMethod.POST})
    public CommonResult<RootServerInfoV2> updateRootServiceInfo(
            @RequestParam(value = "ObRegion", required = false) String obRegion,
            @RequestParam(value = "ObRegionId", required = false) Long obRegionId,
            @RequestParam(value = "ObCluster", required = false) String obCluster,
            @RequestParam(value = "ObClusterId", required = false) Long obClusterId,
            @RequestParam(value = "version", required = false, defaultValue = "0") Integer version,
            @RequestBody String rootServer) {

        // The request body is taken as one raw string and passed unparsed to the service together
        // with the selectors.
        ConfigUrlCommonRequestParams params = ConfigUrlCommonRequestParams.fromParams(
                obRegion, obRegionId, obCluster, obClusterId, version);
        RootServerInfoV2 rootServerInfoV2 = configUrlService.updateRootServer(params, rootServer);
        // The updated record returned by the service becomes the success payload.
        return CommonResult.success(rootServerInfoV2);
    }

    /**
     * DELETE on the same paths and Action removes the entry picked by the selectors.
     */
    @ApiOperation(summary = "OB2.0 configServer Delete", method = "DELETE", description = "OB1.0")
    @RequestMapping(
            value = {"/services", "/services/ObRootServiceInfo"},
            params = "Action=ObRootServiceInfo",
            method = {RequestMethod.DELETE})
    public CommonResult<?> deleteRootServiceInfo(@RequestParam(value = "ObRegion", required = false) String obRegion,
            @RequestParam(value = "ObRegionId", required = false) Long obRegionId,
            @RequestParam(value = "ObCluster", required = false) String obCluster,
            @RequestParam(value = "ObClusterId", required = false) Long obClusterId,
            @RequestParam(value = "version", required = false, defaultValue = "0") Integer version) {
        ConfigUrlCommonRequestParams params = ConfigUrlCommonRequestParams
                .fromParams(obRegion, obRegionId, obCluster, obClusterId, version);
        configUrlService.deleteRootServiceInfo(params);
        // The response carries no payload; success is returned whenever deleteRootServiceInfo
        // returns without throwing.
        return CommonResult.success();
    }

    /**
     * Unlike the read, write and delete handlers, registration needs both cluster name and id and
     * takes no region or version.
     */
    @ApiOperation(summary = "OB2.0 configServer Register", method = "POST", description = "OB1.0")
    @RequestMapping(
            value = {"/services", "/services/ObRootServiceRegister"},
            params = "Action=ObRootServiceRegister",
            method = {RequestMethod.POST})
    public CommonResult<RegisterObRootServiceResult> registerObRootService(
            @RequestParam(value = "ObCluster", required = true) String obCluster,
            @RequestParam(value = "ObClusterId", required = true) Long obClusterId) {
        RegisterObRootServiceResult result = configUrlService.registerObRootService(obCluster, obClusterId);
        return CommonResult.success(result);
    }

    /**
     * Both DELETE and POST reach this handler; the cluster name is required and is the only
     * selector.
     */
    @ApiOperation(summary = "OB2.0 configServer Delete by ClusterName",
            operationId = "deleteObRootServiceInfoByClusterName",
            description = "按集群名删除数据")
    @RequestMapping(
            value = {"/services", "/services/DeleteObRootServiceInfoByClusterName"},
            params = "Action=DeleteObRootServiceInfoByClusterName",
            method = {RequestMethod.DELETE, RequestMethod.POST})
    public CommonResult<DeleteObRootServiceInfoResult> deleteObRootServiceInfoByClusterName(
            @RequestParam(value = "ClusterName", required = true) String clusterName) {
        return CommonResult.success(
                configUrlService.deleteObRootServiceInfoByClusterName(clusterName));
    }

    /**
     * Mirrors registration over DELETE and returns the same result type, built from the same
     * required name and id.
     */
    @ApiOperation(summary = "OB2.0 configServer Unregister", method = "DELETE", description = "OB1.0")
    @RequestMapping(
            value = {"/services", "/services/ObRootServiceUnregister"},
            params = "Action=ObRootServiceUnregister",
            method = {RequestMethod.DELETE})
    public CommonResult<RegisterObRootServiceResult> unregisterObRootService(
            @RequestParam(value = "ObCluster", required = true) String obCluster,
            @RequestParam(value = "ObClusterId", required = true) Long obClusterId) {
        RegisterObRootServiceResult result = configUrlService.unregisterObRootService(obCluster, obClusterId);
        return CommonResult.success(result);
    }

    /**
     * Answers only on /services with no path alias, and only to GET. It uses the same optional
     * selectors and version default as the root-service read, and it also returns the service's
     * CommonResult unwrapped.
     */
    @ApiOperation(summary = "OB1.0")
    @RequestMapping(
            value = "/services",
            params = "Action=ObIDCRegionInfo",
            method = {RequestMethod.GET}
    )
    public CommonResult<?> getObIDCRegionInfo(@RequestParam(value = "ObRegion", required = false) String obRegion,
            @RequestParam(value = "ObRegionId", required = false) Long obRegionId,
            @RequestParam(value = "ObCluster", required = false) String obCluster,
            @RequestParam(value = "ObClusterId", required = false) Long obClusterId,
            @RequestParam(value = "version", required = false, defaultValue = "0") Integer version) {
        ConfigUrlCommonRequestParams params = ConfigUrlCommonRequestParams
                .fromParams(obRegion, obRegionId, obCluster, obClusterId, version);
        return configUrlService.getObIdcRegionInfo(params);
    }

    /**
     * GET and POST both route here. User_ID and UID are optional, unlike in the template variant
     * below; region group and cluster name default to empty strings rather than null, and
     * VersionOnly defaults to false.
     */
    @ApiOperation(summary = "OB1.0")
    @RequestMapping(
            value = {"/services", "/services/GetObProxyConfig"},
            params = "Action=GetObProxyConfig",
            method = {RequestMethod.GET, RequestMethod.POST})
    public CommonResult<ObProxyConfig> getObProxyConfig(
            @RequestParam(value = "User_ID", required = false) String userId,
            @RequestParam(value = "UID", required = false) String uid,
            @RequestParam(value = "ObRegionGroup", required = false, defaultValue = "") String obRegionGroup,
            @RequestParam(value = "ObproxyClusterName", required = false, defaultValue = "") String obproxyClusterName,
            @RequestParam(value = "VersionOnly", required = false, defaultValue = "false") boolean versionOnly) {
        GetObProxyConfigParam param = GetObProxyConfigParam.fromParams(
                userId, uid, obRegionGroup, obproxyClusterName, versionOnly);
        ObProxyConfig obProxyConfig = configUrlObProxyService.getObProxyConfig(param);
        return CommonResult.success(obProxyConfig);
    }

    /**
     * Takes the same parameters as getObProxyConfig but requires User_ID and UID, so a request
     * missing either is rejected before the handler runs.
     */
    @ApiOperation(summary = "obproxy fetch all ObRootServiceInfo with template")
    @RequestMapping(
            value = {"/services", "/services/GetObRootServiceInfoUrlTemplate"},
            params = "Action=GetObRootServiceInfoUrlTemplate",
            method = {RequestMethod.GET, RequestMethod.POST})
    public CommonResult<ObProxyConfigWithTemplate> getObProxyConfigTemplate(
            @RequestParam(value = "User_ID", required = true) String userId,
            @RequestParam(value = "UID", required = true) String uid,
            @RequestParam(value = "ObRegionGroup", required = false, defaultValue = "") String obRegionGroup,
            @RequestParam(value = "ObproxyClusterName", required = false, defaultValue = "") String obproxyClusterName,
            @RequestParam(value = "VersionOnly", required = false, defaultValue = "false") boolean versionOnly) {
        GetObProxyConfigParam param = GetObProxyConfigParam.fromParams(
                userId, uid, obRegionGroup, obproxyClusterName, versionOnly);
        ObProxyConfigWithTemplate obProxyConfigWithTemplate = configUrlObProxyService.getObProxyConfigWithTemplate(
                param);
        return CommonResult.success(obProxyConfigWithTemplate);
    }

    /**
     * GET only, on /services alone. Both parameters are optional; ServiceNames binds repeated or
     * comma-separated values into the list and is null when absent.
     */
    @ApiOperation(summary = "ObProxy根据ServiceNames批量查询租户信息")
    @GetMapping(value = "/services", params = "Action=GetObTenantInfoByServiceNames")
    public CommonResult<ServiceNameInfoResult> getObTenantInfoByServiceNames(
            @RequestParam(value = "ObproxyClusterName", required = false) String obproxyClusterName,
            @RequestParam(value = "ServiceNames", required = false) List<String> serviceNames) {
        GetServiceNameInfoParam param = new GetServiceNameInfoParam(obproxyClusterName, serviceNames);
        // This params object is built with a constructor, while getAllServiceNames uses a builder;
        // both handlers wrap the service result in CommonResult.success.
        return CommonResult.success(configUrlService.getObTenantInfoByServiceNames(param));
    }

    @ApiOperation(summary = "获取ObProxy关联的所有服务名")
    @GetMapping(value = "/services", params = "Action=GetAllServiceNames")
    public CommonResult<GetAllServiceNameResult> getAllServiceNames(
            @RequestParam(value = "ObproxyClusterName", required = false) String obproxyClusterName) {
        // The builder sets only the cluster name, which is null when the parameter is missing.
        GetAllServiceNameParam param = GetAllServiceNameParam.builder()
                .obproxyClusterName(obproxyClusterName)
                .build();
        return CommonResult.success(configUrlService.getAllServiceNames(param));
    }

    /**
     * The three tenant handlers share /services and differ by HTTP method and Action. Each reads a
     * JSON body checked by bean validation, so an invalid body is rejected before the service is
     * called.
     */
    @ApiOperation(summary = "注册一条租户信息")
    @PostMapping(value = "/services", params = "Action=RegisterObTenantInfo")
    public CommonResult<TenantBasicInfo> registerObTenantInfo(@RequestBody @Valid RegisterObTenantInfoParam param) {
        return CommonResult.success(configUrlService.registerObTenantInfo(param));
    }

    @ApiOperation(summary = "修改一条租户信息")
    @PatchMapping(value = "/services", params = "Action=ModifyTenantInfo")
    public CommonResult<TenantBasicInfo> modifyTenantInfo(@RequestBody @Valid ModifyObTenantInfoParam param) {
        return CommonResult.success(configUrlService.modifyObTenantInfo(param));
    }

    @ApiOperation(summary = "删除一条租户信息")
    @DeleteMapping(value = "/services", params = "Action=DeleteTenantInfo")
    public CommonResult<TenantBasicInfo> deleteTenantInfo(@RequestBody @Valid DeleteObTenantInfoParam param) {
        // The delete handler also reads its selector from a request body, so clients must send a
        // body with the DELETE.
        return CommonResult.success(configUrlService.deleteObTenantInfo(param));
    }

}
