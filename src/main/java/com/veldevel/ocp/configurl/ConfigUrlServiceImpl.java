/*
 * Stores the root-server (RS) lists that database servers post for their clusters and the tenant
 * service names that proxies look up, through two mappers. Cluster lookups go through find, which
 * requires a name and at least one record. IDC and region data come from the managed clusters in
 * the metadb through idcRegionByServer. Tenant writes turn a zero row count into an error.
 */
package com.veldevel.ocp.configurl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.veldevel.ocp.core.configurl.dao.ObRootServiceInfoMapper;
import com.veldevel.ocp.core.configurl.dao.ObTenantServiceNameMapper;
import com.veldevel.ocp.core.configurl.model.RootServerInfoV2;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.stereotype.Service;

/** Keeps the config server's records with MyBatis on the config-server datasource. */
@Service
public class ConfigUrlServiceImpl implements ConfigUrlService {

    private final ObRootServiceInfoMapper rootServiceInfoMapper;

    private final ObTenantServiceNameMapper tenantServiceNameMapper;

    private final ClusterDaoManager clusterDaoManager;

    private final ObjectMapper objectMapper;

    /**
     * The schema script runs every time this bean is built and stops at its first failing
     * statement, so it must cope with tables that already exist.
     */
    public ConfigUrlServiceImpl(ObRootServiceInfoMapper rootServiceInfoMapper,
            ObTenantServiceNameMapper tenantServiceNameMapper, ClusterDaoManager clusterDaoManager,
            ObjectMapper objectMapper, @Qualifier("configServerDataSource") DataSource configServerDataSource) {
        this.rootServiceInfoMapper = rootServiceInfoMapper;
        this.tenantServiceNameMapper = tenantServiceNameMapper;
        this.clusterDaoManager = clusterDaoManager;
        this.objectMapper = objectMapper;
        // Hibernate does not manage this datasource, so its tables come from the plain schema.
        new ResourceDatabasePopulator(new ClassPathResource("configurl/schema.sql")).execute(configServerDataSource);
    }

    @Override
    public CommonResult<?> getRootServiceInfo(ConfigUrlCommonRequestParams params, boolean getRegionIdcInfo) {
        // find has already rejected a blank name and an unknown cluster, so infos holds at least
        // one record.
        List<RootServerInfoV2> infos = find(params);
        if (getRegionIdcInfo) {
            infos.forEach(info -> {
                Map<String, Map<String, String>> idcRegions = idcRegionByServer(info);
                // Each server entry is a string map keyed by address, and servers the metadb does
                // not place in a zone get no idc or region keys; updateRootServer stores an empty
                // read-only list rather than null, which this concat needs.
                Stream.concat(info.getRsList().stream(), info.getReadonlyRsList().stream())
                        .forEach(server -> server.putAll(idcRegions.getOrDefault(server.get("address"), Map.of())));
            });
        }
        // Version 2 and up get every record; older callers get only the first, newest one.
        return CommonResult.success(params.getVersion() >= 2 ? infos : infos.get(0));
    }

    /** The cluster is named by the parameters, else by the body; a server's first post registers it. */
    @Override
    public RootServerInfoV2 updateRootServer(ConfigUrlCommonRequestParams params, String rootServer) {
        RootServerInfoV2 info;
        try {
            // Malformed JSON becomes an illegal-argument error carrying Jackson's own message.
            info = objectMapper.readValue(rootServer, RootServerInfoV2.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, e.getOriginalMessage());
        }
        // Values from the parameters win over those in the body.
        info.setObCluster(StringUtils.firstNonBlank(params.getObCluster(), info.getObCluster()));
        info.setObClusterId(ObjectUtils.firstNonNull(params.getObClusterId(), info.getObClusterId()));
        ExceptionUtils.illegalArgs(info.getObCluster() != null && info.getObClusterId() != null
                && info.getRsList() != null, "ObCluster, ObClusterId and RsList are required");
        // The region defaults to the cluster name, and the region id always becomes the cluster
        // id, whatever the body said.
        info.setObRegion(StringUtils.defaultIfBlank(info.getObRegion(), info.getObCluster()));
        info.setObRegionId(info.getObClusterId());
        // An absent read-only list is stored as empty, so readers can stream it without a null
        // check.
        info.setReadonlyRsList(ObjectUtils.defaultIfNull(info.getReadonlyRsList(), List.of()));
        rootServiceInfoMapper.save(info);
        return info;
    }

    @Override
    public void deleteRootServiceInfo(ConfigUrlCommonRequestParams params) {
        // Called for its checks only: a blank name or an unknown cluster fails before anything is
        // cleared.
        find(params);
        rootServiceInfoMapper.clear(params.getObCluster(), params.getObClusterId());
    }

    @Override
    public RegisterObRootServiceResult registerObRootService(String obCluster, Long obClusterId) {
        // There is no prior check here; a repeat registration is left to the mapper.
        rootServiceInfoMapper.register(obCluster, obClusterId);
        return new RegisterObRootServiceResult(obCluster, obClusterId);
    }

    @Override
    public DeleteObRootServiceInfoResult deleteObRootServiceInfoByClusterName(String clusterName) {
        // A null id deletes by name alone, and the mapper's count goes back to the caller, so zero
        // rows is a normal answer here, unlike in unregisterObRootService.
        return new DeleteObRootServiceInfoResult(clusterName, rootServiceInfoMapper.delete(clusterName, null));
    }

