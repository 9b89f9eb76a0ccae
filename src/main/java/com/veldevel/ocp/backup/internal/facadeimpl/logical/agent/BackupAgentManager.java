/*
 * Keeps backup agent services as metadb rows, one per host, where rows sharing a serviceId form
 * one service. Most public operations check their input and then submit one task per host that
 * names this class as its subtask. run() then carries out the comma-separated steps for that host
 * against the host agent, rewrites the agent's config file after each step and saves the resulting
 * status. A few operations (config update, delete) call the agents directly instead of through
 * tasks. Logical backups and restores pick the newest running row and post a job to that agent's
 * HTTP API, returning the job id.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.logical.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.AgentServiceStatus;
import com.veldevel.ocp.backup.enums.AgentType;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.BackupHost;
import com.veldevel.ocp.backup.model.dto.BackupRestoreAgentServiceInfo;
import com.veldevel.ocp.backup.model.dto.DefaultConfigTemplate;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.BackupRestoreAgentServiceConfigParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAgentOpsResponse;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.backup.BackupAgentServiceEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupAgentServiceRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/** Backup agent services (a row per host, run by the host's agent in a task of this step) and logical backups. */
@Service
@RequiredArgsConstructor
public class BackupAgentManager implements Subtask {

    private static final String HOME = "/home/admin/ob_backup_agent";

    /**
     * The agent's JSON config file on each host; run() and the config update write a row's config
     * here, and a null content is written on uninstall.
     */
    private static final String CONFIG = HOME + "/conf/agent.json";

    private final BackupAgentServiceRepository repository;
    private final HostRepository hostRepository;
    private final SoftwarePackageRepository packageRepository;
    private final TaskInstanceManager taskInstanceManager;
    private final HostAgentClient agent;
    private final SystemRootObOperatorFactory operatorFactory;
    private final ObTenantRepository tenantRepository;
    private final ObjectMapper objectMapper;
    private final RestTemplate restTemplate;
    /**
     * Used for new services when the request gives no port, and reported by the default template;
     * 2023 when the property is absent.
     */
    @Value("${ocp.backup.agent.port:2023}")
    private int defaultPort;

    /** Hosts whose agent runs, carrying no service of the type. */
    public List<BackupHost> getAvailableBackupHostList(AgentType agentType, Pageable pageable) {
        // Host ids that already carry a row of the requested type; a null type counts as
        // BACKUP_AGENT.
        List<Long> carrying = repository.findAll().stream().filter(r -> r.getAgentType() == Objects
                .requireNonNullElse(agentType, AgentType.BACKUP_AGENT)).map(r -> r.getHostId()).toList();
        // Only hosts whose agent status is the string RUNNING qualify; each becomes a BackupHost
        // through Jackson conversion of a hostId/ip map.
        return hostRepository.findAll().stream()
                .filter(h -> "RUNNING".equals(h.getAgentStatus()) && !carrying.contains(h.getId()))
                .map(h -> objectMapper.convertValue(Map.of("hostId", h.getId(), "ip", h.getInnerIpAddress()),
                        BackupHost.class)).toList();
    }

    public Page<String> getAgentRpmList(Long serviceId, Pageable pageable) {
        // Given a service, the version its first row runs is excluded from the list, so only
        // versions it could move to are offered.
        String own = serviceId == null ? "" : rows(serviceId).get(0).getRpmVersion();
        return packageRepository.findAll((r, q, cb) -> cb.and(cb.equal(r.get("packageName"),
                AgentType.BACKUP_AGENT.getPackageName()), cb.notEqual(r.get("name"), own)), pageable)
                .map(SoftwarePackageEntity::getName);
    }

    public DefaultConfigTemplate getDefaultConfigTemplate() {
        return new DefaultConfigTemplate(defaultPort, Map.of("logLevel", "INFO", "dumpThreads", "4"));
    }

    /**
     * Builds a template row that add() copies once per host. rpm() throws COMMON_NOT_FOUND for an
     * unknown version before anything is saved; port and config fall back to the defaults, and the
     * storage secret is cleared.
     */
    public List<TaskInstance> installBackupRestoreAgentService(BackupRestoreAgentServiceConfigParam param) {
        BackupAgentServiceEntity service = new BackupAgentServiceEntity();
        service.setRpmVersion(rpm(param.getRpmVersion()).getName());
        service.setPort(Objects.requireNonNullElse(param.getPort(), defaultPort));
        service.setConfig(Objects.requireNonNullElse(param.getConfig(), getDefaultConfigTemplate().getConfig()));
        service.setObBackupStorageConfig(storage(param, new ObBackupServiceStorageConfig()));
        return add(service, param.getHostIdList());
    }

