/*
 * Runs once after Spring Boot startup and applies three settings in turn: enabling or disabling
 * one task definition by multi-cluster mode, installing a cross-network resolver on ObConnectors
 * when VPC mode is on, and writing the proxyro password into the sys tenant config of each
 * eligible OB cluster. The resolver is a function over ConnectProperties. For non-proxy
 * connections in a legal VPC, it maps server addresses to virtual ones and adds a SOCKS proxy on
 * the IC host.
 */
package com.veldevel.ocp.server.common.listener;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.engine.manager.TaskDefinitionManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.JdbcSocksProxy;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.OpsConfigOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;
import com.veldevel.ocp.service.util.VirtualAddressUtils;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ApplicationStartedListener implements ApplicationRunner {

    /**
     * Id of the task definition that initForMcMode switches on or off; the same id is used for
     * both calls.
     */
    private static final int DISTRIBUTE_REPLICATION_TASK_DEFINITION_ID = 999989;

    @Autowired
    private TaskDefinitionManager taskDefinitionManager;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private SystemRootObOperatorFactory obOperatorFactory;

    @Autowired
    private VpcService vpcService;

    @Override
    @Async
    public void run(ApplicationArguments args) throws Exception {
        initForMcMode();
        initForVpcMode();
        initForObProxyroPassword();
    }

    private void initForVpcMode() {
        if (propertyManager.isVpcModeEnabled()) {
            ObConnectors.setCrossNetworkResolver(crossNetworkResolver());
        }
    }

    private void initForMcMode() {
        // The mode is re-applied on every start, so a task enabled on an earlier start is disabled
        // again once the mode is turned off.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            taskDefinitionManager.enableTask(DISTRIBUTE_REPLICATION_TASK_DEFINITION_ID);
        } else {
            taskDefinitionManager.disableTask(DISTRIBUTE_REPLICATION_TASK_DEFINITION_ID);
        }
    }

    private void initForObProxyroPassword() {
        log.info("Begin to init proxyro password config in sys tenant");
        List<ObClusterEntity> allCluster = clusterDaoManager.allCluster();
        // Each cluster has its own try block catching Throwable, so a failure to connect, fetch
        // the credential or write the config is logged and the loop moves on to the next cluster.
        for (ObClusterEntity cluster : allCluster) {
            try {
                // Skip the OCP meta cluster
                if (cluster.getName().equals(propertyManager.getOcpMetaClusterName())) {
                    continue;
                }
                if (cluster.getStatus().isUnavailable()) {
                    log.info("Cluster {} is unavailable", cluster.getName());
                    continue;
                }
                OpsConfigOperator configOperator = obOperatorFactory.createObOperator(cluster.getId(),
                        ConnectionMode.DIRECT).ocpConfig();
                // The password stored for user proxyro in tenant sys of this cluster becomes the
                // cluster's proxyro password config.
                String password = credentialService.acquireObPassword(cluster.getName(), "sys", "proxyro");
                log.info("Begin to set proxyro password config in sys tenant of cluster:{}", cluster.getName());
                configOperator.setProxyroPasswd(password);
            } catch (Throwable th) {
                log.warn("Failed to set proxyro password in sys tenant for cluster {}", cluster.getName(), th);
            }
        }
        log.info("Success to init proxyro password config in sys tenant");
    }

    private Function<ConnectProperties, ConnectProperties> crossNetworkResolver() {
        return connectProperties -> {
            // Null properties and PROXY-mode connections pass through unchanged; only other modes
            // are considered for rewriting.
            if (connectProperties != null && !ConnectionMode.PROXY
                .equals(connectProperties.getConnectionMode())) {
                Long vpcId = connectProperties.getVpcId();
                boolean vpcMode = vpcService.checkLegalVpcMode(vpcId);
                // If the VPC id does not give a legal VPC mode, the original properties are
                // returned with no proxy attached.
                if (!vpcMode) {
                    return connectProperties;
                }

                log.info("begin to resolve obsdk connect properties for cross network, connectProperties:{}",
                    connectProperties);
                Vpc vpc = vpcService.findVpcById(vpcId);

                String vpcName = vpc.getName();
                String address = connectProperties.getAddress();
                List<ObServerAddr> obsAddrList = connectProperties.getObsAddrList();
                // The single address and the server list are rewritten independently, each only
                // when present, with the VPC name used to derive every virtual address.
                if (StringUtils.isNotEmpty(address)) {
                    connectProperties = connectProperties
                        .withAddress(VirtualAddressUtils.getVirtualAddress(vpcName, address));
                }
                if (CollectionUtils.isNotEmpty(obsAddrList)) {
                    // Each server entry is rebuilt with its port kept and its address mapped; only
                    // these two fields are carried into the new entry.
                    List<ObServerAddr> newObsAddrs = obsAddrList.stream()
                        .map(addr -> ObServerAddr.builder()
                            .port(addr.getPort())
                            .address(VirtualAddressUtils.getVirtualAddress(vpcName, addr.getAddress()))
                            .build())
                        .collect(Collectors.toList());
                    connectProperties = connectProperties.withObsAddrList(newObsAddrs);
                }
                // Every resolved connection, whether or not any address was rewritten, is routed
                // through a SOCKS proxy at the IC host and socks port.
                String icHostAddress = propertyManager.getIcHostAddress();
                Integer icJdbcPort = propertyManager.getIcSocksPort();
                connectProperties = connectProperties.withProxy(new JdbcSocksProxy(icHostAddress, icJdbcPort));
                log.info("success to resolve obsdk connect properties for cross network, connectProperties:{}",
                    connectProperties);
            }
            return connectProperties;
        };
    }
}
