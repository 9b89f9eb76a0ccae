/*
 * Implements host management on top of the metadata repositories, the host agent client and the
 * task engine. Every returned Host is built by toModel, which copies the entity and looks up its
 * IDC, region, type and VPC names, its services and its tags, one query each per host. Adding a
 * host either imports one whose agent already answers, reading its facts at once, or saves records
 * in INSTALLING and submits one task per address whose subtasks do the remaining work. Deleting
 * marks the host DELETING and submits an uninstall-and-remove task. Power actions and the batch
 * checks call each host's agent in turn, and any unknown id throws NotFoundException.
 */
package com.veldevel.ocp.compute.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.agent.HostAgentService;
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
import com.veldevel.ocp.compute.host.task.CollectHostFactsSubtask;
import com.veldevel.ocp.compute.host.task.DeleteHostRecordSubtask;
import com.veldevel.ocp.compute.host.task.InstallAgentSubtask;
import com.veldevel.ocp.compute.host.task.MarkHostOnlineSubtask;
import com.veldevel.ocp.compute.host.task.UninstallAgentSubtask;
import com.veldevel.ocp.compute.host.task.WaitAgentSubtask;
import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.HostTypeRepository;
import com.veldevel.ocp.core.metadb.repo.compute.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.compute.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.common.Beans;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@RequiredArgsConstructor
public class HostServiceImpl implements HostService {

    /**
     * Resource type used for tagging, for the tag filter of findAll and for the tag lookup in
     * toModel.
     */
    public static final String TAG_RESOURCE_TYPE = "HOST";

    private final HostRepository hostRepository;
    private final HostServiceRepository hostServiceRepository;
    private final IdcRepository idcRepository;
    private final RegionRepository regionRepository;
    private final HostTypeRepository hostTypeRepository;
    private final VpcRepository vpcRepository;
    private final TagService tagService;
    private final TagRepository tagRepository;
    private final TagResourceRepository tagResourceRepository;
    private final TaskInstanceManager taskInstanceManager;
    private final HostAgentClient agentClient;
    private final HostAgentService hostAgentService;

    @Override
    public List<HostOverview> findAll() {
        return hostRepository.findAll().stream().map(entity -> {
            HostOverview host = new HostOverview();
            host.setId(entity.getId());
            host.setInnerIpAddress(entity.getInnerIpAddress());
            return host;
        }).toList();
    }