    public Page<BackupRestoreAgentServiceInfo> listBackupRestoreAgentServices(List<AgentType> agentTypeList,
            List<AgentServiceStatus> agentServiceStatusList) {
        // Rows come sorted by serviceId descending and are reduced to distinct service ids; each
        // id is then rebuilt with its own query. A null filter list accepts everything, and all
        // matches go into one unpaged PageImpl.
        return new PageImpl<>(repository.findAll(Sort.by(Sort.Direction.DESC, "serviceId")).stream()
                .map(BackupAgentServiceEntity::getServiceId).distinct().map(this::getBackupRestoreAgentService)
                .filter(s -> (agentTypeList == null || agentTypeList.contains(s.getAgentType()))
                        && (agentServiceStatusList == null || agentServiceStatusList.contains(s.getStatus())))
                .toList());
    }

    public BackupRestoreAgentServiceInfo getBackupRestoreAgentService(long id) {
        List<BackupAgentServiceEntity> rows = rows(id);
        // The service's fields come from its first row, which is the lowest row id because rows()
        // orders by id.
        var info = objectMapper.convertValue(rows.get(0), BackupRestoreAgentServiceInfo.class);
        info.setId(id);
        info.setHostList(rows.stream().map(r -> objectMapper.convertValue(r, BackupHost.class)).toList());
        // The reported status is whichever comes first in AgentServiceStatus declaration order
        // among the rows; orElseThrow cannot fire, since rows() rejects empty services.
        info.setStatus(rows.stream().map(BackupAgentServiceEntity::getStatus).sorted().findFirst().orElseThrow());
        return info;
    }

    public List<TaskInstance> addBackupRestoreMachines(long id, List<Long> hostIdList) {
        // The first row acts as the template, so its serviceId, version, port and config carry
        // over to the new hosts.
        return add(rows(id).get(0), hostIdList);
    }

    public List<TaskInstance> upgradeBackupRestoreAgentService(long id, String rpmVersion) {
        // Called only for its check, so an unknown version throws before any row changes.
        rpm(rpmVersion);
        List<BackupAgentServiceEntity> rows = rows(id);
        rows.forEach(r -> r.setRpmVersion(rpmVersion));
        // Every host of the service gets a stop,install,start task with the new version already
        // saved.
        return submit(id, repository.saveAll(rows).stream().map(r -> r.getHostId()).toList(), "stop,install,start");
    }

    public BackupAgentOpsResponse updateBackupRestoreAgentServiceConfig(long id,
            BackupRestoreAgentServiceConfigParam param) {
        // Runs synchronously, with no task. Each row is saved and then its config is written to
        // its host, so a failure stops the loop with the earlier hosts already updated.
        for (BackupAgentServiceEntity row : rows(id)) {
            row.setConfig(Objects.requireNonNullElse(param.getConfig(), row.getConfig()));
            row.setObBackupStorageConfig(storage(param, row.getObBackupStorageConfig()));
            agent.writeFile(row.getIp(), CONFIG, objectMapper.valueToTree(repository.save(row).getConfig())
                    .toString());
        }
        return new BackupAgentOpsResponse(true, "config written");
    }

    public BackupAgentOpsResponse deleteBackupRestoreAgentService(long id) {
        // Removes every host synchronously; see uninstall().
        rows(id).forEach(this::uninstall);
        return new BackupAgentOpsResponse(true, "deleted");
    }

    public List<TaskInstance> startBackupRestoreAgentService(long id, List<Long> hostIdList) {
        return submit(id, hostIdList, "start");
    }

    public List<TaskInstance> stopBackupRestoreAgentService(long id, List<Long> hostIdList) {
        return submit(id, hostIdList, "stop");
    }

    public List<TaskInstance> uninstallBackupRestoreAgentService(long id, List<Long> hostIdList) {
        return submit(id, hostIdList, "uninstall");
    }

    public List<TaskInstance> restartBackupRestoreAgentService(long id, List<Long> hostIdList) {
        // Because the steps end with start, a successful restart leaves the row RUNNING.
        return submit(id, hostIdList, "stop,start");
    }

