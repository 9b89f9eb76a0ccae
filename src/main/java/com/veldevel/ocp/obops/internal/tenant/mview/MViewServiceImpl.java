/*
 * Reads a tenant's materialized views from DBA_MVIEWS and their refresh runs from DBA_MVREF_STATS,
 * both queried inside the tenant through its root operator. Refresh runs are flagged against the
 * session's query timeout and filtered in memory.
 */
package com.veldevel.ocp.obops.internal.tenant.mview;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.mview.model.ObMView;
import com.veldevel.ocp.obsdk.operator.mview.model.ObMViewRefreshRecord;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Reads a tenant's materialized views and their refresh history in the tenant, as its root. */
@Service
@RequiredArgsConstructor
public class MViewServiceImpl {

    private final ObTenantRepository tenantRepository;

    private final SystemRootObOperatorFactory operatorFactory;

    public List<ObMView> listMViewsByTenant(Long tenantId) {
        // Every view of the tenant, ordered by owner and then name.
        return operatorFactory.createTenantObOperator(tenantRepository.nullSafeGet(tenantId)).query("SELECT OWNER, "
                + "MVIEW_NAME, QUERY, REFRESH_METHOD, REFRESH_MODE, LAST_REFRESH_TYPE, LAST_REFRESH_DATE, "
                + "LAST_REFRESH_END_TIME FROM DBA_MVIEWS ORDER BY OWNER, MVIEW_NAME", ObMView.class);
    }

    /** The refreshes started in the range (either end open), newest first. */
    public List<ObMViewRefreshRecord> listMViewRefreshRecords(Long tenantId, OffsetDateTime startTime,
            OffsetDateTime endTime, boolean onlyTimeout) {
        ObOperator tenant = operatorFactory.createTenantObOperator(tenantRepository.nullSafeGet(tenantId));
        // @@ob_query_timeout is in microseconds, so dividing by 1e6 gives seconds; 10000000 gives
        // 10.0. It is this session's timeout, and elapsed time is compared against it as is.
        double timeout = tenant.query("SELECT @@ob_query_timeout", Long.class).get(0) / 1e6;
        List<ObMViewRefreshRecord> records = tenant.query("SELECT MV_OWNER, MV_NAME, REFRESH_ID, REFRESH_METHOD, "
                + "START_TIME, END_TIME, ELAPSED_TIME, INITIAL_NUM_ROWS, FINAL_NUM_ROWS FROM DBA_MVREF_STATS ORDER BY "
                + "START_TIME DESC, REFRESH_ID DESC", ObMViewRefreshRecord.class);
        // A refresh counts as timed out when it took at least the timeout.
        records.forEach(r -> r.setTimeout(r.getElapsedTime() >= timeout));
        // Every row is fetched and then filtered here. Both ends are inclusive, so a refresh
        // starting exactly at endTime is kept.
        return records.stream().filter(r -> (startTime == null || !r.getStartTime().isBefore(startTime))
                && (endTime == null || !r.getStartTime().isAfter(endTime)) && (!onlyTimeout || r.isTimeout())).toList();
    }
}
