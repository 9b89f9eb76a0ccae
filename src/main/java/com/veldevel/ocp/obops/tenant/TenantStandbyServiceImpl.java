/*
 * Implements the standby operations by issuing ALTER SYSTEM statements through each tenant's
 * cluster operator, and reads live role and restore-source state from DBA_OB_TENANTS matched to
 * metadb ids. Public operations validate and then call submit(), which stores a target id,
 * newline-separated statements and the encrypted JSON request in the task context. run() later
 * decodes that request, executes each statement and acts on the request's class. Standby links go
 * through standbySource() and follow(): the primary gets a standbyro user, the standby's
 * LOG_RESTORE_SOURCE names it, and the password is stored for both tenants. Links are derived on
 * each call by parsing restore sources.
 */
package com.veldevel.ocp.obops.tenant;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.BackupTenantStatus;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantParam;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;
import com.veldevel.ocp.obops.tenant.model.CheckPrimaryTenantResult;
import com.veldevel.ocp.obops.tenant.model.ModifyTenantLogSourcePreCheckResult;
import com.veldevel.ocp.obops.tenant.model.ObTenantPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.SwitchoverPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.param.BackupConfigParam;
import com.veldevel.ocp.obops.tenant.param.BatchFailoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.BatchSwitchoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.CheckPrimaryTenantInfoParam;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.FailoverTenantParam;
import com.veldevel.ocp.obops.tenant.param.ModifyProtectionModeParam;
import com.veldevel.ocp.obops.tenant.param.ModifyStandbyRecoveryDelayParam;
import com.veldevel.ocp.obops.tenant.param.ModifyTenantLogRestoreSourceParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageParam;
import com.veldevel.ocp.obops.tenant.param.TestLogBackupStorageParam;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/**
 * Also its own Subtask: submit() without a subtask class schedules run() of this bean.
 */
@Service
@RequiredArgsConstructor
public class TenantStandbyServiceImpl implements TenantStandbyService, Subtask {

    /**
     * Read-only user created in each primary for its standbys, and the user key under which both
     * sides' passwords are stored.
     */
    private static final String RO = "standbyro";

    private final ObTenantRepository tenantRepository;
    private final ClusterDaoManager clusterDaoManager;
    private final SystemRootObOperatorFactory operatorFactory;
    private final ClusterSyncService clusterSyncService;
    private final ProxyBackupServiceImpl proxyBackupService;
    private final BackupStorageConfigService storageConfigService;
    private final CredentialService credentialService;
    private final TaskInstanceManager taskInstanceManager;
    private final ObjectMapper objectMapper;

    @Override
    public TaskInstance createStandbyTenant(Long clusterId, CreateStandbyTenantParam param) {
        // The primary must be a primary that is not switching over. The id submitted is the
        // cluster id, which run() passes to create() because the request is a
        // CreateStandbyTenantParam. The empty sql makes run()'s statement loop do nothing.
        ExceptionUtils.illegalArgs(role(info(tenant(param.getPrimaryTenantId())), "PRIMARY") == null, "no primary");
        return submit("Create standby tenant", clusterId, "", param);
    }

    @Override
    public CheckPrimaryTenantResult checkPrimaryTenantInfo(Long clusterId, CheckPrimaryTenantInfoParam param) {
        var result = new CheckPrimaryTenantResult();
        result.setPrimaryTenant(info(tenant(param.getPrimaryTenantId())));
        // passed is true only when role() returns null, meaning no problem was found.
        result.setPassed(role(result.getPrimaryTenant(), "PRIMARY") == null);
        return result;
    }

    @Override
    public TestBackupStorageConfigResult testBackupStorageConfig(Long clusterId, TestBackupStorageParam param) {
        // With no backup config the primary's own backup storages are used; the check fails when
        // no file under data/backup_sets can be read, and test() turns that OcpException into a
        // failed result.
        return test(() -> ExceptionUtils.illegalArgs(storageConfigService.readFile(backup(tenant(param
                .getPrimaryTenantId()), param.getBackupConfig()).getObBackupStorageBaseInfo(), "data/backup_sets")
                != null, "no backup set"));
    }