    /** Dumps the tenant's databases into the storage; the job id. */
    public Long startLogicalBackup(ObBackupObject backupObject, ObBackupStorageBaseInfo storage) {
        // The tenant's name becomes the storage subdirectory, and its id selects the connection
        // the agent dumps from.
        return logical("backup", storage, tenantRepository.nullSafeGet(backupObject.getTenantId()).getName(),
                backupObject.getTenantId());
    }

    public Long startLogicalRestore(ObBackupStorageBaseInfo storage, String sourceTenantName, Long targetTenantId) {
        // The source tenant's name locates the dump under the storage; the target id selects the
        // connection the agent loads into.
        return logical("restore", storage, sourceTenantName, targetTenantId);
    }

    @Override
    public void run(TaskContext context) throws Exception {
        // The context carries serviceId, hostId and steps exactly as submit() put them; it throws
        // if this host no longer has a row.
        BackupAgentServiceEntity row = rows(context.getLong("serviceId")).stream()
                .filter(r -> r.getHostId().equals(context.getLong("hostId"))).findFirst().orElseThrow();
        String steps = context.get("steps");
        // FAILED is set in advance, so an exception in any step leaves FAILED for the finally
        // block to save.
        row.setStatus(AgentServiceStatus.FAILED);
        try {
            // Steps run in order, e.g. stop,install,start for an upgrade.
            for (String step : steps.split(",")) {
                if (step.equals("install")) {
                    String rpm = row.getRpmVersion();
                    // The package is looked up again by the row's version to find its bucket.
                    agent.installPackage(row.getIp(), rpm(rpm).getBucketName(), rpm);
                } else {
                    // Every step other than install posts to the agent: start uses service/start,
                    // while stop and uninstall both use service/stop.
                    agent.post(row.getIp(), step.equals("start") ? "service/start" : "service/stop", Map.of("name",
                            "ob_backup_agent", "kind", "backup_agent", "port", row.getPort(), "homePath", HOME,
                            "packageName", row.getAgentType().getPackageName()));
                }
                // The config file is rewritten after each step; uninstall writes null in its
                // place.
                agent.writeFile(row.getIp(), CONFIG, step.equals("uninstall") ? null
                        : objectMapper.valueToTree(row.getConfig()).toString());
                if (step.equals("start")) {
                    // After a start, the agent's info API supplies the running version; a failing
                    // call throws BACKUP_OPERATION_FAILED and leaves the row FAILED.
                    row.setVersion(call(row, "info", Map.of()).path("version").asText());
                }
                context.log("{} on {}: done", step, row.getIp());
            }
            // Steps ending in start give RUNNING; others, such as stop or uninstall, give STOPPED.
            row.setStatus(steps.endsWith("start") ? AgentServiceStatus.RUNNING : AgentServiceStatus.STOPPED);
        } finally {
            // Only an uninstall that finished deletes the row; a failed one stays saved as FAILED
            // so it remains visible.
            if (steps.equals("uninstall") && row.getStatus() != AgentServiceStatus.FAILED) {
                repository.delete(row);
            } else {
                repository.save(row);
            }
        }
    }

    /** Adds the available hosts to the service and installs it there. */
    private List<TaskInstance> add(BackupAgentServiceEntity service, List<Long> hostIds) {
        // Every host must be available, meaning its agent is running and it has no row of this
        // type; an empty list is also rejected with BACKUP_COMMON_REQUEST_PARAMETER_INVALID.
        ExceptionUtils.require(!hostIds.isEmpty() && getAvailableBackupHostList(service.getAgentType(), null)
                .stream().map(BackupHost::getHostId).toList().containsAll(hostIds),
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "hostIdList");
        for (Long hostId : hostIds) {
            // The Jackson round trip copies the template, and clearing the id makes save() insert
            // a new row.
            BackupAgentServiceEntity row = objectMapper.convertValue(service, BackupAgentServiceEntity.class);
            row.setId(null);
            row.setHostId(hostId);
            row.setIp(hostRepository.findById(hostId).orElseThrow().getInnerIpAddress());
            row.setStatus(AgentServiceStatus.INSTALLING);
            // Saved first so the generated id exists before the service id is settled.
            row = repository.save(row);
            // A new service takes its first row's id as its service id. For hosts [7, 9], the row
            // for 7 gets id 42 and service 42, and the row for 9 gets id 43 and service 42.
            if (service.getServiceId() == null) {
                service.setServiceId(row.getId());
            }
            row.setServiceId(service.getServiceId());
            repository.save(row);
        }
        // Each host then installs and starts in its own task.
        return submit(service.getServiceId(), hostIds, "install,start");
    }

