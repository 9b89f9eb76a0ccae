/*
 * Routes each standby-tenant operation by a platform id in its parameters. When that id is null or
 * this platform's own, the call goes straight to the local TenantStandbyServiceImpl. Otherwise the
 * steps on the peer run as replication calls through ReplicationTaskClient, and their JSON answers
 * are converted with the ObjectMapper. Operations that span both platforms (create, switchover,
 * modify restore source) first pass a pre-check and then submit a task with this class as its
 * subtask. run() later performs the local and peer steps in order, telling them apart by the
 * parameter type.
 */
package com.veldevel.ocp.ha.mc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.backup.model.dto.request.RestoreOfflineTenantRequiredParam;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantStandbyService;
import com.veldevel.ocp.obops.tenant.TenantStandbyServiceImpl;
import com.veldevel.ocp.obops.tenant.model.CheckPrimaryTenantResult;
import com.veldevel.ocp.obops.tenant.model.ModifyTenantLogSourcePreCheckResult;
import com.veldevel.ocp.obops.tenant.model.SwitchoverPreCheckResult;
import com.veldevel.ocp.obops.tenant.model.TenantInfo;
import com.veldevel.ocp.obops.tenant.param.CheckPrimaryTenantInfoParam;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.param.ModifyTenantLogRestoreSourceParam;
import com.veldevel.ocp.obops.tenant.param.StartLogTransportParam;
import com.veldevel.ocp.obops.tenant.param.SuspendLogTransportParam;
import com.veldevel.ocp.obops.tenant.param.SwitchoverObTenantParam;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageConfigResult;
import com.veldevel.ocp.obops.tenant.param.TestBackupStorageParam;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Multi-cluster mode for standby tenants: a peer's steps run there by replication tasks, ours here. */
@Service
@RequiredArgsConstructor
public class McObTenantStandbyServiceImpl implements McObTenantStandbyService, Subtask {

    /**
     * Prefix of every remote operation. The peer's scheduler takes the part before the dot as a
     * bean name and the rest as the method, so these calls reach the bean of that name on the
     * peer.
     */
    private static final String SERVICE = "tenantStandbyServiceImpl.";

    private final TenantStandbyServiceImpl tenantStandbyService;
    private final OcpClusterProperty ocpClusterProperty;
    private final ReplicationTaskClient replicationTaskClient;
    private final ObjectMapper objectMapper;

    @Override
    public TenantStandbyService local() {
        return tenantStandbyService;
    }

    /** The platform id when it is a peer's, else null. */
    private Long peer(Long ocpClusterId) {
        // Example: with this platform's id 1, an id of null or 1 gives null (run locally) and an
        // id of 2 gives 2 (run on peer 2).
        return ocpClusterId == null || ocpClusterId.equals(ocpClusterProperty.getId()) ? null : ocpClusterId;
    }

    private <T> T call(Long peerId, Class<T> type, String method, Object... args) {
        // Sends the operation to the peer and converts its JSON result to the requested type. The
        // peer's error, or a timeout, surfaces as the client's exception.
        return objectMapper.convertValue(replicationTaskClient.call(peerId, SERVICE + method, args), type);
    }

    @Override
    public TaskInstance createStandbyTenant(Long clusterId, CreateStandbyTenantParam param) {
        // The primary's platform decides the route. For a peer primary, the check on that peer
        // must pass before the task is submitted, and run() does the restore and the following
        // later.
        if (peer(param.getPrimaryOcpClusterId()) == null) {
            return tenantStandbyService.createStandbyTenant(clusterId, param);
        }
        ExceptionUtils.illegalArgs(checkPrimaryTenantInfo(clusterId, new CheckPrimaryTenantInfoParam(param
                .getPrimaryTenantId(), param.getPrimaryOcpClusterId())).isPassed(), "no primary");
        return tenantStandbyService.submit("Create standby tenant", clusterId, "", param,
                McObTenantStandbyServiceImpl.class);
    }

    @Override
    public CheckPrimaryTenantResult checkPrimaryTenantInfo(Long clusterId, CheckPrimaryTenantInfoParam param) {
        Long peerId = peer(param.getPrimaryOcpClusterId());
        if (peerId == null) {
            return tenantStandbyService.checkPrimaryTenantInfo(clusterId, param);
        }
        // the peer checks its tenant as if for a standby on the tenant's own cluster
        Long primaryClusterId = replicationTaskClient.metadb(peerId).queryForObject("SELECT ob_cluster_id FROM "
                + "ob_tenant WHERE id = ?", Long.class, param.getPrimaryTenantId());
        // The peer receives its own cluster id from that query, plus the tenant id with a null
        // platform id. Its answer is converted back to the result type.
        return objectMapper.convertValue(replicationTaskClient.call(peerId, SERVICE + "checkPrimaryTenantInfo",
                primaryClusterId, new CheckPrimaryTenantInfoParam(param.getPrimaryTenantId(), null)),
                CheckPrimaryTenantResult.class);
    }