    @Override
    public RegisterObRootServiceResult unregisterObRootService(String obCluster, Long obClusterId) {
        // Zero deleted rows means the name and id matched nothing, and this is reported as cluster
        // not found.
        ExceptionUtils.notFound(rootServiceInfoMapper.delete(obCluster, obClusterId) > 0,
                ErrorCodes.OB_CLUSTER_NOT_FOUND, obCluster);
        return new RegisterObRootServiceResult(obCluster, obClusterId);
    }

    @Override
    public CommonResult<?> getObIdcRegionInfo(ConfigUrlCommonRequestParams params) {
        // Region data come from the newest record, and the IDC list holds the distinct
        // idc-and-region pairs: three servers in two zones of one IDC and region give one entry.
        // Map.of takes no null values, and updateRootServer fills both region fields before it
        // saves.
        RootServerInfoV2 info = find(params).get(0);
        return CommonResult.success(Map.of("ObRegion", info.getObRegion(), "ObRegionId", info.getObRegionId(),
                "IDCList", idcRegionByServer(info).values().stream().distinct().toList()));
    }

    @Override
    public ServiceNameInfoResult getObTenantInfoByServiceNames(GetServiceNameInfoParam param) {
        // A tenant is kept when it shares at least one service name with the request: names [a, b]
        // against asked [b, c] match on b.
        requireServiceNames(param.getServiceNames());
        return new ServiceNameInfoResult(tenants(param.getObproxyClusterName()).stream()
                .filter(tenant -> CollectionUtils.containsAny(tenant.getServiceNames(), param.getServiceNames()))
                .toList());
    }

    @Override
    public GetAllServiceNameResult getAllServiceNames(GetAllServiceNameParam param) {
        // The names of all tenants are merged, deduplicated and sorted: [b, a] and [a, c] give [a,
        // b, c].
        return new GetAllServiceNameResult(tenants(param.getObproxyClusterName()).stream()
                .flatMap(tenant -> tenant.getServiceNames().stream()).distinct().sorted().toList());
    }

    @Override
    public TenantBasicInfo registerObTenantInfo(RegisterObTenantInfoParam param) {
        requireServiceNames(param.getServiceNames());
        // Zero inserted rows is reported as an already-registered tenant; on success the parameter
        // itself is the returned info.
        ExceptionUtils.illegalArgs(tenantServiceNameMapper.insert(param) > 0, "tenant already registered");
        return param;
    }

    @Override
    public TenantBasicInfo modifyObTenantInfo(ModifyObTenantInfoParam param) {
        requireServiceNames(param.getServiceNames());
        // Zero updated rows means there is no such tenant.
        ExceptionUtils.notFound(tenantServiceNameMapper.update(param) > 0, ErrorCodes.COMMON_NOT_FOUND, "tenant");
        return param;
    }

    @Override
    public TenantBasicInfo deleteObTenantInfo(DeleteObTenantInfoParam param) {
        // Unlike register and modify, deletion does not require service names.
        ExceptionUtils.notFound(tenantServiceNameMapper.delete(param) > 0, ErrorCodes.COMMON_NOT_FOUND, "tenant");
        return param;
    }

    /** The cluster's records, newest first. */
    private List<RootServerInfoV2> find(ConfigUrlCommonRequestParams params) {
        // Only the name is checked here; the id goes to the mapper as given, null included.
        ExceptionUtils.illegalArgs(StringUtils.isNotBlank(params.getObCluster()), "ObCluster is required");
        List<RootServerInfoV2> infos = rootServiceInfoMapper.find(params.getObCluster(), params.getObClusterId());
        // An empty result is a not-found error, so callers can take element 0 without a check.
        ExceptionUtils.notFound(!infos.isEmpty(), ErrorCodes.OB_CLUSTER_NOT_FOUND, params.getObCluster());
        return infos;
    }

    /** The IDC and region of each server ("ip:rpcPort") of the managed cluster of this name and id (metadb). */
    private Map<String, Map<String, String>> idcRegionByServer(RootServerInfoV2 info) {
        Map<String, Map<String, String>> idcRegions = new HashMap<>();
        // Every managed cluster is scanned; a cluster matches only when both its name and its
        // cluster id equal the record's, and no match leaves the map empty.
        for (ObClusterEntity cluster : clusterDaoManager.allCluster()) {
            if (cluster.getName().equals(info.getObCluster())
                    && info.getObClusterId().equals(cluster.getObClusterId())) {
                List<ObServerEntity> servers = clusterDaoManager.listServers(cluster.getId());
                for (ObZoneEntity zone : clusterDaoManager.listZones(cluster.getId())) {
                    // Each zone has one shared idc-region map; a missing IDC or region name
                    // becomes an empty string, since Map.of takes no nulls.
                    Map<String, String> idcRegion = Map.of("idc", StringUtils.defaultString(zone.getIdcName()),
                            "region", StringUtils.defaultString(zone.getRegionName()));
                    // Servers are tied to zones by zone name and keyed as ip:port, the form that
                    // the RS list's address field is looked up by.
                    servers.stream().filter(server -> zone.getName().equals(server.getZoneName()))
                            .forEach(server -> idcRegions.put(server.getIp() + ":" + server.getPort(), idcRegion));
                }
            }
        }
        return idcRegions;
    }

    private List<TenantBasicInfo> tenants(String obproxyClusterName) {
        // A blank proxy cluster name is passed on as null.
        return tenantServiceNameMapper.find(StringUtils.trimToNull(obproxyClusterName));
    }

    private static void requireServiceNames(List<String> serviceNames) {
        // Null and empty lists both fail.
        ExceptionUtils.illegalArgs(CollectionUtils.isNotEmpty(serviceNames), "ServiceNames is required");
    }
}