    @Override
    public TestBackupStorageConfigResult testLogBackupStorageConfig(Long tenantId, TestLogBackupStorageParam param) {
        // Only the config's log backup path is tested.
        return test(() -> storageConfigService.testStorageConfig(null, BackupPurposeType.BACKUP,
                storage(param.getBackupConfig(), param.getBackupConfig().getLogBackupPath()), null));
    }

    @Override
    public List<TenantInfo> getStandbyRelationTopo(Long tenantId) {
        // Every cluster is queried once here, so all lookups below share one snapshot.
        var all = all();
        var topo = new ArrayList<>(List.of(find(all, tenantId)));
        // Climbs to the topmost primary by replacing slot 0; a primary outside the managed
        // clusters has no tenant id, so find() returns null and the climb ends.
        while (find(all, topo.get(0).getPrimaryTenantId()) != null) {
            topo.set(0, find(all, topo.get(0).getPrimaryTenantId()));
        }
        // Breadth-first, because the list grows while it is walked. Example: A is primary, B
        // follows A, C follows B, called with C: slot 0 goes C, B, A, then i=0 adds B and i=1 adds
        // C, giving [A, B, C].
        for (int i = 0; i < topo.size(); i++) {
            Long id = topo.get(i).getTenantId();
            all.stream().filter(t -> id.equals(t.getPrimaryTenantId())).forEach(topo::add);
        }
        return topo;
    }

    @Override
    public List<TenantInfo> listSiblingTenants(Long tenantId) {
        var all = all();
        Long primary = find(all, tenantId).getPrimaryTenantId();
        // A null primary yields an empty list, not every tenant that lacks a primary.
        return all.stream().filter(t -> primary != null && primary.equals(t.getPrimaryTenantId())
                && !tenantId.equals(t.getTenantId())).toList();
    }

    @Override
    public List<TenantInfo> listRelationTenants(Long tenantId) {
        // The result holds the tenant's primary and standbys, not the tenant itself.
        return relations(t -> tenantId.equals(t.getTenantId()));
    }

    @Override
    public List<TenantInfo> listAllRelationTenants(Long clusterId) {
        // Tenants linked as primary or standby to any tenant of the cluster; they may sit in other
        // clusters.
        return relations(t -> clusterId.equals(t.getClusterId()));
    }

    @Override
    public void suspendLogTransport(Long tenantId) {
        // Runs at once with no task or pre-check; the suffix starts with a space because recover()
        // appends it right after the name.
        recover(tenant(tenantId), " CANCEL");
    }

    @Override
    public void startLogTransport(Long tenantId) {
        recover(tenant(tenantId), " UNTIL UNLIMITED");
    }

    @Override
    public SwitchoverPreCheckResult switchoverObTenantPreCheck(Long tenantId, SwitchoverObTenantParam param) {
        // tenantId is the current primary; the standby's info is read live from its own cluster.
        return switchoverPreCheck(tenantId, info(tenant(param.getStandbyTenantId())));
    }

    /** With the standby's info, read here or by its peer. */
    public SwitchoverPreCheckResult switchoverPreCheck(Long tenantId, TenantInfo standby) {
        var primary = tenant(tenantId);
        // Re-derives the standby's primary id from its restore source against this platform's
        // clusters, so info read by a peer is judged with local ids.
        primary(standby);
        // Three checks, each null on success: the primary is a primary, the standby is a standby,
        // and the standby's source points at this primary; done() keeps only the non-null reasons.
        return done(new SwitchoverPreCheckResult(), primary, role(info(primary), "PRIMARY"), role(standby, "STANDBY"),
                tenantId.equals(standby.getPrimaryTenantId()) ? null : "the standby follows another");
    }

    @Override
    public TaskInstance switchoverObTenant(Long tenantId, SwitchoverObTenantParam param) {
        // Refuses before submitting when any check fails; the task id is the primary, and run()
        // finds the standby through the param.
        passed(switchoverObTenantPreCheck(tenantId, param));
        return submit("Switchover", tenantId, "", param);
    }

    @Override
    public List<SwitchoverPreCheckResult> batchSwitchoverObTenantPreCheck(Long clusterId,
            BatchSwitchoverTenantParam param) {
        // Each entry is a SwitchoverObTenantParam whose primary tenant id is the tenant to demote;
        // a null param gives no results.
        return param == null ? List.of() : param.getTenantParamList().stream()
                .map(p -> switchoverObTenantPreCheck(p.getPrimaryTenantId(), p)).toList();
    }