    @Override
    public TestBackupStorageConfigResult testBackupStorageConfig(Long clusterId, TestBackupStorageParam param) {
        Long peerId = peer(param.getPrimaryOcpClusterId());
        // clusterId goes to the peer unchanged along with the param.
        return peerId == null ? tenantStandbyService.testBackupStorageConfig(clusterId, param)
                : call(peerId, TestBackupStorageConfigResult.class, "testBackupStorageConfig", clusterId, param);
    }

    @Override
    public void suspendLogTransport(SuspendLogTransportParam param) {
        // peer() only chooses the route. The raw platform id is what the client uses to find the
        // peer, and only the tenant id is sent.
        if (peer(param.getOcpClusterId()) == null) {
            tenantStandbyService.suspendLogTransport(param.getTenantId());
        } else {
            replicationTaskClient.call(param.getOcpClusterId(), SERVICE + "suspendLogTransport", param.getTenantId());
        }
    }

    @Override
    public void startLogTransport(StartLogTransportParam param) {
        if (peer(param.getOcpClusterId()) == null) {
            tenantStandbyService.startLogTransport(param.getTenantId());
        } else {
            replicationTaskClient.call(param.getOcpClusterId(), SERVICE + "startLogTransport", param.getTenantId());
        }
    }

    @Override
    public SwitchoverPreCheckResult switchoverObTenantPreCheck(Long tenantId, SwitchoverObTenantParam param) {
        Long peerId = peer(param.getStandbyOcpClusterId());
        // The route follows the standby's platform. For a peer standby, its TenantInfo is fetched
        // from there and the check itself runs here against that info.
        return peerId == null ? tenantStandbyService.switchoverObTenantPreCheck(tenantId, param)
                : tenantStandbyService.switchoverPreCheck(tenantId, call(peerId, TenantInfo.class, "tenantInfo",
                        param.getStandbyTenantId()));
    }

    @Override
    public TaskInstance switchoverObTenant(Long tenantId, SwitchoverObTenantParam param) {
        if (peer(param.getStandbyOcpClusterId()) == null) {
            return tenantStandbyService.switchoverObTenant(tenantId, param);
        }
        tenantStandbyService.passed(switchoverObTenantPreCheck(tenantId, param));
        return tenantStandbyService.submit("Switchover", tenantId, "", param,
                McObTenantStandbyServiceImpl.class);
    }

    @Override
    public ModifyTenantLogSourcePreCheckResult modifyRestoreSourcePreCheck(Long tenantId,
            ModifyTenantLogRestoreSourceParam param) {
        Long peerId = peer(param.getPrimaryOcpClusterId());
        return peerId == null ? tenantStandbyService.modifyRestoreSourcePreCheck(tenantId, param)
                : tenantStandbyService.restoreSourcePreCheck(tenantId, call(peerId, TenantInfo.class, "tenantInfo",
                        param.getPrimaryTenantId()));
    }

    @Override
    public TaskInstance modifyRestoreSource(Long tenantId, ModifyTenantLogRestoreSourceParam param) {
        if (peer(param.getPrimaryOcpClusterId()) == null) {
            return tenantStandbyService.modifyRestoreSource(tenantId, param);
        }
        tenantStandbyService.passed(modifyRestoreSourcePreCheck(tenantId, param));
        return tenantStandbyService.submit("Modify restore source", tenantId, "", param,
                McObTenantStandbyServiceImpl.class);
    }

    @Override
    public void run(TaskContext context) {
        // The param stored by submit decides the branch. A param of any other type runs no step,
        // and only the completion is logged.
        Object param = tenantStandbyService.param(context);
        Long id = context.getLong("id");
        if (param instanceof CreateStandbyTenantParam p) {
            // The backup storages come from the primary's platform, and then the restore runs
            // here. Its result replaces id, so the follow and the log refer to the restored
            // standby tenant.
            id = tenantStandbyService.restore(id, p.getTenantName(), call(p.getPrimaryOcpClusterId(),
                    RestoreOfflineTenantRequiredParam.class, "backupStorages", p.getPrimaryTenantId(),
                    p.getBackupConfig()));
            follow(id, p.getPrimaryOcpClusterId(), p.getPrimaryTenantId(), p.getStandbyROPassword());
        } else if (param instanceof ModifyTenantLogRestoreSourceParam p) {
            follow(id, p.getPrimaryOcpClusterId(), p.getPrimaryTenantId(), p.getStandbyROPassword());
        } else if (param instanceof SwitchoverObTenantParam p) {
            // Order: this tenant is switched first (false), then the peer's standby (true). Only
            // after both does this tenant follow the peer's tenant, with no password.
            tenantStandbyService.switchover(id, false);
            call(p.getStandbyOcpClusterId(), Object.class, "switchover", p.getStandbyTenantId(), true);
            follow(id, p.getStandbyOcpClusterId(), p.getStandbyTenantId(), null);
        }
        context.log("{} of tenant {} done", context.get("type"), id);
    }

    private void follow(Long standbyTenantId, Long peerId, Long primaryTenantId, String password) {
        // The peer returns a standby source string for its tenant, given the password, and the
        // local standby tenant is set to follow that source.
        tenantStandbyService.follow(standbyTenantId, call(peerId, String.class, "standbySource", primaryTenantId,
                password));
    }
}