    @Override
    public Page<Host> findAll(QueryHostParams params, Pageable pageable) {
        // All filters are ANDed. With no filters set, the empty conjunction matches every host.
        Specification<HostEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (!CollectionUtils.isEmpty(params.getStatusList())) {
                predicates.add(root.get("status").in(params.getStatusList()));
            }
            if (StringUtils.isNotBlank(params.getKeyword())) {
                // The trimmed keyword is matched as a substring of any of the four columns. It is
                // not escaped, so a % or _ in it acts as a wildcard.
                String like = "%" + params.getKeyword().trim() + "%";
                predicates.add(cb.or(cb.like(root.get("name"), like), cb.like(root.get("innerIpAddress"), like),
                        cb.like(root.get("alias"), like), cb.like(root.get("hostname"), like)));
            }
            if (!CollectionUtils.isEmpty(params.getIdcIdList())) {
                predicates.add(root.get("idcId").in(params.getIdcIdList()));
            }
            if (!CollectionUtils.isEmpty(params.getKindList())) {
                predicates.add(root.get("kind").in(params.getKindList()));
            }
            if (!CollectionUtils.isEmpty(params.getHostTypeIdList())) {
                predicates.add(root.get("typeId").in(params.getHostTypeIdList()));
            }
            if (!CollectionUtils.isEmpty(params.getRegionIdList())) {
                // Regions are resolved to their IDC ids first. A region with no IDCs yields an
                // empty list, which matches no host.
                predicates.add(in(root.get("idcId"), idcRepository.findByRegionIdIn(params.getRegionIdList())
                        .stream().map(IdcEntity::getId).toList(), cb));
            }
            if (!CollectionUtils.isEmpty(params.getTagIdList())) {
                predicates.add(in(root.get("id"), tagResourceRepository.findByResourceTypeAndTagIdIn(
                        TAG_RESOURCE_TYPE, params.getTagIdList()).stream().map(TagResourceEntity::getResourceId)
                        .toList(), cb));
            }
            if (!CollectionUtils.isEmpty(params.getIncludedServiceTypes())) {
                // Keeps hosts that run at least one of the given service types.
                predicates.add(in(root.get("id"), hostIdsWithServices(params.getIncludedServiceTypes()), cb));
            }
            if (!CollectionUtils.isEmpty(params.getExcludedServiceTypes())) {
                List<Long> excluded = hostIdsWithServices(params.getExcludedServiceTypes());
                // The predicate is skipped when no host has an excluded type, because then there
                // is nothing to exclude.
                if (!excluded.isEmpty()) {
                    predicates.add(cb.not(root.get("id").in(excluded)));
                }
            }
            if (!CollectionUtils.isEmpty(params.getServiceTypeAndIdList())) {
                // Loads every host service row and matches "TYPE:ID" in memory, the same format
                // toModel puts in a host's service list.
                predicates.add(in(root.get("id"), hostServiceRepository.findAll().stream()
                        .filter(s -> params.getServiceTypeAndIdList().contains(s.getServiceType() + ":"
                                + s.getServiceId()))
                        .map(HostServiceEntity::getHostId).toList(), cb));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        return hostRepository.findAll(spec, pageable).map(this::toModel);
    }

    private static Predicate in(Path<Object> path, Collection<Long> ids,
            CriteriaBuilder cb) {
        // An empty id list becomes cb.disjunction(), which is always false, so the filter matches
        // no host instead of emitting an empty IN.
        return ids.isEmpty() ? cb.disjunction() : path.in(ids);
    }

    private List<Long> hostIdsWithServices(List<HostServiceType> types) {
        return hostServiceRepository.findByServiceTypeIn(types).stream().map(HostServiceEntity::getHostId).toList();
    }

    @Override
    public List<Host> findHosts(FindHostParams params) {
        // Hosts carrying an OB_SERVER service with the cluster's name. A null address in the
        // params keeps all of them.
        Set<Long> ids = hostServiceRepository.findByServiceTypeAndServiceName(HostServiceType.OB_SERVER,
                params.getClusterName()).stream().map(HostServiceEntity::getHostId).collect(Collectors.toSet());
        return hostRepository.findAllById(ids).stream()
                .filter(h -> params.getInnerIpAddress() == null
                        || params.getInnerIpAddress().equals(h.getInnerIpAddress()))
                .map(this::toModel).toList();
    }

    @Override
    public List<Host> findHosts(Set<Long> ids) {
        return hostRepository.findAllById(ids).stream().map(this::toModel).toList();
    }

    @Override
    public List<Host> findByInnerIpAddressIn(List<String> innerIpAddresses) {
        return hostRepository.findByInnerIpAddressIn(innerIpAddresses).stream().map(this::toModel).toList();
    }

    @Override
    public Host findHost(long id) {
        return toModel(nullSafeGetHostEntity(id));
    }

    @Override
    public HostEntity nullSafeGetHostEntity(Long id) {
        return hostRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "Host", id));
    }

    @Override
    public Optional<Host> findByVpcAndIpAddressAndSshPort(String vpcName, String ipAddress, Integer sshPort) {
        // An unknown VPC name gives an empty result without querying hosts.
        return vpcRepository.findByName(vpcName)
                .flatMap(vpc -> hostRepository.findByVpcIdAndInnerIpAddressAndSshPort(vpc.getId(), ipAddress, sshPort))
                .map(this::toModel);
    }

    @Override
    public Host importHost(ImportHostRequest request) {
        // newHost validates the references and rejects a host already recorded, before any agent
        // is contacted.
        HostEntity host = newHost(request.getInnerIpAddress(), request.getSshPort(), request.getCredentialId(),
                request.getIdcId(), request.getTypeId(), request.getVpcId(), request.getKind(),
                request.getDescription());
        host.setAlias(request.getAlias());
        // Both agent calls happen before saving, so an agent that does not answer throws and
        // nothing is recorded.
        JsonNode status = agentClient.get(host.getInnerIpAddress(), "agent/status");
        JsonNode info = agentClient.get(host.getInnerIpAddress(), "host/info");
        // Missing fields read as empty text or 0.
        setFacts(host, info.path("hostname").asText(), info.path("kernel").asText(), info.path("cpuCount").asInt(),
                info.path("memoryBytes").asLong(), info.path("os").asText());
        host.setAgentVersion(status.path("version").asText(null));
        host.setAgentStatus(status.path("status").asText());
        // An imported host starts as AVAILABLE, which the periodic status check keeps as long as
        // its agent answers.
        host.setStatus(HostStatus.AVAILABLE);
        host = hostRepository.save(host);
        // Without a reported version, no install is recorded.
        if (host.getAgentVersion() != null) {
            // A numeric installTime in epoch milliseconds is converted to the system zone;
            // otherwise the current time is recorded as the install time.
            hostAgentService.recordInstall(host.getId(), host.getAgentVersion(),
                    status.path("installTime").isNumber() ? OffsetDateTime.ofInstant(
                            Instant.ofEpochMilli(status.path("installTime").asLong()),
                            ZoneId.systemDefault()) : OffsetDateTime.now());
        }
        return toModel(host);
    }

    public static void setFacts(HostEntity host, String hostname, String kernel, int cpuCount, long memoryBytes,
            String os) {
        host.setHostname(hostname);
        // The name is overwritten with the hostname as well.
        host.setName(hostname);
        host.setKernel(kernel);
        host.setCpuCount(cpuCount);
        host.setMemoryBytes(memoryBytes);
        host.setOperatingSystem(os);
        host.setUpdateTime(OffsetDateTime.now());
    }

    @Override
    public List<TaskInstance> batchCreateHost(BatchCreateHostRequest request) {
        List<HostEntity> hosts = new ArrayList<>();
        // Repeated addresses are dropped first, because newHost only sees saved records and would
        // not catch a duplicate within the batch. Every address is validated before saveAll, so
        // one rejected address saves none.
        for (String address : request.getInnerIpAddressList().stream().distinct().toList()) {
            HostEntity host = newHost(address, request.getSshPort(), request.getCredentialId(), request.getIdcId(),
                    request.getTypeId(), request.getVpcId(), request.getKind(), request.getDescription());
            host.setName(address);
            host.setStatus(HostStatus.INSTALLING);
            hosts.add(host);
        }
        // saveAll assigns the ids that each task receives as hostId. The four subtasks run in the
        // order listed.
        return hostRepository.saveAll(hosts).stream().map(host -> taskInstanceManager.submit(
                "Add host " + host.getInnerIpAddress(), Map.of("hostId", host.getId()),
                List.of(CollectHostFactsSubtask.class, InstallAgentSubtask.class, WaitAgentSubtask.class,
                        MarkHostOnlineSubtask.class))).toList();
    }

    /** A new host record after checking what it refers to and that it is not recorded yet. */
    private HostEntity newHost(String address, Integer sshPort, Long credentialId, Long idcId, Long typeId,
            Long vpcId, HostKind kind, String description) {
        checkReferences(idcId, typeId);
        // A VPC is optional and is checked only when given.
        if (vpcId != null && !vpcRepository.existsById(vpcId)) {
            throw new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "VPC", vpcId);
        }
        // A host is identified by address, SSH port and VPC together, so the same address with
        // port 22 and with port 2222 may both be recorded.
        boolean exists = hostRepository.findByInnerIpAddressIn(List.of(address)).stream()
                .anyMatch(h -> sshPort.equals(h.getSshPort()) && Objects.equals(vpcId, h.getVpcId()));
        if (exists) {
            throw new OcpException(ErrorCodes.COMPUTE_RESOURCE_ALREADY_EXISTS, "Host", address + ":" + sshPort);
        }
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(address);
        host.setSshPort(sshPort);
        host.setCredentialId(credentialId);
        host.setIdcId(idcId);
        host.setTypeId(typeId);
        host.setVpcId(vpcId);
        // With no kind given, the kind defaults to DEDICATED_PHYSICAL_MACHINE.
        host.setKind(kind == null ? HostKind.DEDICATED_PHYSICAL_MACHINE : kind);
        host.setDescription(description);
        host.setCreateTime(OffsetDateTime.now());
        // Creation and update times start equal.
        host.setUpdateTime(host.getCreateTime());
        return host;
    }

    private void checkReferences(Long idcId, Long typeId) {
        if (!idcRepository.existsById(idcId)) {
            throw new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "IDC", idcId);
        }
        if (!hostTypeRepository.existsById(typeId)) {
            throw new NotFoundException(ErrorCodes.COMPUTE_RESOURCE_NOT_FOUND, "Host type", typeId);
        }
    }

    @Override
    public Host updateHost(long id, UpdateHostRequest request) {
        HostEntity host = nullSafeGetHostEntity(id);
        // IDC and type are required again on every update. A null alias or description clears the
        // stored one, but a null credential keeps the current one.
        checkReferences(request.getIdcId(), request.getTypeId());
        host.setAlias(request.getAlias());
        host.setDescription(request.getDescription());
        host.setIdcId(request.getIdcId());
        host.setTypeId(request.getTypeId());
        if (request.getCredentialId() != null) {
            host.setCredentialId(request.getCredentialId());
        }
        host.setUpdateTime(OffsetDateTime.now());
        return toModel(hostRepository.save(host));
    }

    @Override
    public TaskInstance deleteHost(long id, Boolean forceDelete, boolean checkStatus) {
        HostEntity host = nullSafeGetHostEntity(id);
        // A null forceDelete counts as false.
        boolean force = Boolean.TRUE.equals(forceDelete);
        // With checkStatus false, both guards are skipped and a host already being deleted gets
        // another task.
        if (checkStatus && host.getStatus() == HostStatus.DELETING) {
            throw new IllegalArgumentException(ErrorCodes.COMPUTE_HOST_STATUS_INVALID, host.getInnerIpAddress(),
                    host.getStatus(), "it is being deleted");
        }
        // Forcing skips only the check for services still placed on the host.
        if (checkStatus && !force && hostServiceRepository.existsByHostId(id)) {
            throw new IllegalArgumentException(ErrorCodes.COMPUTE_RESOURCE_IN_USE, "Host", host.getInnerIpAddress(),
                    "services");
        }
        // DELETING is saved before the task is submitted, so a second checked call for the same
        // host is refused.
        host.setStatus(HostStatus.DELETING);
        hostRepository.save(host);
        return taskInstanceManager.submit("Delete host " + host.getInnerIpAddress(),
                Map.of("hostId", id, "forceDelete", force),
                List.of(UninstallAgentSubtask.class, DeleteHostRecordSubtask.class));
    }

    @Override
    public List<TaskInstance> batchDeleteHost(BatchDeleteHostRequest request) {
        // Checks every id first, so an unknown id throws before any host is marked DELETING. A
        // later status or in-use refusal can still come after earlier hosts have got their tasks.
        request.getHostIds().forEach(this::nullSafeGetHostEntity);
        return request.getHostIds().stream().map(id -> deleteHost(id, request.getForceDelete(), true)).toList();
    }

    @Override
    public Host tagResource(Long id, List<ResourceTagRequest> requests) {
        nullSafeGetHostEntity(id);
        TagService.tagResource(tagService, TAG_RESOURCE_TYPE, id, requests);
        // Reloaded so the returned host carries the new tags.
        return findHost(id);
    }

    @Override
    public Host stopHost(long id) {
        // Only ONLINE or AVAILABLE hosts can be stopped.
        return power(id, "host/stop", HostStatus.STOPPED, "only a running host can be stopped", HostStatus.ONLINE,
                HostStatus.AVAILABLE);
    }

    @Override
    public Host startHost(long id) {
        return power(id, "host/start", HostStatus.ONLINE, "only a stopped host can be started", HostStatus.STOPPED);
    }

    /** Has the agent stop or start the host, which must be in one of the from states. */
    private Host power(long id, String path, HostStatus to, String refusal, HostStatus... from) {
        HostEntity host = nullSafeGetHostEntity(id);
        // The state check comes before the agent call, so a refused request never reaches the
        // host.
        if (!Arrays.asList(from).contains(host.getStatus())) {
            throw new IllegalArgumentException(ErrorCodes.COMPUTE_HOST_STATUS_INVALID, host.getInnerIpAddress(),
                    host.getStatus(), refusal);
        }
        // If the agent call throws, the status stays as it was. On success the target status is
        // written without asking the host again.
        agentClient.post(host.getInnerIpAddress(), path, Map.of());
        host.setStatus(to);
        host.setUpdateTime(OffsetDateTime.now());
        return toModel(hostRepository.save(host));
    }

    @Override
    public BatchCheckHostDirectoryResponse batchCheckHostDirectoryPermissions(BatchCheckHostDirectoryRequest request) {
        List<BatchCheckHostDirectoryResponse.DirectoryResult> results = new ArrayList<>();
        for (Long hostId : request.getHostIds()) {
            HostEntity host = nullSafeGetHostEntity(hostId);
            // The agent answers with an array of one result per path. The first host whose agent
            // fails aborts the whole batch.
            for (JsonNode node : agentClient.post(host.getInnerIpAddress(), "host/directories",
                    Map.of("paths", request.getDirectories()))) {
                BatchCheckHostDirectoryResponse.DirectoryResult result =
                        new BatchCheckHostDirectoryResponse.DirectoryResult();
                result.setHostId(hostId);
                result.setInnerIpAddress(host.getInnerIpAddress());
                result.setDirectory(node.path("path").asText());
                result.setExists(node.path("exists").asBoolean());
                result.setReadable(node.path("readable").asBoolean());
                result.setWritable(node.path("writable").asBoolean());
                results.add(result);
            }
        }
        BatchCheckHostDirectoryResponse response = new BatchCheckHostDirectoryResponse();
        response.setResults(results);
        // Every directory must exist and be readable and writable. With no results, allMatch gives
        // true.
        response.setAllPassed(results.stream().allMatch(r -> r.isExists() && r.isReadable() && r.isWritable()));
        return response;
    }

    @Override
    public BatchCheckHostUserExistsResponse batchCheckHostUserExists(BatchCheckHostUserExistsRequest request) {
        List<String> exists = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for (Long hostId : request.getHostIds()) {
            HostEntity host = nullSafeGetHostEntity(hostId);
            JsonNode answer = agentClient.post(host.getInnerIpAddress(), "host/users",
                    Map.of("usernames", List.of(request.getUsername())));
            (answer.path(0).path("exists").asBoolean() ? exists : missing).add(host.getInnerIpAddress());
        }
        BatchCheckHostUserExistsResponse response = new BatchCheckHostUserExistsResponse();
        response.setUsername(request.getUsername());
        response.setExistsHosts(exists);
        response.setMissingHosts(missing);
        // True when no host lacks the user, which includes an empty host list.
        response.setAllExist(missing.isEmpty());
        return response;
    }

    @Override
    public List<CheckHostPortOccupiedResult> batchCheckPortOccupied(BatchCheckPortOccupiedRequest request) {
        List<CheckHostPortOccupiedResult> results = new ArrayList<>();
        for (Long hostId : request.getHostIds()) {
            HostEntity host = nullSafeGetHostEntity(hostId);
            List<Integer> occupied = new ArrayList<>();
            for (JsonNode node : agentClient.post(host.getInnerIpAddress(), "host/ports",
                    Map.of("ports", request.getPorts()))) {
                // Only ports the agent marks occupied are collected.
                if (node.path("occupied").asBoolean()) {
                    occupied.add(node.path("port").asInt());
                }
            }
            CheckHostPortOccupiedResult result = new CheckHostPortOccupiedResult();
            result.setHostId(hostId);
            result.setInnerIpAddress(host.getInnerIpAddress());
            result.setOccupiedPorts(occupied);
            result.setOccupied(!occupied.isEmpty());
            results.add(result);
        }
        return results;
    }

    @Override
    public RemoteHostInfo findRemoteHostInfo(long id) {
        HostEntity host = nullSafeGetHostEntity(id);
        RemoteHostInfo info = agentClient.convert(agentClient.get(host.getInnerIpAddress(), "host/info"),
                RemoteHostInfo.class);
        // The id is filled in from the argument after the agent's answer is converted.
        info.setHostId(id);
        return info;
    }

    private Host toModel(HostEntity entity) {
        Host host = new Host();
        // Copies the properties with matching names. The names below come from separate lookups
        // and stay null when a referenced record is gone.
        BeanUtils.copyProperties(entity, host);
        idcRepository.findById(entity.getIdcId()).ifPresent(idc -> {
            host.setIdcName(idc.getName());
            host.setRegionId(idc.getRegionId());
            regionRepository.findById(idc.getRegionId()).ifPresent(r -> host.setRegionName(r.getName()));
        });
        hostTypeRepository.findById(entity.getTypeId()).ifPresent(t -> host.setTypeName(t.getName()));
        if (entity.getVpcId() != null) {
            vpcRepository.findById(entity.getVpcId()).map(VpcEntity::getName).ifPresent(host::setVpcName);
        }
        // Services use the "TYPE:ID" format that the serviceTypeAndIdList filter in findAll
        // matches against.
        host.setServices(hostServiceRepository.findByHostIdIn(List.of(entity.getId())).stream()
                .map(s -> s.getServiceType() + ":" + s.getServiceId()).toList());
        List<Long> tagIds = tagResourceRepository.findByResourceTypeAndResourceIdIn(TAG_RESOURCE_TYPE,
                List.of(entity.getId())).stream().map(TagResourceEntity::getTagId).toList();
        // Tags are resolved through the host's tag links and then copied into Tag models.
        host.setTags(tagRepository.findAllById(tagIds).stream().map(t -> Beans.copy(t, new Tag())).toList());
        return host;
    }
}
