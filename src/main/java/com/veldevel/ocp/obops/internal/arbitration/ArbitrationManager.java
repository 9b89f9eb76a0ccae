/*
 * Manages arbitration services and their link to clusters. A service is started on a host through
 * the host agent and stored as an entity with host, ip, port, status and the ids of the clusters
 * that use it. A cluster's current service is read and changed over SQL on the cluster's sys
 * tenant. After each change, record keeps the entities' cluster lists in step. The check methods
 * collect reasons instead of throwing, and requirePassed turns a non-empty list into one error;
 * probe sets a service's status from a plain TCP connect.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObArbitrationServiceEntity.Status;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.obsdk.operator.OperationsOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Arbitration services: started on a host by its agent (one per host), recorded, and set on clusters by SQL. */
@Slf4j
@Component
public class ArbitrationManager {

    /**
     * The name the host agent knows the service by, in both the status call and the start call.
     */
    private static final String SERVICE_NAME = "obarbitration";

    /**
     * The install directory handed to the agent when it starts the service.
     */
    private static final String HOME_PATH = "/home/admin/obarbitration";

    /**
     * The upper bound on probe's TCP connect; a service that takes longer counts as not answering.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 2000;

    @Autowired
    private ObArbitrationServiceRepository repository;
    @Autowired
    private ObClusterRepository clusterRepository;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostService hostService;
    @Autowired
    private HostAgentClient agentClient;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;

    /** Why the service cannot run at hostId:port: no host, no agent, or another port; or nothing. */
    public List<String> checkHost(Long hostId, Integer port) {
        List<String> reasons = new ArrayList<>();
        // A bad port is reported, but the host checks still run, so the caller sees every reason
        // at once. Example: port 0 gives "port 0 is invalid".
        if (port == null || port < 1 || port > 65535) {
            reasons.add("port " + port + " is invalid");
        }
        // A null hostId skips the lookup and is reported as a missing host. Without a host nothing
        // else can be checked, hence the early return.
        HostEntity host = hostId == null ? null : hostRepository.findById(hostId).orElse(null);
        if (host == null) {
            reasons.add("host " + hostId + " does not exist");
            return reasons;
        }
        // findByHostId yields at most one recorded service per host. One on the same port passes,
        // since startService will reuse that record; one on another port is a reason.
        repository.findByHostId(hostId).filter(s -> !s.getPort().equals(port)).ifPresent(s -> reasons.add(
                "host " + host.getInnerIpAddress() + " runs its arbitration service on port " + s.getPort()));
        try {
            // A status request to the agent serves as a liveness test. Its answer is not read;
            // only a thrown runtime error becomes a reason.
            agentClient.post(host.getInnerIpAddress(), "service/status", Map.of("name", SERVICE_NAME));
        } catch (RuntimeException e) {
            reasons.add("the agent of host " + host.getInnerIpAddress() + " does not answer: " + e.getMessage());
        }
        return reasons;
    }

    /** Why the clusters cannot change service: missing, not running, one (or none) already, or the address. */
    public List<String> checkClusters(List<Long> clusterIds, boolean hasOne, String address) {
        List<String> reasons = new ArrayList<>();
        // With no clusters given, this is the only reason returned.
        if (clusterIds == null || clusterIds.isEmpty()) {
            reasons.add("no cluster is given");
            return reasons;
        }
        for (Long clusterId : clusterIds) {
            ObClusterEntity cluster = clusterRepository.findById(clusterId).orElse(null);
            if (cluster == null) {
                reasons.add("cluster " + clusterId + " does not exist");
                continue;
            }
            // Only a RUNNING cluster is read; any other status is reported and that cluster is
            // skipped.
            if (cluster.getStatus() != ObClusterStatus.RUNNING) {
                reasons.add("cluster " + cluster.getName() + " is " + cluster.getStatus());
                continue;
            }
            String current;
            try {
                // A cluster whose current service cannot be read over SQL gets a reason, and the
                // loop moves on to the next cluster.
                current = operations(clusterId).getArbitrationService();
            } catch (OcpException e) {
                reasons.add("cluster " + cluster.getName() + " cannot be read: " + e.getMessage());
                continue;
            }
            // hasOne true is the replace or remove check and needs a current service; false is the
            // add check and needs none. The third test applies only when a current service exists
            // and hasOne is true: the new address must differ from it. When address is null, as in
            // removal, that test never fires.
            if (hasOne && current == null) {
                reasons.add("cluster " + cluster.getName() + " has no arbitration service");
            } else if (!hasOne && current != null) {
                reasons.add("cluster " + cluster.getName() + " already has arbitration service " + current);
            } else if (current != null && current.equals(address)) {
                reasons.add("cluster " + cluster.getName() + " already uses arbitration service " + address);
            }
        }
        return reasons;
    }

