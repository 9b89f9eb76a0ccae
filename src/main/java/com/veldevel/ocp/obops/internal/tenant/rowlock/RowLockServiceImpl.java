package com.veldevel.ocp.obops.internal.tenant.rowlock;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.tenant.model.rowlock.RowLock;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Reads the locks of a tenant's open transactions in the tenant, as its root, each with its session's statement. */
@Service
@RequiredArgsConstructor
public class RowLockServiceImpl {

    private final ObTenantRepository tenantRepository;

    private final SystemRootObOperatorFactory operatorFactory;

    public List<RowLock> listRowlocksByTenant(Long clusterId, Long tenantId) {
        return listRowlocks(operatorFactory.createTenantObOperator(tenantRepository.nullSafeGet(clusterId, tenantId)));
    }

    /** The locks held and awaited (GV$OB_LOCKS) with what their sessions run (GV$OB_PROCESSLIST). */
    public List<RowLock> listRowlocks(ObOperator tenant) {
        // The LEFT JOIN keeps a lock whose session is missing from the process list, with a null
        // SQL_TEXT. The ordering keeps each session's locks together.
        return tenant.query("SELECT l.SESSION_ID, l.TRANS_ID, l.TYPE, l.ID1, l.LMODE LOCK_MODE, l.REQUEST "
                + "REQUEST_MODE, l.BLOCK, p.INFO SQL_TEXT FROM GV$OB_LOCKS l LEFT JOIN GV$OB_PROCESSLIST p ON "
                + "p.ID = l.SESSION_ID ORDER BY l.SESSION_ID, l.TYPE, l.ID1", RowLock.class);
    }
}
