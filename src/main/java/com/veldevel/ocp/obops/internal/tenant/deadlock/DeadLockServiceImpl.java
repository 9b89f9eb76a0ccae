/*
 * Finds deadlocks in two ways. Live: takes the TX lock rows from RowLockServiceImpl as a wait
 * graph, one edge per transaction, and walks it for cycles. History: queries
 * CDB_OB_DEADLOCK_EVENT_HISTORY on the sys tenant, with sorting and paging done in SQL. Two
 * further methods set the detector's interval parameter on the cluster.
 */
package com.veldevel.ocp.obops.internal.tenant.deadlock;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.internal.tenant.rowlock.RowLockServiceImpl;
import com.veldevel.ocp.obops.tenant.model.deadlock.DeadLock;
import com.veldevel.ocp.obops.tenant.model.rowlock.RowLock;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/** Deadlocks of a tenant: cycles in its current lock waits, and the detector's event history read as root@sys. */
@Service
@RequiredArgsConstructor
public class DeadLockServiceImpl {

    private final ObTenantRepository tenantRepository;

    private final SystemRootObOperatorFactory operatorFactory;

    private final RowLockServiceImpl rowLockService;

    /** The cycles of the waits (a TX lock awaits the transaction in its id1), a row per member, now. */
    public List<DeadLock> listDeadlocksByTenant(Long tenantId) {
        ObOperator tenant = operatorFactory.createTenantObOperator(tenantRepository.nullSafeGet(tenantId));
        // Keeps one wait per transaction. When a transaction has several TX rows, the first in
        // listRowlocks' order (session, type, id1) wins, so only that edge is followed.
        Map<Long, RowLock> waits = rowLockService.listRowlocks(tenant).stream()
                .filter(l -> "TX".equals(l.getType())).collect(Collectors.toMap(RowLock::getTransId,
                        Function.identity(), (a, b) -> a));
        List<DeadLock> deadlocks = new ArrayList<>();
        for (Long start : waits.keySet()) {
            // each cycle once, from its least transaction
            List<RowLock> cycle = new ArrayList<>();
            Long at = start;
            do {
                cycle.add(waits.get(at));
                // Follows the edge to the transaction named in id1.
                at = Long.valueOf(waits.get(at).getId1());
            } while (waits.containsKey(at) && at > start && cycle.size() <= waits.size());
            // Emits rows only when the walk ended back at start. Each member names its transaction
            // as visitor and the awaited one as object, indexed from 0 in walk order.
            for (int i = 0; at.equals(start) && i < cycle.size(); i++) {
                DeadLock member = new DeadLock();
                // The time this list is built, not when the wait began.
                member.setReportTime(OffsetDateTime.now());
                member.setCycleIdx(i);
                member.setCycleSize(cycle.size());
                member.setVisitor("trans_id:" + cycle.get(i).getTransId());
                member.setObject("trans_id:" + cycle.get(i).getId1());
                member.setSqlText(cycle.get(i).getSqlText());
                deadlocks.add(member);
            }
        }
        return deadlocks;
    }

    /** The tenant's rows of CDB_OB_DEADLOCK_EVENT_HISTORY, sorted and paged as asked. */
    public Page<DeadLock> listDeadlockHistoryByTenant(Long tenantId, Pageable pageable) {
        ObTenantEntity tenant = tenantRepository.nullSafeGet(tenantId);
        // Each sort property must be letters only before it goes into the SQL. camelCase is turned
        // into column case, so reportTime DESC becomes REPORT_TIME DESC.
        String order = pageable.getSort().stream().map(o -> {
            ExceptionUtils.illegalArgs(o.getProperty().matches("[A-Za-z]+"), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    "sort " + o.getProperty());
            return o.getProperty().replaceAll("([A-Z])", "_$1").toUpperCase() + " " + o.getDirection();
        }).collect(Collectors.joining(", "));
        // Shared by the page query and the count so both use the same filter.
        String from = " FROM CDB_OB_DEADLOCK_EVENT_HISTORY WHERE TENANT_ID = ?";
        // The history is read on the sys tenant of the tenant's cluster and filtered by the ob
        // tenant id.
        ObOperator sys = operatorFactory.createObOperator(tenant.getObClusterId());
        // Paged in SQL. For example, page 2 (zero-based) of size 20 gives LIMIT 20 OFFSET 40. With
        // no sort there is no ORDER BY, and the database decides the row order.
        List<DeadLock> rows = sys.query("SELECT EVENT_ID, SVR_IP, REPORT_TIME, CYCLE_IDX, CYCLE_SIZE, ROLE, VISITOR, "
                + "OBJECT, EXTRA_VALUE1 SQL_TEXT" + from + (order.isEmpty() ? "" : " ORDER BY " + order)
                + " LIMIT ? OFFSET ?", DeadLock.class, tenant.getObTenantId(), pageable.getPageSize(),
                pageable.getOffset());
        // The page's total comes from a separate COUNT over the same filter.
        return new PageImpl<>(rows, pageable, sys.query("SELECT COUNT(*)" + from, Long.class,
                tenant.getObTenantId()).get(0));
    }

    /** Runs the detector at its default interval. */
    public void enableDeadlockDetector(Long clusterId) {
        // Runs on the cluster's sys tenant, not on a single tenant.
        operatorFactory.createObOperator(clusterId).execute("ALTER SYSTEM SET _lcl_op_interval = '30ms'");
    }

    public void disableDeadlockDetector(Long clusterId) {
        // Sets the same parameter to 0ms, the value that enableDeadlockDetector replaces with
        // 30ms.
        operatorFactory.createObOperator(clusterId).execute("ALTER SYSTEM SET _lcl_op_interval = '0ms'");
    }
}