    @Override
    public List<TaskInstance> batchSwitchoverObTenant(Long clusterId, BatchSwitchoverTenantParam param) {
        // All pre-checks must pass before any task is submitted, so one failing pair blocks the
        // whole batch; switchoverObTenant() then checks each pair again.
        batchSwitchoverObTenantPreCheck(clusterId, param).forEach(this::passed);
        return param.getTenantParamList().stream().map(p -> switchoverObTenant(p.getPrimaryTenantId(), p)).toList();
    }

    @Override
    public ObTenantPreCheckResult failoverObTenantPreCheck(Long tenantId) {
        var tenant = tenant(tenantId);
        // Only the tenant's own role is checked: it must be a standby that is not switching over.
        return done(new ObTenantPreCheckResult(), tenant, role(info(tenant), "STANDBY"));
    }

    @Override
    public TaskInstance failoverObTenant(Long tenantId, FailoverTenantParam param) {
        // No pre-check. run() executes the activation first. A given backup config becomes the
        // request, so run() then sets up and starts log backup on the new primary; a null param
        // gives a bare activation.
        return submit("Failover", tenantId, "ACTIVATE STANDBY TENANT = " + tenant(tenantId).getName(),
                param == null ? null : param.getBackupConfig());
    }

    @Override
    public List<ObTenantPreCheckResult> batchFailoverObTenantPreCheck(Long clusterId) {
        // Candidates are this cluster's tenants whose restore source parsed into a primary name,
        // even when that primary is outside the platform.
        return all().stream().filter(t -> clusterId.equals(t.getClusterId()) && t.getPrimaryTenantName() != null)
                .map(t -> failoverObTenantPreCheck(t.getTenantId())).toList();
    }

    @Override
    public List<TaskInstance> batchFailoverObTenant(BatchFailoverTenantParam param) {
        // Each tenant is only activated: there is no pre-check and no backup config.
        return param.getTenantIdList().stream().map(id -> failoverObTenant(id, null)).toList();
    }

    @Override
    public ObTenantPreCheckResult disconnectStandbyTenantPreCheck(Long tenantId) {
        // Disconnecting requires the same condition as failover.
        return failoverObTenantPreCheck(tenantId);
    }

    @Override
    public TaskInstance disconnectStandbyTenant(Long tenantId) {
        String name = tenant(tenantId).getName();
        // Three lines, each run by run() as its own ALTER SYSTEM in this order: stop recovery,
        // clear the restore source, then activate the tenant.
        return submit("Disconnect", tenantId, "RECOVER STANDBY TENANT = " + name + " CANCEL\nSET "
                + "LOG_RESTORE_SOURCE = '' TENANT = " + name + "\nACTIVATE STANDBY TENANT = " + name, null);
    }

    @Override
    public TaskInstance startLogBackup(Long tenantId, BackupConfigParam backupConfig) {
        // A null config is replaced by an empty one, so the request still has the
        // BackupConfigParam type and run() reaches its log-backup branch; with null the type would
        // be empty and run() would only sync.
        return submit("Start log backup", tenantId, "", Objects.requireNonNullElse(backupConfig,
                new BackupConfigParam()));
    }

    @Override
    public ModifyTenantLogSourcePreCheckResult modifyRestoreSourcePreCheck(Long tenantId,
            ModifyTenantLogRestoreSourceParam param) {
        // tenantId is the standby; the param names the primary it should follow.
        return restoreSourcePreCheck(tenantId, info(tenant(param.getPrimaryTenantId())));
    }

    /**
     * Takes the primary's info already read, so a caller holding that info can reuse the check;
     * the standby is read here.
     */
    public ModifyTenantLogSourcePreCheckResult restoreSourcePreCheck(Long tenantId, TenantInfo primary) {
        var tenant = tenant(tenantId);
        return done(new ModifyTenantLogSourcePreCheckResult(), tenant, role(info(tenant), "STANDBY"),
                role(primary, "PRIMARY"));
    }

