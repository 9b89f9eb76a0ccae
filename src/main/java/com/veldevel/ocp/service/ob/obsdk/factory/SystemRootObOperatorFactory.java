/*
 * Builds ObOperator connections as root, either to a cluster's sys tenant or to one of its
 * tenants. createObOperator reads the cluster and its servers from the cluster DAO and picks one
 * server to connect to, listing the rest as further addresses. It takes the password from the
 * credential service. createTenantObOperator reuses those sys properties and replaces only the
 * tenant name and password.
 */
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.config.ObSdkConfig;

import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** Makes operators signed in to a managed cluster's sys tenant as root, with the password the platform keeps for it. */
@Component
@RequiredArgsConstructor
public class SystemRootObOperatorFactory {

    private final ClusterDaoManager clusterDaoManager;

    private final CredentialService credentialService;

    private final HostRepository hostRepository;

    private final ObTenantRepository tenantRepository;

    private final ObSdkConfig obSdkConfig;

    /** Signs in to the tenant of the metadb record as its root, through its cluster's servers. */
    public ObOperator createTenantObOperator(Long tenantId) {
        // The id is the metadb record id, resolved to the tenant entity before connecting.
        return createTenantObOperator(tenantRepository.nullSafeGet(tenantId));
    }

    public ObOperator createObOperator(Long clusterId) {
        // Uses the connection mode set in the SDK config.
        return createObOperator(clusterId, obSdkConfig.getConnectionMode());
    }

    public ObOperator createObOperator(Long clusterId, ConnectionMode connectionMode) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        // Running servers come first, then servers with a root server, since false sorts before
        // true. E.g. stopped with root server, running, running with root server become running
        // with root server, running, stopped with root server.
        List<ObServerEntity> servers = clusterDaoManager.listServers(clusterId).stream()
                .sorted(Comparator.comparing((ObServerEntity s) -> s.getStatus() != ObServerStatus.RUNNING)
                        .thenComparing(s -> !Boolean.TRUE.equals(s.getWithRootserver())))
                .toList();
        // A cluster with no servers fails with its name and status instead of getting an empty
        // address.
        if (servers.isEmpty()) {
            throw new OcpException(ErrorCodes.OB_CLUSTER_STATUS_INVALID, cluster.getName(), cluster.getStatus(),
                    "it has no servers");
        }
        // The first server after sorting is the primary address; subList(1, ...) is empty for a
        // one-server cluster.
        ObServerEntity first = servers.get(0);
        // The VPC id comes from the first server's host record; it is null when the server has no
        // host id or the host record is gone.
        return new ObOperator(ConnectProperties.builder()
                .address(first.getIp())
                .port(first.getSqlPort())
                .obsAddrList(servers.subList(1, servers.size()).stream()
                        .map(s -> ObServerAddr.builder().address(s.getIp()).port(s.getSqlPort()).build()).toList())
                .clusterName(cluster.getName())
                .tenantName("sys")
                .username("root")
                .password(credentialService.acquireObPassword(cluster.getName(), "sys", "root"))
                .connectionMode(connectionMode)
                .vpcId(first.getHostId() == null ? null
                        : hostRepository.findById(first.getHostId()).map(HostEntity::getVpcId).orElse(null))
                .build());
    }

    /** An operator signed in to the tenant as its root, with the password the platform keeps for it. */
    public ObOperator createTenantObOperator(ObTenantEntity tenant) {
        // Builds the sys operator to take its connection properties: servers, cluster name and
        // connection mode.
        ConnectProperties sys = createObOperator(tenant.getObClusterId()).getConnectProperties();
        // The password is looked up by cluster name, tenant name and root, the same account name
        // as on the sys side.
        return new ObOperator(sys.withTenantName(tenant.getName()).withPassword(
                credentialService.acquireObPassword(sys.getClusterName(), tenant.getName(), "root")));
    }
}