    /**
     * Builds the "ip:port" string that a service on the host would have, in the form checkClusters
     * compares against. It is null for a null or unknown host, and the port is appended as given.
     */
    public String address(Long hostId, Integer port) {
        return hostId == null ? null
                : hostRepository.findById(hostId).map(h -> h.getInnerIpAddress() + ":" + port).orElse(null);
    }

    public static void requirePassed(List<String> reasons) {
        // Joins all reasons into one message; reasons "a" and "b" become "a; b".
        if (!reasons.isEmpty()) {
            throw new OcpException(ErrorCodes.OB_ARBITRATION_PRE_CHECK_FAILED, String.join("; ", reasons));
        }
    }

    /** Starts the service on the host through its agent (which leaves one that runs as it is) and records it. */
    public ObArbitrationServiceEntity startService(Long hostId, Integer port) {
        HostEntity host = hostService.nullSafeGetHostEntity(hostId);
        // The agent is called before anything is saved, so a call that throws leaves no record
        // behind.
        agentClient.post(host.getInnerIpAddress(), "service/start",
                Map.of("name", SERVICE_NAME, "port", port, "homePath", HOME_PATH));
        // An existing record for the host is reused, so starting again on the same host updates
        // one entity rather than adding a second.
        ObArbitrationServiceEntity service = repository.findByHostId(hostId).orElseGet(() -> {
            ObArbitrationServiceEntity created = new ObArbitrationServiceEntity();
            created.setHostId(hostId);
            return created;
        });
        service.setIp(host.getInnerIpAddress());
        service.setPort(port);
        service.setStatus(Status.RUNNING);
        service.setCheckTime(OffsetDateTime.now());
        log.info("arbitration service {} runs", service.getAddress());
        // The saved entity carries the id that callers then pass to setArbitration.
        return repository.save(service);
    }

    /** Adds, replaces or (no service) removes the cluster's service, unless already so (retries go on). */
    public void setArbitration(Long clusterId, Long serviceId) {
        // A null serviceId means removal. An unknown id throws here, before the cluster is
        // touched.
        String address = serviceId == null ? null : repository.findById(serviceId).orElseThrow().getAddress();
        OperationsOperator operator = operations(clusterId);
        String current = operator.getArbitrationService();
        // Only the SQL change that is needed is made. None to none, and the same address to the
        // same address, change nothing, so a repeated call after a partial run does no SQL work
        // twice.
        if (address == null) {
            if (current != null) {
                operator.removeArbitrationService(current);
            }
        } else if (current == null) {
            operator.addArbitrationService(address);
        } else if (!current.equals(address)) {
            operator.replaceArbitrationService(current, address);
        }
        // record runs even when the cluster needed no SQL change, which brings a lagging record in
        // line.
        record(clusterId, serviceId);
        log.info("cluster {} uses arbitration service {} (was {})", clusterId, address, current);
    }

    public String clusterArbitration(Long clusterId) {
        return operations(clusterId).getArbitrationService();
    }

    /** Whether the service answers on its address now; records the answer as its status. */
    public boolean probe(ObArbitrationServiceEntity service) {
        boolean answers;
        // try-with-resources closes the socket right after the connect. Only the reachability of
        // ip:port is tested, not whether the service speaks its protocol.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(service.getIp(), service.getPort()), CONNECT_TIMEOUT_MILLIS);
            answers = true;
        } catch (IOException e) {
            log.warn("arbitration service {} does not answer: {}", service.getAddress(), e.getMessage());
            answers = false;
        }
        // Every probe saves the entity, so status and checkTime always show the latest attempt.
        service.setStatus(answers ? Status.RUNNING : Status.UNAVAILABLE);
        service.setCheckTime(OffsetDateTime.now());
        repository.save(service);
        return answers;
    }

    /** Moves the cluster's record to the service (none: drops it). */
    private void record(Long clusterId, Long serviceId) {
        // The previous service loses the cluster only if it is a different service. Objects.equals
        // copes with a null serviceId, so on removal the current service always loses it.
        repository.findByClusterId(clusterId).filter(s -> !Objects.equals(s.getId(), serviceId)).ifPresent(s -> {
            s.getClusterIds().remove(clusterId);
            repository.save(s);
        });
        if (serviceId != null) {
            // The filter above excludes this service's id, so the two saves never act on the same
            // service.
            ObArbitrationServiceEntity service = repository.findById(serviceId).orElseThrow();
            service.getClusterIds().add(clusterId);
            repository.save(service);
        }
    }

    private OperationsOperator operations(Long clusterId) {
        // Each call asks the factory again for the cluster's sys-tenant operator.
        return operatorFactory.createObOperator(clusterId).operations();
    }
}
