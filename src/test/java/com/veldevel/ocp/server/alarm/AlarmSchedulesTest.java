/*
 * Creates a materialized view in tenant t1 of a new cluster, clears its last refresh end time, and
 * runs the mview refresh error collection three times. The first run must raise an event, the
 * second must increase that same event's count, and the third, after a real refresh, must resolve
 * it. Events are read from the repository by alarm type, status and a target prefix naming this
 * cluster and tenant.
 */
package com.veldevel.ocp.server.alarm;

import com.veldevel.ocp.alarm.metadb.repo.AlarmEventEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmEventRepository;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.ocp.server.common.scheduled.AlarmSchedules;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** A materialized view refresh left unfinished raises one alarm event, repeated, then resolved. */
class AlarmSchedulesTest extends ClusterTestBase {

    @Autowired
    private AlarmSchedules schedules;
    @Autowired
    private AlarmEventRepository events;

    @Test
    void mviewRefreshErrorRaisedCountedAndResolved() throws Exception {
        String name = "al" + System.currentTimeMillis();
        // A time-based cluster name keeps the target prefix, and so the event lookup, specific to
        // this run.
        long id = cluster(name, 59);
        ObOperator t1 = operators.createTenantObOperator(tenant(id, "t1"));
        t1.execute("CREATE TABLE o(id INT PRIMARY KEY, v INT)");
        t1.execute("CREATE MATERIALIZED VIEW mv REFRESH COMPLETE ON DEMAND AS SELECT SUM(v) s FROM o");
        t1.execute("UPDATE DBA_MVIEWS SET LAST_REFRESH_END_TIME = NULL WHERE MVIEW_NAME = 'mv'");
        String prefix = "cluster=" + name + ",tenant=t1,";

        // With no refresh end time recorded, the first collection is expected to raise one event
        // at level 2.
        schedules.collectMviewRefreshErrorForAlarm();
        AlarmEventEntity event = active(prefix).get(0);
        assertEquals(1, event.getCount());
        assertEquals(2, event.getLevel());
        // A second run must update the same event, with the id unchanged and the count going from
        // 1 to 2, rather than add a new event.
        schedules.collectMviewRefreshErrorForAlarm();
        List<AlarmEventEntity> again = active(prefix);
        assertEquals(1, again.size());
        assertEquals(event.getId(), again.get(0).getId());
        assertEquals(2, again.get(0).getCount());

        // After a real refresh, the next collection must mark the event INACTIVE and record when
        // it was resolved.
        t1.execute("CALL DBMS_MVIEW.REFRESH('mv')");
        schedules.collectMviewRefreshErrorForAlarm();
        AlarmEventEntity resolved = events.findById(event.getId()).orElseThrow();
        assertEquals(OcpAlarmStatus.INACTIVE, resolved.getStatus());
        assertNotNull(resolved.getResolvedAt());
    }

    /**
     * The trailing comma in the prefix keeps a longer cluster name from matching: cluster=al1,
     * does not prefix cluster=al12,tenant=t1.
     */
    private List<AlarmEventEntity> active(String prefix) {
        return events.findByAlarmTypeAndStatusAndTargetStartingWith("mview_refresh_error", OcpAlarmStatus.ACTIVE,
                prefix);
    }
}
