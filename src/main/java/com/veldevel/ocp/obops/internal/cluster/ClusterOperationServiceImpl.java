package com.veldevel.ocp.obops.internal.cluster;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The operations that change a managed cluster. Those that take a while run as tasks whose subtasks act through
 * the hosts' agents and through SQL on the cluster; the others act at once.
 */
@Slf4j
@Service
public class ClusterOperationServiceImpl {

    // life cycle: create, take over, move out, delete, start, stop, restart, root password, resource checks

    // operations: arbitration, SSL, licence, cgroup, object storage credential, transfer to distributed, links

    // upgrade and standby: upgrade path and upgrade, switchover, failover, disconnect
}
