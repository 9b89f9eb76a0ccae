package com.veldevel.ocp.configurl;

import com.veldevel.ocp.common.response.CommonResult;
import com.veldevel.ocp.configurl.model.ConfigUrlCommonRequestParams;
import com.veldevel.ocp.configurl.model.DeleteObRootServiceInfoResult;
import com.veldevel.ocp.configurl.model.DeleteObTenantInfoParam;
import com.veldevel.ocp.configurl.model.GetAllServiceNameParam;
import com.veldevel.ocp.configurl.model.GetAllServiceNameResult;
import com.veldevel.ocp.configurl.model.GetServiceNameInfoParam;
import com.veldevel.ocp.configurl.model.ModifyObTenantInfoParam;
import com.veldevel.ocp.configurl.model.RegisterObRootServiceResult;
import com.veldevel.ocp.configurl.model.RegisterObTenantInfoParam;
import com.veldevel.ocp.configurl.model.ServiceNameInfoResult;
import com.veldevel.ocp.configurl.model.TenantBasicInfo;
import com.veldevel.ocp.core.configurl.model.RootServerInfoV2;

/** The config server: database servers keep their clusters' RS lists here, proxies read them. */
public interface ConfigUrlService {

    /** The newest record of the cluster (all of them from version 2 on), with each server's IDC if asked. */
    CommonResult<?> getRootServiceInfo(ConfigUrlCommonRequestParams params, boolean getRegionIdcInfo);

    /**
     * Parses rootServer as JSON and stores it as the cluster's record; ObCluster, ObClusterId and
     * RsList are required.
     */
    RootServerInfoV2 updateRootServer(ConfigUrlCommonRequestParams params, String rootServer);

    /** Empties the cluster's RS lists; the cluster stays registered. */
    void deleteRootServiceInfo(ConfigUrlCommonRequestParams params);

    /**
     * Adds an empty record for the cluster; registering it again does not fail.
     */
    RegisterObRootServiceResult registerObRootService(String obCluster, Long obClusterId);

    /**
     * Removes the records under every id of the name; the count may be zero.
     */
    DeleteObRootServiceInfoResult deleteObRootServiceInfoByClusterName(String clusterName);

    /**
     * Fails as not found when no record of that name and id exists.
     */
    RegisterObRootServiceResult unregisterObRootService(String obCluster, Long obClusterId);

    /**
     * Region of the newest record and the distinct IDC and region pairs of its servers.
     */
    CommonResult<?> getObIdcRegionInfo(ConfigUrlCommonRequestParams params);

    /**
     * Tenants having any of the given service names; an empty list is rejected.
     */
    ServiceNameInfoResult getObTenantInfoByServiceNames(GetServiceNameInfoParam param);

    /**
     * Each service name once, sorted.
     */
    GetAllServiceNameResult getAllServiceNames(GetAllServiceNameParam param);

    /**
     * Rejects a tenant already registered under the same proxy cluster, cluster and tenant name.
     */
    TenantBasicInfo registerObTenantInfo(RegisterObTenantInfoParam param);

    /**
     * Replaces the tenant's service names; fails as not found if there is no such tenant.
     */
    TenantBasicInfo modifyObTenantInfo(ModifyObTenantInfoParam param);

    /**
     * Fails as not found if there is no such tenant.
     */
    TenantBasicInfo deleteObTenantInfo(DeleteObTenantInfoParam param);
}
