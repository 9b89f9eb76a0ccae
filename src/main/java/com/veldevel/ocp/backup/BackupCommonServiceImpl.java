/*
 * Keeps backup strategies, at most one per cluster and tenant, in the metadb, and lists backup
 * alarms built from audit events. Each strategy owns its own storage config row. Creating or
 * updating a strategy writes the storage row first, with access key secrets encrypted. It then
 * saves the strategy's crons and, for physical backups, hands the stored config to the proxy
 * backup service. Every read of a strategy or config goes through toConfig, which decrypts the
 * secrets again. Removing a strategy deletes both rows and may stop log backup.
 */
package com.veldevel.ocp.backup;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.backup.core.enums.BackupMode;
import com.veldevel.backup.core.enums.BackupStorageType;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.backup.enums.BackupPurposeType;
import com.veldevel.ocp.backup.enums.BackupScheduleStatus;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.internal.helper.BackupAuthorizationHelper;
import com.veldevel.ocp.backup.internal.storage.BackupStorageConfigService;
import com.veldevel.ocp.backup.internal.utils.BackupParamSecurityUtils;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;
import com.veldevel.ocp.backup.model.dto.ObBackupStorageBaseInfo;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.ObBackupStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.QueryAlarmParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupAdvancedConfigsParam;
import com.veldevel.ocp.backup.model.dto.response.BackupAdvancedConfigResp;
import com.veldevel.ocp.backup.model.dto.response.BackupAlarm;
import com.veldevel.ocp.backup.model.dto.response.BackupAlarmStatics;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.audit.AuditEventHistoryEntity;
import com.veldevel.ocp.core.metadb.repo.audit.AuditEventHistoryRepository;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStorageConfigEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStorageConfigRepository;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStrategyEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupStrategyRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Backup strategies and storage configs in the metadb (secrets encrypted), and alarms from the audit. */
@Service
public class BackupCommonServiceImpl implements BackupCommonService {

    /**
     * Read permission checked for an alarm, keyed by the name of the audit event's resource type;
     * events of any other type are shown without a check.
     */
    private static final Map<String, String> READ_PERMITS = Map.of("OB_CLUSTER", "CLUSTER:READ",
            "OB_TENANT", "TENANT:READ", "COMPUTE_HOST", "HOST:READ");

    @Autowired
    private BackupStorageConfigRepository storageConfigRepository;
    @Autowired
    private BackupStrategyRepository strategyRepository;
    @Autowired
    private AuditEventHistoryRepository auditRepository;
    @Autowired
    private CredentialService credentialService;
    /**
     * Injected lazily: Spring injects a proxy here and resolves the real bean on its first call;
     * the same holds for the proxy backup service below.
     */
    @Lazy
    @Autowired
    private BackupStorageConfigService storageConfigService;
    @Lazy
    @Autowired
    private ProxyBackupServiceImpl proxyBackupService;
    @Autowired
    private BackupAuthorizationHelper authorizationHelper;
    @Autowired
    private BackupParamSecurityUtils paramSecurityUtils;

    @Override
    public List<ObBackupServiceStorageConfig> getAvailableStorageConfigList(Long clusterId,
            BackupStorageType backupStorageType) {
        // Each matching row becomes a config with its secrets decrypted by toConfig.
        return storageConfigRepository.search(clusterId, backupStorageType).stream().map(this::toConfig).toList();
    }

