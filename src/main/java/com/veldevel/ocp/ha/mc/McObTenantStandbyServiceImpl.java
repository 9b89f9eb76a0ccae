package com.veldevel.ocp.ha.mc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantStandbyService;
import com.veldevel.ocp.obops.tenant.model.CheckPrimaryTenantResult;
import com.veldevel.ocp.obops.tenant.param.CheckPrimaryTenantInfoParam;
import com.veldevel.ocp.obops.tenant.param.StartLogTransportParam;
import com.veldevel.ocp.obops.tenant.param.SuspendLogTransportParam;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Multi-cluster mode for standby tenants: the info of a peer's primary and the log transport of a peer's standby
 * come from the peer's TenantStandbyService (replication tasks). Others run here; those with a tenant on each
 * platform are refused: the service needs both in one metadb.
 */
@Service
@RequiredArgsConstructor
public class McObTenantStandbyServiceImpl implements McObTenantStandbyService {

    private static final String SERVICE = "tenantStandbyServiceImpl.";

    private final TenantStandbyService tenantStandbyService;
    private final OcpClusterProperty ocpClusterProperty;
    private final ReplicationTaskClient replicationTaskClient;
    private final ObjectMapper objectMapper;

    @Override
    public TenantStandbyService local(Long... ocpClusterIds) {
        for (Long id : ocpClusterIds) {
            ExceptionUtils.illegalArgs(peer(id) == null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    "a primary and a standby tenant on two platforms");
        }
        return tenantStandbyService;
    }

    /** The platform id when it is a peer's, else null. */
    private Long peer(Long ocpClusterId) {
        return ocpClusterId == null || ocpClusterId.equals(ocpClusterProperty.getId()) ? null : ocpClusterId;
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
        return objectMapper.convertValue(replicationTaskClient.call(peerId, SERVICE + "checkPrimaryTenantInfo",
                primaryClusterId, new CheckPrimaryTenantInfoParam(param.getPrimaryTenantId(), null)),
                CheckPrimaryTenantResult.class);
    }

    @Override
    public void suspendLogTransport(SuspendLogTransportParam param) {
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
}
