/*
 * Exercises the SQL diagnosis and performance endpoints against one cluster built once for the
 * class. The PER_CLASS lifecycle lets the non-static @BeforeAll method fill instance fields that
 * every test reads. Setup gives tenant t1 a table o with a primary key and two overlapping
 * indexes, and a table n with no key. The tests lean on these tables, on statements they run
 * through the tenant operator, and on a raw JDBC session. Collectors and scheduled jobs (SQL audit
 * rollup, ASH sampling, metric collection, transaction stats, OcpSchedules) are called directly so
 * their data exists without waiting for timers.
 */
package com.veldevel.ocp.server.perf;

import com.jayway.jsonpath.JsonPath;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.property.PropertyEntity;
import com.veldevel.ocp.core.metadb.repo.property.PropertyRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.monitor.collect.MetricCollector;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.perf.ash.ObAshService;
import com.veldevel.ocp.perf.ash.monitordb.repository.AshSampleRepository;
import com.veldevel.ocp.perf.awr.entity.AwrSnapshotEntity;
import com.veldevel.ocp.perf.awr.monitordb.repository.AwrSnapshotRepository;
import com.veldevel.ocp.perf.sql.internal.SqlAuditStatRollupMonitorService;
import com.veldevel.ocp.server.cluster.ClusterTestBase;
import com.veldevel.ocp.server.common.scheduled.OcpSchedules;
import com.veldevel.ocp.server.common.scheduled.PerfSchedules;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