    @Override
    public ObBackupServiceStorageConfig getStorageConfig(Long storageId) {
        // A missing id gives NotFound; the returned config carries the decrypted secret.
        return toConfig(storageConfigRepository.findById(storageId).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "backup storage config " + storageId)));
    }

    @Override
    public void testStorageConfig(ObBackupObject backupObject, BackupPurposeType backupPurposeType,
            ObBackupStorageBaseInfo storage, List<Long> hostIdList) {
        storageConfigService.testStorageConfig(backupObject, backupPurposeType, storage, hostIdList);
    }

    @Override
    @Transactional
    public BackupCommonResponse createBackupStrategy(ObBackupStrategyParam param) {
        ObBackupServiceStorageConfig storage = param.getObBackupStorageConfig();
        // On create the storage and its base info are required, unlike update, where leaving them
        // out keeps the stored config.
        ExceptionUtils.require(storage != null && storage.getObBackupStorageBaseInfo() != null,
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "obBackupStorageConfig");
        // Without a mode a strategy is a physical backup, which later makes apply push the storage
        // to the proxy service.
        BackupMode mode = ObjectUtils.defaultIfNull(param.getBackupMode(), BackupMode.PHYSICAL_BACKUP);
        List<BackupObjectOpsResult> results = new ArrayList<>();
        for (ObBackupObject object : param.getObBackupObjectList()) {
            proxyBackupService.buildBackupObject(object.getClusterId(), object.getTenantId());
            // An object that already has a strategy fails the whole call; under @Transactional the
            // rows saved for earlier objects are rolled back as well.
            ExceptionUtils.illegalArgs(strategyRepository.findByClusterIdAndTenantId(object.getClusterId(),
                    object.getTenantId()).isEmpty(), "the backup object " + object + " has a backup strategy");
            // Each object gets its own storage config row, even when several share the param's
            // storage, so removing one strategy can delete its row without touching the others.
            BackupStorageConfigEntity config = new BackupStorageConfigEntity();
            config.setClusterId(object.getClusterId());
            config.setCreateTime(OffsetDateTime.now());
            BackupStrategyEntity strategy = new BackupStrategyEntity();
            strategy.setClusterId(object.getClusterId());
            strategy.setTenantId(object.getTenantId());
            strategy.setBackupMode(mode);
            // save returns the stored entity, whose id links the strategy to its storage.
            strategy.setStorageConfigId(save(config, storage).getId());
            strategy.setStatus(BackupScheduleStatus.RUNNING);
            // The strategy and its storage row share one creation time.
            strategy.setCreateTime(config.getCreateTime());
            // apply validates and sets the crons, saves the strategy and, for a physical backup,
            // applies the storage.
            results.add(apply(object, strategy, param, storage));
        }
        return strategies(results);
    }

    @Override
    @Transactional
    public BackupCommonResponse updateBackupStrategy(ObBackupStrategyParam param) {
        // Access keys in the param go through decryptAccessKeyIfNeed before anything is saved;
        // save then encrypts the secret again with the credential service.
        paramSecurityUtils.decryptAccessKeyIfNeed(param);
        List<BackupObjectOpsResult> results = new ArrayList<>();
        for (ObBackupObject object : param.getObBackupObjectList()) {
            // Gives NotFound if the object has no strategy of its own; the cluster-level fallback
            // of getBackupStrategy is not used here.
            BackupStrategyEntity strategy = strategy(object);
            // A null mode keeps the stored one.
            strategy.setBackupMode(ObjectUtils.defaultIfNull(param.getBackupMode(), strategy.getBackupMode()));
            ObBackupServiceStorageConfig storage = param.getObBackupStorageConfig();
            // The storage is replaced only when base info is given. The strategy's existing row is
            // then overwritten in place and keeps its id, and the param's storage id is set to
            // that id.
            if (storage != null && storage.getObBackupStorageBaseInfo() != null) {
                storage.setStorageId(strategy.getStorageConfigId());
                paramSecurityUtils.decryptAccessKeyIfNeed(storage);
                // orElseThrow without a supplier throws NoSuchElementException if the row is gone.
                save(storageConfigRepository.findById(strategy.getStorageConfigId()).orElseThrow(), storage);
            }
            results.add(apply(object, strategy, param, storage));
        }
        return strategies(results);
    }

    @Override
    public OcpBackupStrategy listBackupStrategy(ObBackupObject backupObject) {
        // Returns only the object's own strategy, with secrets decrypted and no cluster-level
        // fallback; null when there is none.
        return strategyRepository.findByClusterIdAndTenantId(backupObject.getClusterId(), backupObject.getTenantId())
                .map(this::toStrategy).orElse(null);
    }

    @Override
    @Transactional
    public BackupCommonResponse removeBackupStrategy(ObBackupObject backupObject) {
        BackupStrategyEntity strategy = strategy(backupObject);
        // The strategy row goes first, then its storage row; no other strategy refers to that row,
        // since create makes one row per object.
        strategyRepository.delete(strategy);
        storageConfigRepository.deleteById(strategy.getStorageConfigId());
        // stopLogBackup is called only for a physical backup, and only when getBackupStrategy then
        // finds neither the object's own strategy nor its cluster's; while a cluster-level
        // strategy remains, it is not called.
        if (strategy.getBackupMode() == BackupMode.PHYSICAL_BACKUP && getBackupStrategy(backupObject) == null) {
            proxyBackupService.stopLogBackup(backupObject);
        }
        return strategies(List.of(new BackupObjectOpsResult(true, List.of(strategy.getId()))));
    }

    @Override
    public BackupCommonResponse startBackupStrategySchedule(ObBackupObject backupObject) {
        return schedule(backupObject, BackupScheduleStatus.RUNNING);
    }

    @Override
    public BackupCommonResponse stopBackupStrategySchedule(ObBackupObject backupObject) {
        return schedule(backupObject, BackupScheduleStatus.STOPPED);
    }

    @Override
    public List<OcpBackupStrategy> listAllBackupStrategy() {
        // Returns every stored strategy, with each storage config passed through
        // accessKeyDesensitize before it is returned.
        return strategyRepository.findAll().stream().map(strategy -> {
            OcpBackupStrategy result = toStrategy(strategy);
            paramSecurityUtils.accessKeyDesensitize(result.getObBackupStorageConfig());
            return result;
        }).toList();
    }

    @Override
    public OcpBackupStrategy getBackupStrategy(ObBackupObject backupObject) {
        // Falls back to the cluster-level strategy, stored with a null tenant id, when the tenant
        // has none; e.g. tenant 5 of cluster 2 without its own strategy gets cluster 2's.
        return strategyRepository.findByClusterIdAndTenantId(backupObject.getClusterId(), backupObject.getTenantId())
                .or(() -> strategyRepository.findByClusterIdAndTenantId(backupObject.getClusterId(), null))
                .map(this::toStrategy).orElse(null);
    }

    @Override
    public BackupAlarmStatics listAlarms(QueryAlarmParam param) {
        // Active alarms only.
        return alarms(param, true);
    }

    @Override
    public BackupAlarmStatics listAlarmHistory(QueryAlarmParam param) {
        // Active and inactive alarms alike.
        return alarms(param, false);
    }

    @Override
    public List<BackupAdvancedConfigResp> getObBackupAdvancedConfigs(QueryBackupAdvancedConfigsParam param) {
        return storageConfigService.getAdvancedConfigs(param.getStorageType(), param.getClusterId());
    }

    @Override
    public List<BackupAdvancedConfigResp> getOfflineRestoreAdvancedConfigs(BackupStorageType storageType) {
        // Offline restore has no cluster, so null is passed.
        return storageConfigService.getAdvancedConfigs(storageType, null);
    }

    /** The failed backup audit events the user may read; Inactive once the operation later succeeded. */
    private BackupAlarmStatics alarms(QueryAlarmParam param, boolean activeOnly) {
        // Loads all backup and restore audit events, newest first, with id breaking ties of equal
        // start time; the scan below for later successes relies on this order.
        List<AuditEventHistoryEntity> events = auditRepository.findAll((root, query, cb) -> cb.equal(
                root.get("eventType"), EventType.BACKUP_RESTORE), Sort.by(Sort.Direction.DESC, "startTime", "id"));
        List<BackupAlarm> alarms = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            AuditEventHistoryEntity event = events.get(i);
            // String.valueOf turns a null resource type into "null", which has no permit, so such
            // events skip the access check.
            String permit = READ_PERMITS.get(String.valueOf(event.getResourceType()));
            // An event becomes an alarm only if it failed, lies in the optional time range, has
            // the requested alarm type and is on a resource the user may read. Both ends of the
            // range are inclusive.
            if (event.getStatus() != EventStatus.FAILED
                    || param.getStartTime() != null && event.getStartTime().isBefore(param.getStartTime())
                    || param.getEndTime() != null && event.getStartTime().isAfter(param.getEndTime())
                    || param.getAlarmType() != null && !param.getAlarmType().equals(event.getEventName())
                    || permit != null && !authorizationHelper.isResourceAccessible(event.getResourceId(), permit)) {
                continue;
            }
            // Events before index i are newer, so a failure is Inactive once a success with the
            // same event name and resource follows it. E.g. a failed and then a successful backup
            // of resource 7 make the failure Inactive. These successes are searched in the full
            // list, whatever the query's filters.
            OcpAlarmStatus status = events.subList(0, i).stream().anyMatch(later -> later.getStatus()
                    == EventStatus.SUCCESS && Objects.equals(later.getEventName(), event.getEventName())
                    && Objects.equals(later.getResourceId(), event.getResourceId()))
                            ? OcpAlarmStatus.INACTIVE : OcpAlarmStatus.ACTIVE;
            // listAlarms drops inactive alarms; a status in the param narrows either list further.
            if ((!activeOnly || status == OcpAlarmStatus.ACTIVE)
                    && (param.getStatus() == null || param.getStatus() == status)) {
                BackupAlarm alarm = copy(event, new BackupAlarm());
                // The alarm type is the event name, the same value alarmType is filtered on above.
                alarm.setAlarmType(event.getEventName());
                alarm.setStatus(status);
                alarm.setMessage(event.getFailedReason());
                alarm.setActiveAt(event.getStartTime());
                alarms.add(alarm);
            }
        }
        BackupAlarmStatics statics = new BackupAlarmStatics();
        // The counts cover all matching alarms before paging.
        statics.setTotalCount(alarms.size());
        statics.setActiveCount(alarms.stream().filter(a -> a.getStatus() == OcpAlarmStatus.ACTIVE).count());
        // Paging happens in memory on the filtered list; e.g. offset 20 and size 10 return alarms
        // 21 to 30, or fewer near the end.
        statics.setAlarms(param.getPageable() == null || param.getPageable().isUnpaged() ? alarms : alarms.stream()
                .skip(param.getPageable().getOffset()).limit(param.getPageable().getPageSize()).toList());
        return statics;
    }

    private BackupStrategyEntity strategy(ObBackupObject object) {
        // Gives NotFound when the object has no strategy of its own.
        return strategyRepository.findByClusterIdAndTenantId(object.getClusterId(), object.getTenantId())
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "backup strategy of " + object));
    }

    private BackupCommonResponse schedule(ObBackupObject object, BackupScheduleStatus status) {
        BackupStrategyEntity strategy = strategy(object);
        // Only the stored status changes; nothing is sent to the proxy service.
        strategy.setStatus(status);
        strategyRepository.save(strategy);
        return strategies(List.of(new BackupObjectOpsResult(true, List.of(strategy.getId()))));
    }

    /** Saves the strategy with the param's crons and applies its storage, if given. */
    private BackupObjectOpsResult apply(ObBackupObject object, BackupStrategyEntity strategy,
            ObBackupStrategyParam param, ObBackupServiceStorageConfig storage) {
        // Both crons are checked with Spring's CronExpression before anything is saved, so one bad
        // cron leaves the strategy unchanged; null means not given.
        for (String cron : new String[] {param.getFullBackupCron(), param.getIncrementalBackupCron()}) {
            ExceptionUtils.require(cron == null || CronExpression.isValidExpression(cron),
                    ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "backupCron");
        }
        // A null cron keeps the stored one, which on create is still null.
        strategy.setFullBackupCron(ObjectUtils.defaultIfNull(param.getFullBackupCron(), strategy.getFullBackupCron()));
        strategy.setIncrementalBackupCron(ObjectUtils.defaultIfNull(param.getIncrementalBackupCron(),
                strategy.getIncrementalBackupCron()));
        strategyRepository.save(strategy);
        // The storage is applied only when the caller passed one and the backup is physical. It is
        // reread from the metadb, so the proxy gets the stored id and decrypted secrets.
        if (storage != null && strategy.getBackupMode() == BackupMode.PHYSICAL_BACKUP) {
            proxyBackupService.applyStrategy(object, getStorageConfig(strategy.getStorageConfigId()));
        }
        return new BackupObjectOpsResult(true, List.of(strategy.getId()));
    }

    private static BackupCommonResponse strategies(List<BackupObjectOpsResult> results) {
        return BackupCommonResponse.builder().obBackupTaskType(ObBackupTaskType.BACKUP_STRATEGY)
                .backupObjectOpsResultList(results).build();
    }

    private BackupStorageConfigEntity save(BackupStorageConfigEntity config, ObBackupServiceStorageConfig storage) {
        config.setStorageType(storage.getObBackupStorageBaseInfo().getStorageType());
        config.setLogStorageMode(storage.getLogStorageMode());
        // Storages are saved as a JSON list of exactly two entries, data storage then log storage,
        // each with its secret encrypted. A missing log storage is kept as null, so the positions
        // stay fixed for toConfig.
        config.setStorages(JsonUtils.toJsonString(Stream.of(storage.getObBackupStorageBaseInfo(),
                storage.getLogBackupStorageBaseInfo()).map(this::encrypted).toList()));
        return storageConfigRepository.save(config);
    }

    private OcpBackupStrategy toStrategy(BackupStrategyEntity entity) {
        // Copies the strategy fields, then loads the storage config by id with secrets decrypted;
        // gives NotFound if the row is gone.
        OcpBackupStrategy strategy = copy(entity, new OcpBackupStrategy());
        strategy.setObBackupStorageConfig(getStorageConfig(entity.getStorageConfigId()));
        return strategy;
    }

    private ObBackupStorageBaseInfo encrypted(ObBackupStorageBaseInfo storage) {
        if (storage == null) {
            return null;
        }
        // Works on a copy, so the caller's object keeps its plain secret.
        ObBackupStorageBaseInfo copy = copy(storage, new ObBackupStorageBaseInfo());
        // A null secret stays null and is not encrypted.
        copy.setAccessKeySecret(storage.getAccessKeySecret() == null ? null
                : credentialService.encrypt(storage.getAccessKeySecret()));
        return copy;
    }

    private ObBackupServiceStorageConfig toConfig(BackupStorageConfigEntity entity) {
        // Reads the two-entry list that save writes: entry 0 is the data storage, entry 1 the log
        // storage, which may be null.
        List<ObBackupStorageBaseInfo> storages = JsonUtils.readValueList(JsonUtils.parseJsonString(
                entity.getStorages()), ObBackupStorageBaseInfo.class);
        // Null entries and null secrets are skipped; every other secret is decrypted in place
        // before the config is built.
        storages.stream().filter(s -> s != null && s.getAccessKeySecret() != null)
                .forEach(s -> s.setAccessKeySecret(credentialService.decrypt(s.getAccessKeySecret())));
        return ObBackupServiceStorageConfig.builder().storageId(entity.getId()).obBackupStorageBaseInfo(storages.get(0))
                .logStorageMode(entity.getLogStorageMode()).logBackupStorageBaseInfo(storages.get(1)).build();
    }
}
