package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.model.BatchCheckHostDirectoryResponse;
import com.veldevel.ocp.compute.host.model.BatchCheckHostUserExistsResponse;
import com.veldevel.ocp.compute.host.model.CheckHostPortOccupiedResult;
import com.veldevel.ocp.compute.host.param.BatchCheckHostDirectoryRequest;
import com.veldevel.ocp.compute.host.param.BatchCheckHostUserExistsRequest;
import com.veldevel.ocp.compute.host.param.BatchCheckPortOccupiedRequest;
import com.veldevel.ocp.compute.host.param.BatchCreateHostRequest;
import com.veldevel.ocp.compute.host.param.BatchDeleteHostRequest;
import com.veldevel.ocp.compute.host.param.FindHostParams;
import com.veldevel.ocp.compute.host.param.ImportHostRequest;
import com.veldevel.ocp.compute.host.param.QueryHostParams;
import com.veldevel.ocp.compute.host.param.UpdateHostRequest;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** The managed hosts: their records, adding and removing them, and what their agents tell or do. */
public interface HostService {

    Page<Host> findAll(QueryHostParams params, Pageable pageable);

    List<HostOverview> findAll();

    /**
     * Hosts with an OB server of the cluster, only the one with the given address when the address
     * is not null.
     */
    List<Host> findHosts(FindHostParams params);

    List<Host> findHosts(Set<Long> ids);

    List<Host> findByInnerIpAddressIn(List<String> innerIpAddresses);

    Host findHost(long id);

    /**
     * The host record; NotFoundException when there is none.
     */
    HostEntity nullSafeGetHostEntity(Long id);

    /**
     * Empty when no VPC has the name or no host in it matches the address and port.
     */
    Optional<Host> findByVpcAndIpAddressAndSshPort(String vpcName, String ipAddress, Integer sshPort);

    /** Records a host whose agent already answers, with the facts the agent reports. */
    Host importHost(ImportHostRequest request);

    /** One task per address: reach the host over SSH, collect its facts, install the agent, wait for it. */
    List<TaskInstance> batchCreateHost(BatchCreateHostRequest request);

    Host updateHost(long id, UpdateHostRequest request);

    /** Starts the task that uninstalls the agent and removes the host. */
    TaskInstance deleteHost(long id, Boolean forceDelete, boolean checkStatus);

    List<TaskInstance> batchDeleteHost(BatchDeleteHostRequest request);

    /**
     * Replaces the host's tags as requested and returns the host with its new tags.
     */
    Host tagResource(Long id, List<ResourceTagRequest> requests);

    /**
     * Only ONLINE or AVAILABLE hosts can be stopped; the agent is called before the status
     * changes.
     */
    Host stopHost(long id);

    /**
     * Only STOPPED hosts can be started.
     */
    Host startHost(long id);

    /**
     * Asks each host's agent whether the directories exist and are readable and writable.
     */
    BatchCheckHostDirectoryResponse batchCheckHostDirectoryPermissions(BatchCheckHostDirectoryRequest request);

    BatchCheckHostUserExistsResponse batchCheckHostUserExists(BatchCheckHostUserExistsRequest request);

    /**
     * One result per host, listing which of the requested ports are in use.
     */
    List<CheckHostPortOccupiedResult> batchCheckPortOccupied(BatchCheckPortOccupiedRequest request);

    RemoteHostInfo findRemoteHostInfo(long id);
}