    private List<TaskInstance> submit(long id, List<Long> hostIds, String steps) {
        // Every host must already be a row of the service (and the service must exist), or
        // COMMON_NOT_FOUND is thrown before any task is submitted.
        ExceptionUtils.notFound(rows(id).stream().map(r -> r.getHostId()).toList().containsAll(hostIds),
                ErrorCodes.COMMON_NOT_FOUND, "hosts " + hostIds);
        // One task per host; its context is what run() reads back.
        return hostIds.stream().map(hostId -> taskInstanceManager.submit("Backup agent service " + id + " on host "
                + hostId + ": " + steps, Map.of("serviceId", id, "hostId", hostId, "steps", steps),
                List.of(BackupAgentManager.class))).toList();
    }

    private void uninstall(BackupAgentServiceEntity row) {
        // A failing agent call throws before the row is deleted, so the row then stays.
        agent.post(row.getIp(), "service/stop", Map.of("name", "ob_backup_agent"));
        agent.writeFile(row.getIp(), CONFIG, null);
        repository.delete(row);
    }

    /** The param's storage (else the one given) without its secret. */
    private static ObBackupServiceStorageConfig storage(BackupRestoreAgentServiceConfigParam param,
            ObBackupServiceStorageConfig current) {
        // The param's storage replaces the current one only when given; the secret is cleared on
        // the returned object itself, so it is never stored.
        var storage = Objects.requireNonNullElse(param.getObBackupStorageParam(), current);
        if (storage.getObBackupStorageBaseInfo() != null) {
            storage.getObBackupStorageBaseInfo().setAccessKeySecret(null);
        }
        return storage;
    }

    /** Has the newest running service back up or restore the tenant at path/logical/tenantName. */
    private Long logical(String api, ObBackupStorageBaseInfo storage, String tenantName, Long tenantId) {
        // Only FILE storage and tenant names of word characters are accepted; e.g. path /bk and
        // tenant t1 give directory /bk/logical/t1.
        ExceptionUtils.require(storage.getStorageType() == BackupStorageType.FILE && tenantName.matches("\\w+"),
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "storageType, tenantName");
        // The newest row by id that is RUNNING, whatever its service or type.
        BackupAgentServiceEntity service = repository.findAll(Sort.by(Sort.Direction.DESC, "id")).stream()
                .filter(r -> r.getStatus() == AgentServiceStatus.RUNNING).findFirst().orElseThrow(() ->
                        ExceptionUtils.newException(ErrorCodes.BACKUP_OPERATION_FAILED, "no backup agent runs"));
        var to = operatorFactory.createTenantObOperator(tenantId).getConnectProperties();
        return call(service, api, Map.of("address", to.getAddress(), "port", to.getPort(), "user",
                to.getFullUsername(), "password", Objects.requireNonNullElse(to.getPassword(), ""), "directory",
                storage.getPath() + "/logical/" + tenantName)).path("jobId").asLong();
    }

    private JsonNode call(BackupAgentServiceEntity row, String api, Object body) {
        try {
            return objectMapper.readTree(restTemplate.postForObject("http://" + row.getIp() + ":" + row.getPort()
                    + "/api/v1/" + api, objectMapper.valueToTree(body).toString(), String.class));
        } catch (RestClientException | IOException e) {
            throw ExceptionUtils.newException(ErrorCodes.BACKUP_OPERATION_FAILED, e.getMessage());
        }
    }

    private List<BackupAgentServiceEntity> rows(long id) {
        // Rows come ordered by id, and an empty result is COMMON_NOT_FOUND, so callers may always
        // take get(0).
        List<BackupAgentServiceEntity> rows = repository.findByServiceIdOrderById(id);
        ExceptionUtils.notFound(!rows.isEmpty(), ErrorCodes.COMMON_NOT_FOUND, "backup agent service " + id);
        return rows;
    }

    private SoftwarePackageEntity rpm(String name) {
        // Matches the package name and the backup agent package; if several match, the first is
        // used.
        List<SoftwarePackageEntity> rpm = packageRepository.findAll((r, q, cb) -> cb.and(cb.equal(r.get("name"),
                name), cb.equal(r.get("packageName"), AgentType.BACKUP_AGENT.getPackageName())));
        ExceptionUtils.notFound(!rpm.isEmpty(), ErrorCodes.COMMON_NOT_FOUND, "agent package " + name);
        return rpm.get(0);
    }
}