    @Override
    public TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param) {
        // Refuses on a failed check. run() then points the standby at the new primary, using the
        // param's password or, when null, the one stored for that primary.
        passed(modifyRestoreSourcePreCheck(tenantId, param));
        return submit("Modify restore source", tenantId, "", param);
    }

    @Override
    public TaskInstance modifyRecoveryDelay(Long tenantId, ModifyStandbyRecoveryDelayParam param) {
        // No pre-check; the delay is in seconds, so 60 becomes RECOVERY_DELAY = '60s'.
        return submit("Modify recovery delay", tenantId, "SET RECOVERY_DELAY = '" + param.getRecoveryDelay()
                + "s' TENANT = " + tenant(tenantId).getName(), null);
    }

    @Override
    public TaskInstance modifyProtectionMode(Long tenantId, ModifyProtectionModeParam param) {
        // Only the three whole mode names pass, and this is checked before the mode goes into the
        // statement; a null mode becomes the string "null" and fails.
        ExceptionUtils.illegalArgs(String.valueOf(param.getProtectionMode()).matches("MAXIMUM_(PERFORMANCE|"
                + "AVAILABILITY|PROTECTION)"), "protectionMode");
        return submit("Modify protection mode", tenantId, "SET PROTECTION_MODE = '" + param.getProtectionMode()
                + "' TENANT = " + tenant(tenantId).getName(), null);
    }

    /** Runs a task: creates the standby, runs the statements, does what the request's type says. */
    public void run(TaskContext context) throws Exception {
        // The decrypted request, or null when the task was submitted without one.
        Object param = param(context);
        // For a create request the context id is a cluster id and the standby is made first; for
        // every other request it is a tenant id.
        var tenant = param instanceof CreateStandbyTenantParam p ? create(context.getLong("id"), p)
                : tenant(context.getLong("id"));
        // Empty sql gives no lines; otherwise each line runs as its own ALTER SYSTEM on the
        // tenant's cluster.
        for (String sql : context.get("sql").lines().toList()) {
            sys(tenant).execute("ALTER SYSTEM " + sql);
        }
        // In a switchover the task's tenant is the old primary.
        if (param instanceof SwitchoverObTenantParam p) {
            var standby = tenant(p.getStandbyTenantId());
            // The old primary is demoted before the standby is promoted.
            sys(tenant).execute("ALTER SYSTEM SWITCHOVER TO STANDBY TENANT = " + tenant.getName());
            sys(standby).execute("ALTER SYSTEM SWITCHOVER TO PRIMARY TENANT = " + standby.getName());
            // The old primary now follows the new one, reusing the standbyro password stored for
            // the old primary, which standbySource() then sets on the new primary.
            follow(tenant, standby, password(tenant));
            // The new primary may be on another cluster, which the final sync does not cover.
            clusterSyncService.syncTenants(standby.getObClusterId());
        } else if (param instanceof ModifyTenantLogRestoreSourceParam p) {
            follow(tenant, tenant(p.getPrimaryTenantId()), p.getStandbyROPassword());
        } else if (param instanceof BackupConfigParam config) {
            var object = new ObBackupObject(tenant.getObClusterId(), tenant.getId());
            // Without a log path the backup proxy sets the destination; otherwise the archive goes
            // to the log subdirectory of the given path.
            if (config.getLogBackupPath() == null) {
                proxyBackupService.setBackupDestination(object);
            } else {
                sys(tenant).execute("ALTER SYSTEM SET LOG_ARCHIVE_DEST = ? TENANT = " + tenant.getName(), "LOCATION="
                        + storageConfigService.buildDestinationUri(storage(config, config.getLogBackupPath()
                                + "/log")));
            }
            proxyBackupService.startLogBackup(object);
        }
        // Every task ends by refreshing the metadb's view of the tenant's cluster.
        clusterSyncService.syncTenants(tenant.getObClusterId());
        context.log("{} of tenant {} done", context.get("type"), tenant.getName());
    }

    /**
     * Restores a new tenant of the given name into the cluster from the primary's backups, then
     * links it to that primary.
     */
    private ObTenantEntity create(Long clusterId, CreateStandbyTenantParam param) {
        var standby = tenant(restore(clusterId, param.getTenantName(), backupStorages(param.getPrimaryTenantId(),
                param.getBackupConfig())));
        follow(standby, tenant(param.getPrimaryTenantId()), param.getStandbyROPassword());
        return standby;
    }

    /**
     * Writes cluster and name into the given request, then returns the new tenant's metadb id
     * looked up by name, or null when it is not recorded.
     */
    public Long restore(Long clusterId, String name, RestoreOfflineTenantRequiredParam restore) {
        restore.setRestoreClusterId(clusterId);
        restore.setRestoreTenantName(name);
        proxyBackupService.restore(RestoreTenantParam.builder().backupTenantStatus(BackupTenantStatus.OFFLINE)
                .restoreOfflineTenantRequiredParam(restore).build());
        return id(clusterId, name);
    }

    private void follow(ObTenantEntity standby, ObTenantEntity primary, String password) {
        follow(standby.getId(), standbySource(primary.getId(), password));
    }

    /** Grants standbyro in the primary and returns the restore source naming it. */
    public String standbySource(Long primaryTenantId, String password) {
        var primary = tenant(primaryTenantId);
        // A null password falls back to the one stored for this primary.
        String pwd = Objects.requireNonNullElseGet(password, () -> password(primary));
        var operator = operatorFactory.createTenantObOperator(primary);
        // CREATE IF NOT EXISTS followed by ALTER, so an existing standbyro also has its password
        // reset to pwd.
        operator.execute("CREATE USER IF NOT EXISTS " + RO + " IDENTIFIED BY ?", pwd);
        operator.execute("ALTER USER " + RO + " IDENTIFIED BY ?", pwd);
        operator.execute("GRANT SELECT ON oceanbase.* TO " + RO);
        // Stored under the primary's cluster and tenant name, where password() reads it back.
        credentialService.saveObPassword(cluster(primary).getName(), primary.getName(), RO, pwd);
        // Example: servers h1:2881 and h2:2881 and tenant t1 give SERVICE=h1:2881;h2:2881
        // USER=standbyro@t1 PASSWORD=pwd, the form primary() parses.
        return "SERVICE=" + String.join(";", addresses(primary.getObClusterId())) + " USER=" + RO + "@"
                + primary.getName() + " PASSWORD=" + pwd;
    }

    public void follow(Long standbyTenantId, String source) {
        var standby = tenant(standbyTenantId);
        // The source is bound as a parameter; recovery restarts without limit right after, so the
        // standby begins reading from it.
        sys(standby).execute("ALTER SYSTEM SET LOG_RESTORE_SOURCE = ? TENANT = " + standby.getName(), source);
        recover(standby, " UNTIL UNLIMITED");
        // The greedy pattern keeps the text after the last " PASSWORD=", stored under the
        // standby's own name as well.
        credentialService.saveObPassword(cluster(standby).getName(), standby.getName(), RO,
                source.replaceFirst(".* PASSWORD=", ""));
        clusterSyncService.syncTenants(standby.getObClusterId());
    }

    /**
     * Switches one tenant only, without the pairing and restore-source change that run() performs.
     */
    public void switchover(Long tenantId, boolean toPrimary) {
        var tenant = tenant(tenantId);
        sys(tenant).execute("ALTER SYSTEM SWITCHOVER TO " + (toPrimary ? "PRIMARY" : "STANDBY") + " TENANT = "
                + tenant.getName());
        clusterSyncService.syncTenants(tenant.getObClusterId());
    }

    private void recover(ObTenantEntity standby, String how) {
        sys(standby).execute("ALTER SYSTEM RECOVER STANDBY TENANT = " + standby.getName() + how);
    }

    /**
     * A null config means the primary's configured backup storages.
     */
    public RestoreOfflineTenantRequiredParam backupStorages(Long primaryTenantId, BackupConfigParam config) {
        return backup(tenant(primaryTenantId), config);
    }

    private RestoreOfflineTenantRequiredParam backup(ObTenantEntity primary, BackupConfigParam config) {
        if (config == null) {
            return proxyBackupService.storages(new ObBackupObject(primary.getObClusterId(), primary.getId()));
        }
        var backup = new RestoreOfflineTenantRequiredParam();
        // Both storages share the config's credentials and differ only in path.
        backup.setObBackupStorageBaseInfo(storage(config, config.getDataBackupPath()));
        backup.setLogBackupStorageBaseInfo(storage(config, config.getLogBackupPath()));
        return backup;
    }

    private static ObBackupStorageBaseInfo storage(BackupConfigParam config, String path) {
        var storage = new ObBackupStorageBaseInfo();
        // Copies properties by matching names. The OSS secret is copied second, so its values win
        // on shared names, and the path is set last so neither copy can replace it.
        BeanUtils.copyProperties(config, storage);
        Optional.ofNullable(config.getOssSecretModel()).ifPresent(secret -> BeanUtils.copyProperties(secret, storage));
        storage.setPath(path);
        return storage;
    }

    /**
     * Only OcpException becomes a failed result, carrying its message and args; any other
     * exception propagates.
     */
    private static TestBackupStorageConfigResult test(Runnable test) {
        try {
            test.run();
            return new TestBackupStorageConfigResult(true, null);
        } catch (OcpException e) {
            return new TestBackupStorageConfigResult(false, e.getMessage() + " " + List.of(e.getArgs()));
        }
    }

    private TaskInstance submit(String name, Long id, String sql, Object param) {
        // The subtask defaults to this class, so run() executes the task.
        return submit(name, id, sql, param, TenantStandbyServiceImpl.class);
    }

    /** A task of the subtask given, the request encrypted. */
    @SneakyThrows
    public TaskInstance submit(String name, Long id, String sql, Object param, Class<? extends Subtask> subtask) {
        // Context holds id, sql, the request's class name and its encrypted JSON; Map.of rejects
        // nulls, so id and sql must be non-null and a null request is stored as two empty strings.
        // The task name is name plus id, e.g. "Failover 42".
        return taskInstanceManager.submit(name + " " + id, Map.of("id", id, "sql", sql, "type", param == null ? ""
                : param.getClass().getName(), "param", param == null ? "" : credentialService.encrypt(objectMapper
                        .writeValueAsString(param))), List.of(subtask));
    }

    @SneakyThrows
    public Object param(TaskContext context) {
        // Inverse of submit(): an empty type means no request; otherwise the JSON is decrypted and
        // read into the class named by type.
        return context.get("type").isEmpty() ? null : objectMapper.readValue(credentialService.decrypt(
                context.get("param")), Class.forName(context.get("type")));
    }

    private String password(ObTenantEntity tenant) {
        // The standbyro password stored for this tenant's cluster and name.
        return credentialService.acquireObPassword(cluster(tenant).getName(), tenant.getName(), RO);
    }

    private static String role(TenantInfo tenant, String role) {
        // Null means the tenant has the role and a NORMAL switchover status; otherwise a reason,
        // e.g. a standby t2 asked for PRIMARY gives "t2 is no PRIMARY tenant, or is switching
        // over".
        return role.equals(tenant.getTenantRole()) && "NORMAL".equals(tenant.getSwitchoverStatus()) ? null
                : tenant.getTenantName() + " is no " + role + " tenant, or is switching over";
    }

    /**
     * passed is set only when every reason is null; the same result object, of the caller's
     * subtype, is returned.
     */
    private static <T extends ObTenantPreCheckResult> T done(T result, ObTenantEntity tenant, String... reasons) {
        result.setTenantId(tenant.getId());
        result.setTenantName(tenant.getName());
        result.setFailedReasons(Arrays.stream(reasons).filter(Objects::nonNull).toList());
        result.setPassed(result.getFailedReasons().isEmpty());
        return result;
    }

    public void passed(ObTenantPreCheckResult result) {
        // Fails with the list of reasons as its message unless the check passed.
        ExceptionUtils.illegalArgs(result.isPassed(), result.getFailedReasons().toString());
    }

    private List<TenantInfo> relations(Predicate<TenantInfo> given) {
        var all = all();
        var tenants = all.stream().filter(given).toList();
        // Keeps each tenant that is the primary of, or a standby of, any given tenant; a given
        // tenant appears only when linked to another given tenant.
        return all.stream().filter(t -> tenants.stream().anyMatch(g -> t.getTenantId().equals(g.getPrimaryTenantId())
                || g.getTenantId().equals(t.getPrimaryTenantId()))).toList();
    }

    private static TenantInfo find(List<TenantInfo> all, Long tenantId) {
        // First tenant with that id, or null; infos() drops entries without an id, so a null id
        // finds nothing.
        return all.stream().filter(t -> Objects.equals(tenantId, t.getTenantId())).findFirst().orElse(null);
    }

    private TenantInfo info(ObTenantEntity tenant) {
        // Queries the tenant's cluster live; null when the tenant is not listed there.
        return find(infos(cluster(tenant)), tenant.getId());
    }

    public TenantInfo tenantInfo(Long tenantId) {
        return info(tenant(tenantId));
    }

    private List<TenantInfo> all() {
        // Runs one query per managed cluster on every call.
        return clusterDaoManager.allCluster().stream().flatMap(cluster -> infos(cluster).stream()).toList();
    }

    private List<TenantInfo> infos(ObClusterEntity cluster) {
        // The left join keeps tenants with no restore source, their source null; only USER tenants
        // are read, and VALUE is aliased LOG_RESTORE_SOURCE.
        var infos = operatorFactory.createObOperator(cluster.getId()).query("SELECT TENANT_NAME, "
                + "TENANT_ROLE, SWITCHOVER_STATUS, RECOVERY_STATUS, SYNC_SCN, PROTECTION_MODE, RECOVERY_DELAY, VALUE "
                + "LOG_RESTORE_SOURCE FROM DBA_OB_TENANTS t LEFT JOIN CDB_OB_LOG_RESTORE_SOURCE s ON s.TENANT_ID = "
                + "t.TENANT_ID WHERE TENANT_TYPE = 'USER'", TenantInfo.class);
        for (TenantInfo info : infos) {
            info.setClusterId(cluster.getId());
            info.setClusterName(cluster.getName());
            // The tenant id comes from the metadb, matched by name within this cluster.
            info.setTenantId(id(cluster.getId(), info.getTenantName()));
            primary(info);
        }
        // a tenant the metadb has not recorded yet is left out
        return infos.stream().filter(info -> info.getTenantId() != null).toList();
    }

    /** A standby's primary (id if on this platform), by its restore source. */
    private void primary(TenantInfo info) {
        // A null source becomes "null", which does not match and stays one item. Example:
        // "SERVICE=h1:2881;h2:2881 USER=standbyro@t1 PASSWORD=p" becomes "h1:2881 t1": the first
        // address and the tenant name.
        String[] source = String.valueOf(info.getLogRestoreSource()).replaceFirst(
                "SERVICE=([^ ;]+)\\S* USER=\\w+@(\\w+).*", "$1 $2").split(" ");
        // Only a standby whose source parsed into two parts gets a primary.
        if ("STANDBY".equals(info.getTenantRole()) && source.length == 2) {
            info.setPrimaryTenantName(source[1]);
            // The id comes from any cluster whose servers include that address; with no match the
            // id is left unchanged while the name is still set.
            clusterDaoManager.allCluster().stream().filter(c -> addresses(c.getId()).contains(source[0]))
                    .forEach(c -> info.setPrimaryTenantId(id(c.getId(), source[1])));
        }
    }

    private List<String> addresses(Long clusterId) {
        // Same ip:sqlPort form as in the restore source.
        return clusterDaoManager.listServers(clusterId).stream().map(s -> s.getIp() + ":" + s.getSqlPort()).toList();
    }

    private Long id(Long clusterId, String tenantName) {
        // Null when the metadb has no tenant of that name in the cluster.
        return tenantRepository.findByObClusterId(clusterId).stream().filter(t -> t.getName().equals(tenantName))
                .map(ObTenantEntity::getId).findFirst().orElse(null);
    }

    private ObTenantEntity tenant(Long tenantId) {
        return tenantRepository.nullSafeGet(tenantId);
    }

    private ObClusterEntity cluster(ObTenantEntity tenant) {
        return clusterDaoManager.nullSafeGetCluster(tenant.getObClusterId());
    }

    private ObOperator sys(ObTenantEntity tenant) {
        // A cluster-level operator, unlike the tenant operator used in standbySource(); statements
        // run through it name the tenant explicitly.
        return operatorFactory.createObOperator(tenant.getObClusterId());
    }
}
