/*
 * Tests whether a cluster can be signed into, tenant by tenant and server by server, and reports
 * each attempt as a Target. Every attempt starts from the connect properties of the cluster's sys
 * operator. Tenant attempts swap in the tenant name and its stored root password. Server attempts
 * swap in one server's IP and SQL port. Each attempt runs a trivial query and turns a runtime
 * failure into a failed Target, so one failed sign-in does not stop the others.
 */
package com.veldevel.ocp.obops.diag;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.diag.model.ClusterConnectResult;
import com.veldevel.ocp.obops.diag.model.ClusterConnectResult.Target;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/** Tries the sign-ins the platform makes to a cluster: as root to each tenant, and as root@sys at each server. */
@Slf4j
@Service
@RequiredArgsConstructor
public class ObDiagnoseServiceImpl implements ObDiagnoseService {

    private final ClusterDaoManager clusterDaoManager;
    private final ObTenantRepository tenantRepository;
    private final CredentialService credentialService;
    private final SystemRootObOperatorFactory operatorFactory;

    @Override
    public ClusterConnectResult tryConnect(Long id) {
        // Gives the cluster name under which the tenants' root passwords are looked up in the
        // credential store.
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        // These sys-tenant properties are the base for every attempt below; the with-methods
        // derive variants from them.
        ConnectProperties sys = operatorFactory.createObOperator(id).getConnectProperties();
        ClusterConnectResult result = new ClusterConnectResult();
        result.setTenants(tenantRepository.findByObClusterId(id).stream().map(tenant -> {
            String password = credentialService.acquireObPassword(cluster.getName(), tenant.getName(), "root");
            // The sys tenant is tried with the sys properties as they are. Any other tenant
            // without a stored root password maps to null and is filtered out, so it is missing
            // from the list rather than reported as failed.
            return "sys".equals(tenant.getName()) ? tryConnect(tenant.getName(), sys)
                    : password == null ? null
                    : tryConnect(tenant.getName(), sys.withTenantName(tenant.getName()).withPassword(password));
        }).filter(Objects::nonNull).toList());
        // Each server is addressed at its own ip and SQL port, and the obs address list is set
        // empty, so only that address and port remain in the properties. The Target name is
        // "ip:sqlPort".
        result.setServers(clusterDaoManager.listServers(id).stream().map(s -> tryConnect(s.getIp() + ":"
                + s.getSqlPort(), sys.withAddress(s.getIp()).withPort(s.getSqlPort()).withObsAddrList(List.of())))
                .toList());
        return result;
    }

    private static Target tryConnect(String name, ConnectProperties properties) {
        try {
            // Any answer to SELECT 1 proves the sign-in. On a runtime error, the message is both
            // logged with the full user name and returned in the Target.
            new ObOperator(properties).query("SELECT 1", Integer.class);
            return new Target(name, true, null);
        } catch (RuntimeException e) {
            log.info("Cannot sign in to {} as {}: {}", name, properties.getFullUsername(), e.getMessage());
            return new Target(name, false, e.getMessage());
        }
    }
}