/** Schema advice, outlines, transactions, ASH, workload reports, risks and reports of a tenant of the stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SqlDiagnosisTest extends ClusterTestBase {

    @Autowired
    private PerfSchedules perfSchedules;
    @Autowired
    private SqlAuditStatRollupMonitorService collector;
    @Autowired
    private AwrSnapshotRepository snapshots;
    @Autowired
    private ObAshService ashService;
    @Autowired
    private AshSampleRepository ashSamples;
    @Autowired
    private OcpSchedules ocpSchedules;
    @Autowired
    private MetricCollector metricCollector;
    @Autowired
    private ObServerRepository servers;
    @Autowired
    private ObClusterRepository clusters;
    @Autowired
    private TaskInstanceRepository tasks;
    @Autowired
    private PropertyRepository properties;
    @Autowired
    private PropertyManager propertyManager;

    /**
     * Filled by tables(): c is the cluster's API base path, t the tenant's base path under it, t1
     * an operator on tenant t1, and tenantId its metadb id.
     */
    private String c;
    private String t;
    private long tenantId;
    private ObOperator t1;
    private long clusterId;

    @BeforeAll
    void tables() throws Exception {
        clusterId = cluster("diag" + System.currentTimeMillis(), 63);
        // The tenant is chosen by the name t1 rather than by its position in the list.
        tenantId = tenants.findByObClusterId(clusterId).stream().filter(x -> x.getName().equals("t1")).findFirst()
                .orElseThrow().getId();
        t1 = operators.createTenantObOperator(tenantId);
        t1.execute("CREATE TABLE o(id INT PRIMARY KEY, v INT, w INT)");
        // i1 on (v) is a prefix of i2 on (v, w), which is why the redundant-index check expects
        // i1.
        t1.execute("CREATE INDEX i1 ON o(v)");
        t1.execute("CREATE INDEX i2 ON o(v, w)");
        // n has no primary key, so the schema advice lists it as NO_PRIMARY_KEY under the
        // upper-case name N.
        t1.execute("CREATE TABLE n(v INT)");
        t1.execute("INSERT INTO o VALUES (1, 1, 1), (2, 2, 2)");
        c = "/api/v2/ob/clusters/" + clusterId;
        t = c + "/tenants/" + tenantId;
    }

    @Test
    void schemaAdviceAndTables() throws Exception {
        // The tenant id goes in as a string, since param takes text.
        call(get(c + "/indexes/redundant").param("tenantId", "" + tenantId))
                .andExpect(data("contents[*].indexName", hasItem("i1")));
        call(get(c + "/schema/advices")).andExpect(jsonPath("$.data.contents[?(@.type=='NO_PRIMARY_KEY')]"
                + ".tableName", hasItem("N")));
        // Three columns, and three indexes counting the primary key alongside i1 and i2. The two
        // inserted rows give rowCount 2 below.
        call(get(t + "/obTableSchema").param("databaseName", "public").param("tableName", "o"))
                .andExpect(jsonPath("$.data[0].columns", hasSize(3))).andExpect(jsonPath("$.data[0].indexes",
                        hasSize(3)));
        call(get(t + "/obTableStatistics").param("clusterName", "c").param("databaseName", "public")
                .param("tableName", "o")).andExpect(data("rowCount", 2));
        call(get(t + "/obTableSchema").param("databaseName", "public").param("tableName", "none"))
                .andExpect(NOT_FOUND);
    }

    @Test
    void outlinesCreatedUsedListedAndDropped() throws Exception {
        String sql = "SELECT w FROM o WHERE v = 1";
        // The SQL id is the upper-case hex MD5 of the statement's UTF-8 bytes. The URL relies on
        // the server keying statements the same way.
        String sqlId = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(
                sql.getBytes(StandardCharsets.UTF_8)));
        String o = t + "/sqls/" + sqlId;
        // A real hint is accepted; "no hint" is not hint syntax, so it is a bad request.
        call(post(o + "/createOutline"), "{\"hint\":\"/*+ INDEX(o i2) */\"}").andExpect(OK);
        call(post(o + "/createOutline"), "{\"hint\":\"no hint\"}").andExpect(BAD_REQUEST);
        // The statement is run after the outline exists, so the listing with attachPerfData has an
        // execution to report.
        t1.queryForList(sql);
        call(get(t + "/getOutline").param("sqlId", sqlId).param("attachPerfData", "true"))
                .andExpect(data("contents[0].hint", "/*+ INDEX(o i2) */"));
        call(post(o + "/dropOutline"), "{}").andExpect(OK);
        // A second drop finds no outline.
        call(post(o + "/dropOutline"), "{}").andExpect(NOT_FOUND);
        // The history holds the create and the drop, two entries.
        call(get(c + "/outlines/history").param("startTime", OffsetDateTime.now().minusHours(1).toString())
                .param("endTime", OffsetDateTime.now().plusMinutes(1).toString()))
                .andExpect(data("contents[*].operation", hasItem("DROP"))).andExpect(data("contents", hasSize(2)));
    }

    @Test
    void openTransactionListedInspectedAndClosed() throws Exception {
        // A separate JDBC session as root@t1 with autocommit off keeps the insert uncommitted, so
        // an open transaction exists while the API inspects it.
        try (Connection session = DriverManager.getConnection("jdbc:mariadb://127.0.63.1:63881/", "root@t1", "")) {
            session.setAutoCommit(false);
            session.createStatement().executeUpdate("INSERT INTO n VALUES (7)");
            String list = t + "/transactions";
            // Threshold 0 lists every open transaction whatever its age. Exactly one is expected,
            // and its hash keys the calls that follow.
            String hash = JsonPath.read(text(call(get(list).param("timeMsThreshold", "0"))
                    .andExpect(data("contents", hasSize(1)))),
                    "$.data.contents[0].transHash");
            call(get(list + "/" + hash)).andExpect(data("open", true));
            // The alarm stats collector is run directly so the transaction is recorded for the
            // collect-time lookup.
            perfSchedules.collectTransStatForAlarm();
            // collectTimeUs is in microseconds, so milliseconds are multiplied by 1000.
            call(get(list + "/list").param("collectTimeUs", "" + System.currentTimeMillis() * 1000))
                    .andExpect(data("contents[0].transHash", hash));
            // After batchClose the transaction no longer lists as open, its detail reports open
            // false, and closing it again is not found.
            call(post(list + "/batchClose"), "{\"transHashes\":[\"" + hash + "\"]}").andExpect(OK);
            call(get(list).param("timeMsThreshold", "0")).andExpect(data("contents", hasSize(0)));
            call(get(list + "/" + hash).param("endTime", OffsetDateTime.now().toString()))
                    .andExpect(data("open", false));
            call(post(list + "/batchClose"), "{\"transHashes\":[\"" + hash + "\"]}").andExpect(NOT_FOUND);
            // Commit fails on the client session because its transaction was closed from the
            // server side.
            assertThrows(SQLException.class, session::commit);
        }
        // The hash built from the tenant id and 99999 names no transaction, and a window ending
        // two days ago must still answer not found.
        call(get(t + "/transactions/" + tenantId + "-99999").param("endTime", OffsetDateTime.now().minusDays(2)
                .toString())).andExpect(NOT_FOUND).andExpect(jsonPath("$.error.code", containsString("NOT_FOUND")));
    }

    @Test
    void suspiciousSqlAdvicesAnomaliesAndDiagnosis() throws Exception {
        // Three statements give the diagnosis something to find: a filtered scan of n, a 0.3 s
        // sleep for SLOW, and a query on a missing table for FAILED.
        String scan = "SELECT * FROM n WHERE v = 7";
        t1.queryForList(scan);
        t1.queryForList("SELECT SLEEP(0.3)");
        assertThrows(RuntimeException.class, () -> t1.queryForList("SELECT * FROM missing"));
        OffsetDateTime start = OffsetDateTime.now().minusHours(1);
        // The rollup is run now so the statements above are in the audit statistics before any
        // query.
        collector.collect(clusterId);
        String w = "startTime=" + start.toInstant() + "&endTime=" + OffsetDateTime.now().plusMinutes(1).toInstant();
        // Takes the id of the first property whose key matches "slow". A numeric new value is
        // stored and echoed back; "soon" is refused.
        String config = JsonPath.read(text(call(get(t + "/sqls/diagnosis/config/properties").param("keyLike", "slow"))),
                "$.data.contents[0].id").toString();
        call(post(t + "/sqls/diagnosis/config/properties/" + config).param("newValue", "200000"))
                .andExpect(data("value", "200000"));
        call(post(t + "/sqls/diagnosis/config/properties/" + config).param("newValue", "soon")).andExpect(BAD_REQUEST);
        // The first diagnosis listed, for both tenant and cluster scope, is SLOW, and FAILED
        // appears among them.
        call(get(t + "/sqls/diagnosis?" + w)).andExpect(data("contents[0].diagnoses[0]", "SLOW"))
                .andExpect(data("contents[*].diagnoses[0]", hasItem("FAILED")));
        call(get(c + "/sqls/diagnosis?" + w)).andExpect(data("contents[0].diagnoses[0]", "SLOW"));
        call(get(t + "/diagnosis/databases?" + w)).andExpect(OK);
        String scanId = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(
                scan.getBytes(StandardCharsets.UTF_8)));
        // The scan on n gets two advices, the first an index on (v). Filtering to REWRITE leaves
        // one.
        call(get(t + "/sqls/" + scanId + "/advices?" + w))
                .andExpect(data("contents[0].suggestion", "create an index on (v)"))
                .andExpect(data("contents", hasSize(2)));
        call(get(t + "/sqls/" + scanId + "/advices?" + w + "&type=REWRITE")).andExpect(data("contents", hasSize(1)));
        call(get(c + "/sqls/diagnosis/trends?" + w)).andExpect(jsonPath("$.data.contents[0].value").isNumber());
        // Root-cause analysis for a slow-SQL event on the server address surfaces the sleep
        // statement.
        call(get(c + "/analysis/rootCause?" + w).param("serverIp", "127.0.63.1").param("event", "SLOW_SQL"))
                .andExpect(data("sqls[0].sqlText", containsString("SELECT SLEEP(")));
        call(get(c + "/events/anomaly?" + w)).andExpect(data("contents[*].event", hasItem(
                "SQL_FAIL"))).andExpect(data("contents[*].event", hasItem("SLOW_SQL")));
        call(get("/api/v2/ob/clusters/events/anomaly?" + w)).andExpect(OK);
        // s1 at the window start and s2 a minute ahead bracket the collected statistics. other
        // belongs to cluster -1, so pairing it with s2 must be refused.
        AwrSnapshotEntity s1 = new AwrSnapshotEntity();
        s1.setClusterId(clusterId);
        s1.setSnapshotTime(start);
        AwrSnapshotEntity s2 = new AwrSnapshotEntity();
        s2.setClusterId(clusterId);
        s2.setSnapshotTime(OffsetDateTime.now().plusMinutes(1));
        AwrSnapshotEntity other = new AwrSnapshotEntity();
        other.setClusterId(-1L);
        other.setSnapshotTime(start);
        snapshots.saveAll(List.of(s1, s2, other));
        // slowSqlLimit 1 caps the slow-SQL list at one entry.
        call(post(t + "/perf/diagnosis").param("startSnapshotId", "" + s1.getId()).param("endSnapshotId", ""
                + s2.getId()).param("slowSqlLimit", "1")).andExpect(data("slowSql", hasSize(1)))
                .andExpect(jsonPath("$.data.topSql[0].sqlId").isString());
        call(post(t + "/perf/diagnosis").param("startSnapshotId", "" + other.getId()).param("endSnapshotId", ""
                + s2.getId())).andExpect(error("COMMON_ILLEGAL_ARGUMENT"));
    }

    @Test
    void ashReportOfASessionRunning() throws Exception {
        // The 2 s sleep runs on another thread while ASH is sampled back to back, up to 200 times,
        // until a sample for this tenant since start exists. join waits for the query before the
        // reports are built.
        OffsetDateTime start = OffsetDateTime.now().minusMinutes(1);
        CompletableFuture<?> running = CompletableFuture.runAsync(() -> t1.queryForList("SELECT SLEEP(2)"));
        for (int i = 0; i < 200 && ashSamples.findByClusterIdAndTenantIdAndSampleTimeBetween(clusterId, tenantId,
                start, OffsetDateTime.now()).isEmpty(); i++) {
            ashService.sample();
        }
        running.join();
        String a = t + "/performance/ash/reports";
        String w = "startTime=" + start.toInstant() + "&endTime=" + OffsetDateTime.now().toInstant();
        long id = id(call(post(a + "?name=r1&" + w)), "$.data.id");
        // r1 is made through the tenant path and r2 through the cluster path with a tenantId. r3's
        // window is reversed, so it is a bad request.
        call(post(c + "/performance/ash/reports?name=r2&tenantId=" + tenantId + "&" + w)).andExpect(OK);
        call(post(a + "?name=r3&startTime=" + OffsetDateTime.now().toInstant() + "&endTime=" + start.toInstant()))
                .andExpect(BAD_REQUEST);
        // Only r1 and r2 were created, so the tenant listing holds two.
        call(get(a)).andExpect(data("contents", hasSize(2)));
        call(get(c + "/performance/ash/reports/" + id)).andExpect(content().string(containsString("SELECT SLEEP(2)")));
        call(get(a + "/" + id + "/data")).andExpect(jsonPath("$.data.topSqls['SELECT SLEEP(2)']").isNumber());
        call(get(a + "/data")).andExpect(jsonPath("$.data.samples").isNumber());
        call(post(c + "/ash/report"), "{\"startTime\":\"" + start + "\",\"endTime\":\"" + OffsetDateTime.now()
                + "\"}").andExpect(jsonPath("$.data.topSqls['SELECT SLEEP(2)']").isNumber())
                .andExpect(jsonPath("$.data.topEvents").isNotEmpty()).andExpect(jsonPath("$.data.topSessions")
                        .isNotEmpty());
        // A real report id is still not found under an unknown cluster or tenant in the path.
        call(get("/api/v2/ob/clusters/999999/performance/ash/reports/" + id)).andExpect(NOT_FOUND);
        call(get(c + "/tenants/999999/performance/ash/reports/" + id)).andExpect(NOT_FOUND);
    }

    @Test
    void workloadReportBetweenTwoSnapshots() throws Exception {
        String w = c + "/performance/workload";
        // The taskId returned by the snapshot call serves as the snapshot id. The query between
        // the two snapshots gives the report something to measure.
        int s1 = (int) id(call(post(w + "/snapshots")), "$.data.taskId");
        t1.queryForList("SELECT v FROM o");
        int s2 = (int) id(call(post(w + "/snapshots")), "$.data.taskId");
        // Posting with an existing snapshot's taskId returns that snapshot rather than a new one.
        call(post(w + "/snapshots?taskId=" + s2)).andExpect(data("snapshotId", s2));
        call(get(w + "/snapshots")).andExpect(data("contents[*].snapshotId", contains(s1, s2)));
        // Filtering by s1 returns only s2.
        call(get(w + "/snapshots?snapshotId=" + s1)).andExpect(data("contents[*].snapshotId", contains(s2)));
        String r = w + "/reports?startSnapshotId=" + s1 + "&endSnapshotId=" + s2;
        long id = id(call(post(r + "&name=w1")), "$.data.id");
        call(post(r + "&name=w2")).andExpect(OK);
        // Reports list newest first, so w2 comes before w1.
        call(get(w + "/reports")).andExpect(data("contents[*].name", contains("w2", "w1")));
        call(get(w + "/reports/" + id)).andExpect(content().string(containsString("sql count")));
        // Every sql count value labelled with t1's in-cluster tenant id must be positive.
        call(get(c + "/performance/awr/reports/" + id + "/data")).andExpect(jsonPath("$.data.metrics[?(@.metric"
                + "=='sql count' && @.labels.tenant_id=='" + t1Id() + "')].value", everyItem(greaterThan(0.0))));
        call(get(w + "/reports/" + id + "/metrics")).andExpect(jsonPath("$.data.contents[*].metric", hasItem(
                "sql elapsed time")));
        call(get(w + "/reports/" + id + "/metrics/string")).andExpect(jsonPath("$.data[0].value").isString());
        call(get(w + "/snapshots/" + s1 + "/metrics/string")).andExpect(jsonPath("$.data[*].metric", hasItem(
                "sql count")));
        AwrSnapshotEntity other = new AwrSnapshotEntity();
        other.setClusterId(-1L);
        // A snapshot of cluster -1 cannot start a report for this cluster.
        call(post(w + "/reports?name=x&startSnapshotId=" + snapshots.save(other).getId() + "&endSnapshotId=" + s2))
                .andExpect(error("COMMON_ILLEGAL_ARGUMENT"));
        // id + 1000 is taken as a report id that does not exist.
        call(get(w + "/reports/" + (id + 1000))).andExpect(NOT_FOUND);
    }

    /**
     * Returns the tenant's id inside the cluster (obTenantId) as text, which is the value metric
     * labels carry, not the metadb id.
     */
    private String t1Id() {
        return "" + tenants.findById(tenantId).orElseThrow().getObTenantId();
    }

    @Test
    void risksOfTheCluster() throws Exception {
        // Metrics are collected first so the risk check has host data such as disk usage.
        metricCollector.collect();
        String risk = "/api/v2/diagnosis/risk/";
        call(post(risk + clusterId)).andExpect(data("contents[*].type", hasItem("host_disk_usage")))
                .andExpect(data("contents[*].type", not(hasItem("server_not_running"))));
        // The first server is marked STOPPED only in the metadb. The risk must name it by ip:port,
        // and the finally block restores RUNNING so later tests see a running cluster.
        ObServerEntity server = servers.findByObClusterIdOrderByZoneNameAscIpAsc(clusterId).get(0);
        server.setStatus(ObServerStatus.STOPPED);
        servers.save(server);
        try {
            call(post(risk + clusterId)).andExpect(data("contents[*].target", hasItem(server.getIp() + ":"
                    + server.getPort())));
        } finally {
            server.setStatus(ObServerStatus.RUNNING);
            servers.save(server);
        }
        call(post(risk + 999999)).andExpect(NOT_FOUND);
    }

    @Test
    void reportCenterSpreadsheets() throws Exception {
        // The nanoTime name prefix keeps these reports apart from others when filtering by name.
        String n = "rc" + System.nanoTime();
        call(get("/api/v2/report/fields?reportType=TENANT")).andExpect(data("contents[*].name", hasItem(
                "obTenantId")));
        // Placeholders are the name suffix, the report type and one field besides name.
        String body = "{\"name\":\"" + n + "%s\",\"reportType\":\"%s\",\"fields\":[\"name\",\"%s\"]}";
        long id = id(call(post("/api/v2/report"), body.formatted("c", "CLUSTER", "status")), "$.data.id");
        call(post("/api/v2/report"), body.formatted("h", "HOST", "innerIpAddress")).andExpect(OK);
        refused(post("/api/v2/report"), body.formatted("x", "HOST", "nope"), "COMMON_ILLEGAL_ARGUMENT");
        // Downloading before the status sync fails as an illegal argument.
        call(get("/api/v2/report/" + id + "/download")).andExpect(error("COMMON_ILLEGAL_ARGUMENT"));
        // The name filter with both types returns newest first: h, then c.
        call(get("/api/v2/report?name=" + n + "&reportTypeList=CLUSTER,HOST")).andExpect(data("contents[*].name",
                contains(n + "h", n + "c")));
        call(get("/api/v2/report?name=" + n + "&reportTypeList=HOST")).andExpect(data("contents", hasSize(1)));
        // Syncing statuses marks every report SUCCESSFUL, after which the download works.
        ocpSchedules.syncReportStatus();
        call(get("/api/v2/report?name=" + n)).andExpect(data("contents[*].status", everyItem(is("SUCCESSFUL"))));
        byte[] xlsx = call(get("/api/v2/report/" + id + "/download")).andExpect(header().string(
                "Content-Disposition", containsString(n + "c.xlsx"))).andReturn().getResponse()
                .getContentAsByteArray();
        StringBuilder cells = new StringBuilder();
        // An xlsx file is a zip archive. The text of every entry is joined so the cluster name can
        // be found in the sheet data, and a copy is written under target/.
        try (ZipFile zip = new ZipFile(Files.write(Path.of("target/" + n + ".xlsx"), xlsx).toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                cells.append(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertThat(cells.toString(), containsString(clusters.findById(clusterId).orElseThrow().getName()));
        call(delete("/api/v2/report/" + id)).andExpect(OK);
        call(get("/api/v2/report/" + id + "/download")).andExpect(NOT_FOUND);
    }

    @Test
    void ocpSchedulesCleanAndRefresh() throws Exception {
        // A task that ended 40 days ago is expected to be purged. The loop waits up to 10 s
        // (10,000,000,000 ns) in 20 ms steps, allowing the purge to finish after the call returns.
        TaskInstanceEntity old = new TaskInstanceEntity();
        old.setName("old");
        old.setEndTime(OffsetDateTime.now().minusDays(40));
        long oldId = tasks.save(old).getId();
        ocpSchedules.cleanTaskRecords();
        for (long end = System.nanoTime() + 10_000_000_000L; tasks.existsById(oldId) && System.nanoTime() < end; ) {
            Thread.sleep(20);
        }
        assertFalse(tasks.existsById(oldId));
        // 1.log and ocp.log.1.tmp are aged 200 days and 2.log stays fresh, so only the first two
        // should be removed.
        Path logs = Files.createDirectories(Path.of("target/task-logs"));
        Path oldLog = Files.writeString(logs.resolve("1.log"), "x");
        Path oldTmp = Files.writeString(logs.resolve("ocp.log.1.tmp"), "x");
        Path newLog = Files.writeString(logs.resolve("2.log"), "x");
        for (Path f : List.of(oldLog, oldTmp)) {
            Files.setLastModifiedTime(f, FileTime.from(Instant.now().minus(200, ChronoUnit.DAYS)));
        }
        // After the config refresh the property manager reads concurrency 7. Pointing
        // logging.file.name into the logs directory makes the log-cleaning jobs work there.
        PropertyEntity concurrency = property("ocp.perf.snapshot.generate-immediate.concurrency", "7");
        PropertyEntity logFile = property("logging.file.name", logs.resolve("ocp.log").toString());
        ocpSchedules.refreshOcpConfig();
        assertEquals(7, propertyManager.getGenerateImmediateSnapshotConcurrency());
        ocpSchedules.cleanTaskLog();
        ocpSchedules.cleanTmpLogFiles();
        // The properties are removed before the assertion, so a failed check does not leave them
        // behind.
        properties.deleteAll(List.of(concurrency, logFile));
        assertEquals(List.of(false, false, true), Stream.of(oldLog, oldTmp, newLog).map(Files::exists).toList());
        // These jobs are only run for smoke. The final GET shows the cluster endpoint still
        // answers afterwards.
        ocpSchedules.checkOdpClient();
        ocpSchedules.collectOdpMetrics();
        ocpSchedules.cleanupDruidCache();
        ocpSchedules.refreshCache();
        ocpSchedules.cleanPreCheckData();
        call(get(c)).andExpect(OK);
    }

    /**
     * Updates the row for the key if one exists and otherwise creates it, so repeated runs do not
     * add duplicates.
     */
    private PropertyEntity property(String key, String value) {
        PropertyEntity p = properties.findByKey(key).orElseGet(PropertyEntity::new);
        p.setKey(key);
        p.setValue(value);
        return properties.save(p);
    }
}
