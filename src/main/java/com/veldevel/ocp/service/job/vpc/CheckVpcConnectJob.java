/*
 * Opens a TCP connection to each VPC host's agent HTTP port through a SOCKS proxy on the IC host,
 * and fails with one exception listing every host it could not reach. The hosts, the agent port,
 * the IC address and the SOCKS port are read from Spring beans on each run.
 */
package com.veldevel.ocp.service.job.vpc;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

/** Checks that every host in a VPC can be reached through the SOCKS proxy on the IC host. */
@Slf4j
public class CheckVpcConnectJob implements Runnable {

    /**
     * The timeout is per host, so a run with n unreachable hosts can spend about n times three
     * seconds connecting.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;

    @Override
    public void run() {
        List<HostEntity> hosts = BeanUtils.getBean(HostRepository.class).findByVpcIdNotNull();
        // With no VPC hosts the job ends before reading any setting, so a missing IC address does
        // not fail it.
        if (hosts.isEmpty()) {
            return;
        }
        PropertyManager propertyManager = BeanUtils.getBean(PropertyManager.class);
        // getRequiredProperty throws when the port is not set.
        int agentPort = BeanUtils.getBean(Environment.class).getRequiredProperty("ocp.agent.http.port", Integer.class);
        String icAddress = propertyManager.getIcHostAddress();
        // A blank address fails the run, naming every host that would have been checked.
        if (StringUtils.isBlank(icAddress)) {
            throw failure("no IC host address (ocp.network.vpc.ic-host.address) to reach "
                    + hosts.stream().map(HostEntity::getInnerIpAddress).toList());
        }
        String proxyAddress = icAddress + ":" + propertyManager.getIcSocksPort();
        Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(icAddress, propertyManager.getIcSocksPort()));
        List<String> unreachable = new ArrayList<>();
        for (HostEntity host : hosts) {
            String target = host.getInnerIpAddress() + ":" + agentPort;
            // unresolved, so that the proxy resolves the address inside the VPC
            try (Socket socket = new Socket(proxy)) {
                socket.connect(InetSocketAddress.createUnresolved(host.getInnerIpAddress(), agentPort),
                        CONNECT_TIMEOUT_MILLIS);
                log.info("VPC host {} reachable through {}", target, proxyAddress);
            } catch (IOException e) {
                log.warn("VPC host {} unreachable through {}: {}", target, proxyAddress, e.getMessage());
                unreachable.add(target + " (" + e.getMessage() + ")");
            }
        }
        // All hosts are tried before the job fails.
        if (!unreachable.isEmpty()) {
            throw failure(unreachable + " through " + proxyAddress);
        }
    }

    /** The reason goes into the message too, so the scheduled-job record shows it. */
    private static OcpException failure(String reason) {
        return new OcpException(new IOException(reason), ErrorCodes.COMPUTE_VPC_HOST_UNREACHABLE, reason);
    }
}
