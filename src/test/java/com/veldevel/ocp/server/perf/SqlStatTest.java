/*
 * Runs a known set of statements once on tenant t1 of a new database cluster and collects their
 * audit statistics. The SQL statistics endpoints are then checked against counts that follow from
 * that set: three runs of SELECT, three inserts that differ only in literals, one SLEEP, one
 * parallel COUNT and one failed query on a missing table. The PER_CLASS lifecycle lets the
 * @BeforeAll method be non-static and fill the instance fields c, t, clusterId and tenantId that
 * every test reads. Some tests also insert rows or snapshots directly, or call the scheduled jobs,
 * and then check what they produce.
 */
package com.veldevel.ocp.server.perf;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.alarm.metadb.repo.AlarmEventRepository;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.perf.awr.entity.AwrSnapshotEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.AwrSnapshotRepository;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.internal.SqlAuditStatRollupMonitorService;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlAuditStatRepository;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlTextRepository;
import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.ocp.server.common.scheduled.PerfSchedules;
import com.veldevel.ocp.server.common.scheduled.SqlCureSchedules;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SQL run on a tenant of the stand-in, collected, and read through the SQL statistics endpoints. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SqlStatTest extends ClusterTestBase {

    /**
     * Run once after each insert, so it is expected with 3 executions; sqlId finds it by the text
     * "where id = 1".
     */
    private static final String SELECT = "SELECT v FROM o WHERE id = 1";

    /**
     * collect(clusterId) reads the cluster's audit into the statistics store; the setup calls it
     * once and the rollup check calls it again.
     */
    @Autowired
    private SqlAuditStatRollupMonitorService collector;
    @Autowired
    private SqlAuditStatRepository stats;
    @Autowired
    private AwrSnapshotRepository snapshots;
    @Autowired
    private PerfSchedules perfSchedules;
    /**
     * The schedules are called directly, so the alarms and parsed texts exist by the time they are
     * checked.
     */
    @Autowired
    private SqlCureSchedules sqlCureSchedules;
    @Autowired
    private AlarmEventRepository alarms;
    @Autowired
    private SqlTextRepository texts;

    private long clusterId;
    private long tenantId;
    private String c;
    private String t;
    /**
     * With one instance per class, this is set once and every test queries from the same point,
     * one hour before setup.
     */
    private final OffsetDateTime start = OffsetDateTime.now().minusHours(1);

    @BeforeAll
    void runStatements() throws Exception {
        // The current time in the name keeps cluster names unique between runs.
        clusterId = cluster("perf" + System.currentTimeMillis(), 62);
        // orElseThrow makes the setup fail at once if the cluster has no tenant t1.
        tenantId = tenants.findByObClusterId(clusterId).stream().filter(x -> x.getName().equals("t1"))
                .findFirst().orElseThrow().getId();
        ObOperator t1 = operators.createTenantObOperator(tenantId);
        t1.execute("CREATE TABLE o(id INT PRIMARY KEY, v INT)");
        // Inserts (1,10), (2,20) and (3,30) and runs SELECT after each insert, giving three SELECT
        // runs and three insert texts.
        for (int i = 1; i <= 3; i++) {
            t1.execute("INSERT INTO o VALUES (" + i + ", " + i * 10 + ")");
            t1.queryForList(SELECT);
        }
        // The only statement meant to be slow; the slow SQL checks expect this text, and its trace
        // expects elapsedTime above 200000.
        t1.queryForList("SELECT SLEEP(0.3)");
        t1.queryForList("SELECT /*+ parallel(2) */ COUNT(*) FROM o");
        // The query on a missing table throws; catching it keeps the setup going and leaves a
        // failed sample, so failCount is 1.
        try {
            t1.queryForList("SELECT * FROM missing");
        } catch (RuntimeException expected) {
            // kept as a failed sample
        }
        t1.execute("DELETE FROM o");
        // Collects once, after every statement has run, so all of them fall into the same
        // collection.
        collector.collect(clusterId);
        c = "/api/v2/ob/clusters/" + clusterId;
        t = c + "/tenants/" + tenantId;
    }

    /**
     * The end time is worked out on each call and is one minute ahead, so rows written during the
     * tests still fall in range.
     */
    private MockHttpServletRequestBuilder range(String path) {
        return get(path).param("startTime", start.toString()).param("endTime", OffsetDateTime.now().plusMinutes(1)
                .toString());
    }

    /**
     * Returns the sqlId of the first top-SQL entry whose text matches "where id = 1", which is the
     * SELECT.
     */
    private String sqlId() throws Exception {
        return JsonPath.read(text(call(range(t + "/topSql").param("sqlText", "where id = 1"))),
                "$.data.contents[0].sqlId");
    }

    @Test
    void topAndSlowSql() throws Exception {
        call(range(t + "/topSql").param("sqlText", SELECT)).andExpect(data("contents[0].executions", 3))
                .andExpect(data("contents[0].sqlText", SELECT));
        // Inserts with different literals are separate entries; mergeDynamicSql folds the three
        // into one, with sqlIdCount 3.
        call(range(t + "/topSql").param("sqlText", "insert into o")).andExpect(data("contents", hasSize(3)));
        call(range(t + "/topSql").param("sqlText", "insert into o").param("mergeDynamicSql", "true"))
                .andExpect(data("contents[0].sqlIdCount", 3)).andExpect(data("contents", hasSize(1)));
        call(range(t + "/topSql").param("filterExpression", "executions >= 3 and sqlText like 'from o where'"))
                .andExpect(data("contents", hasSize(1)));
        call(range(t + "/topSql").param("searchAttr", "failCount").param("searchOp", ">").param("searchVal", "0"))
                .andExpect(data("contents[0].sqlText", "SELECT * FROM missing"));
        // With a blank operator, requestingSqlText NONE and limit 2, two rows come back without
        // sqlText.
        call(range(t + "/topSql").param("searchAttr", "failCount").param("searchOp", " ").param("searchVal", "0")
                .param("requestingSqlText", "NONE").param("limit", "2")).andExpect(data("contents", hasSize(2)))
                .andExpect(jsonPath("$.data.contents[0].sqlText").doesNotExist());
        // A filter on an unknown attribute gets BAD_REQUEST.
        call(range(t + "/topSql").param("filterExpression", "nothing > 1")).andExpect(BAD_REQUEST);
        call(range(c + "/topSql").param("returnSystemSql", "false"))
                .andExpect(data("contents[*].inner", hasItem(false)));
        call(range(t + "/slowSql")).andExpect(data("contents[0].sqlText", "SELECT SLEEP(0.3)"));
        call(range(c + "/slowSql")).andExpect(data("contents", hasSize(1)));
        call(range(c + "/slowSql/trends")).andExpect(data("contents[0].value", 1.0));
        call(range(t + "/parallelSql")).andExpect(data("contents", hasSize(1)));
        call(range(t + "/newSql").param("sqlText", "FROM o")).andExpect(data("contents", hasSize(3)));
        // The real sqlId is labeled new and the made-up "none" is not, in request order.
        call(post(t + "/newSql/label"), "{\"startTime\":\"" + start + "\",\"endTime\":\"" + OffsetDateTime.now()
                + "\",\"sqlList\":[\"" + sqlId() + "\",\"none\"]}").andExpect(jsonPath("$[0].newSql").value(true))
                .andExpect(jsonPath("$[1].newSql").value(false));
        // The baseline window is the day before the statements ran, so it has no baseline data.
        call(range(t + "/topSql/comparison").param("baselineStartTime", start.minusDays(1).toString())
                .param("baselineEndTime", start.toString())).andExpect(jsonPath("$.data.contents[0].baseline")
                        .doesNotExist());
        call(range(t + "/topSql/server/comparison").param("servers", "1").param("baselineServers", "2")).andExpect(OK);
        call(range(t + "/sqls/digest")).andExpect(data("failCount", 1));
    }

    @Test
    void oneSqlItsTextTrendsPlansAndSamples() throws Exception {
        String sqlId = sqlId();
        String s = t + "/sqls/" + sqlId;
        call(range(s + "/text")).andExpect(data("sqlText", SELECT));
        call(range(s + "/dynamicSql")).andExpect(data("contents", hasSize(1)));
        // Turns the GET built by range into a POST, keeping its time parameters, for the text
        // lookup endpoint.
        call(range(t + "/sqls/text").with(r -> {
            r.setMethod("POST");
            return r;
        }), "{\"sqlList\":[{\"sqlId\":\"" + sqlId + "\"}]}").andExpect(data("contents", hasSize(1)));
        call(range(s + "/trends")).andExpect(data("contents[0].executions", 3));
        // The SELECT has one plan with 3 executions; its planUid is used for the plan trends and
        // explain calls.
        String uid = JsonPath.read(text(call(range(s + "/topPlan")).andExpect(jsonPath("$.data.contents[0]"
                + ".executions").value(3))), "$.data.contents[0].planUid");
        call(range(s + "/topPlanGroup")).andExpect(data("contents[0].plans", hasSize(1)));
        call(range(t + "/plans/" + uid + "/trends")).andExpect(data("contents[0].executions", 3));
        call(range(t + "/plans/" + uid + "/explain")).andExpect(data("explain", containsString("SELECT")));
        String slow = JsonPath.read(text(call(range(t + "/slowSql"))), "$.data.contents[0].sqlId");
        // Takes the traceId of the first SLOW sample of the slow SQL, to fetch its trace next.
        String traceId = JsonPath.read(text(call(range(t + "/sqls/" + slow + "/samples").param("cause", "SLOW"))),
                "$.data.contents[0].traceId");
        call(range(t + "/sqls/" + slow + "/sampleSqlRawTextList").param("cause", "SLOW"))
                .andExpect(data("contents[0]", "SELECT SLEEP(0.3)"));
        call(range(t + "/sqls/" + slow + "/trace/" + traceId).param("cause", "SLOW"))
                .andExpect(data("elapsedTime", org.hamcrest.Matchers.greaterThan(200000)));
        call(get(t + "/sqls/samples").param("sqlId", slow).param("timeInterval", "1").param("cause", "SLOW"))
                .andExpect(data("contents", hasSize(1)));
        call(get("/api/v2/ob/perf/topSql/attributes")).andExpect(data("contents[*].name", hasItem("avgElapsedTime")));
        call(get("/api/v2/ob/perf/planTrends/attributes")).andExpect(OK);
        call(get("/api/v2/ob/perf/sqlTrends/attributes")).andExpect(OK);
    }

    @Test
    void collectionSwitchDebugRoutesAndRollup() throws Exception {
        call(get(c + "/topSql/switch")).andExpect(data("enabled", true));
        awaitTask(adminSession(), id(call(post(c + "/topSql/switch").param("enable", "false")), "$.data.id"));
        // Tenant 1 now reports disabled, so the switch covers the whole cluster.
        call(get(c + "/tenants/1/topSql/switch")).andExpect(data("enabled", false));
        call(get("/api/v2/compute/hosts/getObStatConfig").param("obClusterId", "" + clusterId)
                .param("clusterName", "c")).andExpect(data("enabled", false));
        // The switch is turned back on and awaited, so the other tests still find collection
        // enabled.
        awaitTask(adminSession(), id(call(post(c + "/topSql/switch").param("enable", "true")), "$.data.id"));
        // Turning off and back on makes two events and one switched-off interval.
        call(get(c + "/topSql/status/events")).andExpect(data("contents", hasSize(2)));
        call(get(c + "/topSql/status/switchOffEvents")).andExpect(data("intervals", hasSize(1)));
        call(get(c + "/collection/status/switchOffEvents").param("parameterType", "HOST"))
                .andExpect(data("intervals", hasSize(0)));

        call(get("/api/v2/ob/perf/listSqlAuditStatRollupProgress").param("cluster", "" + clusterId))
                .andExpect(jsonPath("$.data.contents[0].lastRequestId").isNumber());
        call(post("/api/v2/ob/perf/listSqlTextMissing").param("cluster", "" + clusterId))
                .andExpect(data("contents", hasSize(0)));
        // Two snapshots bracket the statements, one at start and one a minute after now; the query
        // then reads their ids after saveAll.
        AwrSnapshotEntity s1 = new AwrSnapshotEntity();
        s1.setClusterId(clusterId);
        s1.setSnapshotTime(start);
        AwrSnapshotEntity s2 = new AwrSnapshotEntity();
        s2.setClusterId(clusterId);
        s2.setSnapshotTime(OffsetDateTime.now().plusMinutes(1));
        snapshots.saveAll(List.of(s1, s2));
        call(get(t + "/test/topSql").param("cluster", "" + clusterId).param("startSnapshotId", "" + s1.getId())
                .param("endSnapshotId", "" + s2.getId()).param("orderBy", "executions"))
                .andExpect(data("contents[0].executions", 3));

        // Two rows with period 60 and 2 executions each, at :05 and :15 of an hour three hours
        // ago, for the rollup to merge.
        SqlAuditStatEntity old = new SqlAuditStatEntity();
        old.setClusterId(clusterId);
        old.setTenantId(1L);
        old.setSqlId("old");
        old.setBeginTime(OffsetDateTime.now().minusHours(3).truncatedTo(ChronoUnit.HOURS).plusMinutes(5));
        old.setPeriod(60);
        old.setExecutions(2);
        SqlAuditStatEntity other = new SqlAuditStatEntity();
        // Copies every field, then moves only the begin time by ten minutes.
        org.springframework.beans.BeanUtils.copyProperties(old, other);
        other.setBeginTime(old.getBeginTime().plusMinutes(10));
        stats.saveAll(List.of(old, other));
        // A second collection rolls the two rows into one hourly row: period 3600, executions 2 +
        // 2 = 4, and begin time on the hour.
        collector.collect(clusterId);
        List<SqlAuditStatEntity> rolled = stats.findAll().stream().filter(r -> "old".equals(r.getSqlId())
                && clusterId == r.getClusterId()).toList();
        assertEquals(1, rolled.size());
        assertEquals(3600, rolled.get(0).getPeriod());
        assertEquals(4, rolled.get(0).getExecutions());
        assertTrue(rolled.get(0).getBeginTime().getMinute() == 0);
    }

    @Test
    void schedulesRaiseSlowHighRiskAndCuringAlarmsAndParseTexts() throws Exception {
        perfSchedules.collectSlowSqlForAlarm();
        perfSchedules.collectTransStatForAlarm();
        perfSchedules.collectHighRiskSqlAuditStat();
        perfSchedules.sqlParse();
        sqlCureSchedules.sqlCuringInspect();
        String name = clusterDaoManagerName();
        // Each alarm type must have exactly one active alarm whose target starts with this cluster
        // and tenant t1.
        for (String type : List.of("slow_sql", "high_risk_sql", "sql_curing")) {
            assertEquals(1, alarms.findByAlarmTypeAndStatusAndTargetStartingWith(type, OcpAlarmStatus.ACTIVE,
                    "cluster=" + name + ",tenant=t1,").size(), type);
        }
        // Once sqlParse has run, every stored text of the tenant has a statement type.
        assertTrue(texts.findByClusterIdAndTenantId(clusterId, tenantId).stream().allMatch(x -> x.getStatementType()
                != null));
    }

    /**
     * Reads the cluster name from the cluster detail; the alarm targets are matched by this name.
     */
    private String clusterDaoManagerName() throws Exception {
        return JsonPath.read(text(call(get(c))), "$.data.name");
    }

    @Test
    void fleetOverviewTuningAdviceAndPlanFlush() throws Exception {
        String o = "/api/v2/ob/clusters/performance/";
        String mine = "$.data.contents[?(@.clusterId==" + clusterId + ")].";
        // A leading space in clusterIds is accepted, while the non-numeric "x" in the next call
        // gets BAD_REQUEST.
        call(get(o + "statistics").param("clusterIds", " " + clusterId)).andExpect(data("contents[0].sql.executions",
                greaterThan(3))).andExpect(data("contents[0].clusterInfo.tenantCount", greaterThan(1)));
        call(get(o + "statistics").param("clusterIds", clusterId + ",x")).andExpect(BAD_REQUEST);
        // Every fleet slice must list this cluster exactly once; the filter returns a list, so
        // hasSize(1) checks that.
        for (String slice : List.of("clusters", "sql", "newSql", "transactions", "sessions", "outlines")) {
            call(get(o + slice + "/statistics")).andExpect(jsonPath(mine + "clusterId", hasSize(1)));
        }
        call(get(o + "sessions/statistics")).andExpect(jsonPath(mine + "sessionCount", hasItem(greaterThan(0))));
        // With only user SQL and only anomalies kept, the count is expected to be 2.
        call(range(o + "simple/statistics").param("clusterIds", "" + clusterId).param("onlyUserSql", "true")
                .param("onlyAnomalySql", "true")).andExpect(data("contents[0].sqlCount", 2));
        String tenants = c + "/tenants/performance/";
        call(range(tenants + "simple/statistics")).andExpect(jsonPath("$.data.contents[?(@.tenantName=='t1')]"
                + ".executions", hasItem(greaterThan(3))));
        String t1 = "$.data.contents[?(@.tenantName=='t1')].";
        call(range(tenants + "sql/statistics")).andExpect(jsonPath(t1 + "slowSqlCount", hasItem(1)))
                .andExpect(jsonPath(t1 + "highRiskSqlCount", hasItem(1)));
        call(get(tenants + "session/statistics")).andExpect(jsonPath(t1 + "deadlockCount", hasItem(0)));
        call(range(c + "/sqls/advices").param("tenantId", "" + tenantId)).andExpect(data("contents[*].type",
                hasItem("REWRITE")));
        String sqlId = sqlId();
        // Finds plan operators in the plan cache for the SELECT's sqlId; plans for it are there
        // before the flush and gone after it.
        String plans = "SELECT OPERATOR FROM GV$OB_PLAN_CACHE_PLAN_EXPLAIN WHERE PLAN_ID IN (SELECT PLAN_ID FROM "
                + "GV$OB_SQL_AUDIT WHERE SQL_ID = ?)";
        assertFalse(operators.createObOperator(clusterId).queryForList(plans, sqlId).isEmpty());
        call(post(t + "/sqls/" + sqlId + "/flushPlanCache").param("dbName", "test")).andExpect(OK);
        assertTrue(operators.createObOperator(clusterId).queryForList(plans, sqlId).isEmpty());
    }
}
