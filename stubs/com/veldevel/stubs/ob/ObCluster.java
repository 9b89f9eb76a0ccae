// Stand-in for a database cluster's shared state: one in-memory H2 database per tenant.
package com.veldevel.stubs.ob;

import com.sun.management.OperatingSystemMXBean;
import com.veldevel.stubs.ob.ObServer.Session;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One cluster, by name: its observers in this JVM and its tenants' databases. */
public final class ObCluster {

    private static final Map<String, ObCluster> CLUSTERS = new LinkedHashMap<>();
    private static final AtomicInteger SEQUENCE = new AtomicInteger();
    private static final String Q = "'((?:[^']|'')*)'";
    private static final String W = "[`']?([\\w.-]+)[`']?";
    private static final String VIEWS = """
            CREATE TABLE DBA_OB_ZONES(ZONE, STATUS, IDC, REGION, TYPE);
            CREATE TABLE DBA_OB_SERVERS(SVR_IP, SVR_PORT INT, SQL_PORT INT, ZONE, STATUS, WITH_ROOTSERVER,
                START_SERVICE_TIME TIMESTAMP, STOP_TIME TIMESTAMP, BUILD_VERSION);
            CREATE TABLE DBA_OB_TENANTS(TENANT_ID BIGINT, TENANT_NAME, TENANT_TYPE, PRIMARY_ZONE, LOCALITY, STATUS,
                TENANT_ROLE, COMPATIBILITY_MODE, LOCKED, CREATE_TIME TIMESTAMP, SWITCHOVER_STATUS, RECOVERY_STATUS,
                SYNC_SCN BIGINT, PROTECTION_MODE, RECOVERY_DELAY BIGINT);
            CREATE TABLE DBA_OB_UNIT_CONFIGS(UNIT_CONFIG_ID BIGINT, NAME, MAX_CPU DOUBLE, MIN_CPU DOUBLE,
                MEMORY_SIZE BIGINT, LOG_DISK_SIZE BIGINT, MAX_IOPS BIGINT, MIN_IOPS BIGINT, DATA_DISK_SIZE BIGINT);
            CREATE TABLE DBA_OB_RESOURCE_POOLS(RESOURCE_POOL_ID BIGINT, NAME, TENANT_ID BIGINT, UNIT_CONFIG_ID BIGINT,
                UNIT_COUNT BIGINT, ZONE_LIST);
            CREATE TABLE DBA_OB_UNITS(UNIT_ID BIGINT, TENANT_ID BIGINT, RESOURCE_POOL_ID BIGINT, ZONE, SVR_IP,
                SVR_PORT INT, STATUS, MIGRATE_FROM_SVR_IP, MIGRATE_FROM_SVR_PORT INT);
            CREATE TABLE GV$OB_PARAMETERS(SVR_IP, SVR_PORT INT, ZONE, SCOPE, TENANT_ID BIGINT, NAME, DATA_TYPE, VALUE,
                INFO, EDIT_LEVEL, DEFAULT_VALUE);
            CREATE TABLE DBA_OB_ROOTSERVICE_EVENT_HISTORY(TIMESTAMP TIMESTAMP, MODULE, EVENT, NAME1, VALUE1, NAME2,
                VALUE2, RS_SVR_IP, RS_SVR_PORT INT);
            CREATE TABLE GV$OB_SQL_AUDIT(SVR_IP, SVR_PORT INT, REQUEST_ID BIGINT PRIMARY KEY, TENANT_ID BIGINT,
                TENANT_NAME, USER_NAME, DB_NAME, SQL_ID, QUERY_SQL, REQUEST_TIME BIGINT, ELAPSED_TIME BIGINT,
                RET_CODE INT, AFFECTED_ROWS BIGINT, RETURN_ROWS BIGINT, PLAN_ID BIGINT);
            CREATE TABLE GV$OB_PLAN_CACHE_PLAN_EXPLAIN(TENANT_ID BIGINT, SVR_IP, SVR_PORT INT, PLAN_ID BIGINT, OPERATOR,
                PLAN_LINE_ID INT);
            CREATE TABLE CDB_OB_OUTLINES(TENANT_ID BIGINT, DATABASE_NAME, OUTLINE_NAME, SQL_ID, OUTLINE_CONTENT,
                GMT_CREATE TIMESTAMP);
            CREATE TABLE DBA_OB_ARBITRATION_SERVICE(ARBITRATION_SERVICE_KEY, ARBITRATION_SERVICE,
                PREVIOUS_ARBITRATION_SERVICE, TYPE);
            CREATE TABLE CDB_OB_MAJOR_COMPACTION(TENANT_ID BIGINT, FROZEN_SCN BIGINT, FROZEN_TIME TIMESTAMP,
                GLOBAL_BROADCAST_SCN BIGINT, LAST_SCN BIGINT, LAST_FINISH_TIME TIMESTAMP, START_TIME TIMESTAMP, STATUS,
                IS_ERROR, IS_SUSPENDED);
            CREATE TABLE GV$OB_TABLET_COMPACTION_HISTORY(SVR_IP, SVR_PORT INT, TENANT_ID BIGINT, TYPE,
                FINISH_TIME TIMESTAMP);
            CREATE TABLE CDB_OB_LOG_RESTORE_SOURCE(TENANT_ID BIGINT, ID BIGINT, TYPE, VALUE, RECOVERY_UNTIL_SCN BIGINT);
            CREATE TABLE CDB_OB_LS_LOCATIONS(TENANT_ID BIGINT, LS_ID BIGINT, SVR_IP, SVR_PORT INT, ROLE, ZONE);
            CREATE TABLE CDB_OB_DEADLOCK_EVENT_HISTORY(TENANT_ID BIGINT, EVENT_ID BIGINT, SVR_IP, SVR_PORT INT,
                REPORT_TIME TIMESTAMP, CYCLE_IDX INT, CYCLE_SIZE INT, ROLE, MODULE, VISITOR, OBJECT, EXTRA_NAME1,
                EXTRA_VALUE1);
            CREATE TABLE V$OB_CLUSTER(CLUSTER_ID BIGINT, CLUSTER_NAME, CLUSTER_ROLE, CLUSTER_STATUS, SWITCHOVER_STATUS,
                PRIMARY_CLUSTER_ID BIGINT);
            CREATE TABLE V$OB_STANDBY_STATUS(CLUSTER_ID BIGINT, CLUSTER_NAME, CLUSTER_ROLE, CLUSTER_STATUS);
            CREATE TABLE DBA_OB_LICENSE(END_USER, LICENSE_ID, LICENSE_TYPE, PRODUCT_TYPE, ISSUANCE_DATE TIMESTAMP,
                ACTIVATION_TIME TIMESTAMP, EXPIRED_TIME TIMESTAMP, NODE_NUM BIGINT);
            CREATE TABLE CDB_OB_BACKUP_STORAGE_INFO(TENANT_ID BIGINT, PATH, ENDPOINT, ACCESS_ID, DEST_TYPE,
                URI VARCHAR INVISIBLE);
            CREATE TABLE CDB_OB_ARCHIVELOG_SUMMARY(TENANT_ID BIGINT, ROUND_ID BIGINT, STATUS,
                START_SCN_DISPLAY TIMESTAMP, CHECKPOINT_SCN BIGINT, CHECKPOINT_SCN_DISPLAY TIMESTAMP,
                USED_PIECE_ID BIGINT, OUTPUT_BYTES BIGINT, PATH);
            CREATE TABLE CDB_OB_BACKUP_SET_FILES(TENANT_ID BIGINT, BACKUP_SET_ID BIGINT, BACKUP_TYPE,
                START_TIMESTAMP TIMESTAMP, END_TIMESTAMP TIMESTAMP, STATUS, MIN_RESTORE_SCN BIGINT,
                OUTPUT_BYTES BIGINT, PATH, FILE_STATUS);
            CREATE TABLE CDB_OB_ARCHIVE_DEST(TENANT_ID BIGINT, DEST_NO BIGINT, NAME, VALUE);
            CREATE TABLE CDB_OB_RESTORE_HISTORY(TENANT_ID BIGINT, JOB_ID BIGINT, RESTORE_TENANT_NAME,
                RESTORE_TENANT_ID BIGINT, BACKUP_TENANT_NAME, BACKUP_TENANT_ID BIGINT, BACKUP_CLUSTER_NAME,
                BACKUP_DEST, RESTORE_SCN_DISPLAY TIMESTAMP, STATUS, START_TIMESTAMP TIMESTAMP,
                FINISH_TIMESTAMP TIMESTAMP, BACKUP_SET_LIST);
            CREATE TABLE CDB_OB_RECOVER_TABLE_JOB_HISTORY(TENANT_ID BIGINT, JOB_ID BIGINT, AUX_TENANT_NAME,
                TARGET_TENANT_NAME, RESTORE_SCN_DISPLAY TIMESTAMP, STATUS, TABLE_LIST, START_TIMESTAMP TIMESTAMP,
                END_TIMESTAMP TIMESTAMP);
            CREATE TABLE RESTORE_SOURCE(URI);
            CREATE TABLE CDB_OB_BACKUP_DELETE_JOB_HISTORY(TENANT_ID BIGINT, JOB_ID BIGINT, TYPE, STATUS,
                START_TIMESTAMP TIMESTAMP, END_TIMESTAMP TIMESTAMP);
            """.replaceAll("(?<=[(,]\\s{0,20})(\\w+)(?=\\s*[,)])", "$1 VARCHAR") + """
            CREATE VIEW GV$OB_SERVERS AS SELECT s.SVR_IP, s.SVR_PORT, s.ZONE, COALESCE(NULLIF(p.CPU, 0), %d)
                CPU_CAPACITY, COALESCE(a.CPU, 0) CPU_ASSIGNED, COALESCE(NULLIF(p.MEM, 0), %d) MEM_CAPACITY,
                COALESCE(a.MEM, 0) MEM_ASSIGNED, COALESCE(NULLIF(p.LDK, 0), 3 * COALESCE(NULLIF(p.MEM, 0), %2$d))
                LOG_DISK_CAPACITY, COALESCE(a.LDK, 0) LOG_DISK_ASSIGNED FROM DBA_OB_SERVERS s LEFT JOIN (SELECT SVR_IP,
                SVR_PORT, MAX(CASE NAME WHEN 'cpu_count' THEN CAST(VALUE AS DOUBLE) END) CPU, MAX(CASE NAME WHEN
                'memory_limit' THEN B END) MEM, MAX(CASE NAME WHEN 'log_disk_size' THEN B END) LDK FROM (SELECT *,
                CAST(CAST(REGEXP_SUBSTR(VALUE, '^[0-9.]+') AS DOUBLE) * POWER(1024, LOCATE(UPPER(RIGHT(VALUE, 1)),
                'KMGT')) AS BIGINT) B FROM GV$OB_PARAMETERS WHERE SCOPE = 'CLUSTER' AND NAME IN ('cpu_count',
                'memory_limit', 'log_disk_size')) GROUP BY SVR_IP, SVR_PORT) p ON
                p.SVR_IP = s.SVR_IP AND p.SVR_PORT = s.SVR_PORT LEFT JOIN (SELECT u.SVR_IP, u.SVR_PORT, SUM(c.MIN_CPU)
                CPU, SUM(c.MEMORY_SIZE) MEM, SUM(c.LOG_DISK_SIZE) LDK FROM DBA_OB_UNITS u JOIN DBA_OB_RESOURCE_POOLS r
                ON r.RESOURCE_POOL_ID = u.RESOURCE_POOL_ID JOIN DBA_OB_UNIT_CONFIGS c ON c.UNIT_CONFIG_ID =
                r.UNIT_CONFIG_ID GROUP BY u.SVR_IP, u.SVR_PORT) a ON a.SVR_IP = s.SVR_IP AND a.SVR_PORT = s.SVR_PORT;
            CREATE VIEW CDB_OB_ARCHIVELOG AS SELECT * FROM CDB_OB_ARCHIVELOG_SUMMARY WHERE STATUS <> 'STOP';
            CREATE VIEW CDB_OB_RESTORE_PROGRESS AS SELECT * FROM CDB_OB_RESTORE_HISTORY WHERE STATUS = 'DOING';
            CREATE VIEW GV$SYSSTAT AS SELECT TENANT_ID CON_ID, SVR_IP, 'sql count' NAME, COUNT(*) VALUE FROM
                GV$OB_SQL_AUDIT GROUP BY TENANT_ID, SVR_IP UNION ALL SELECT TENANT_ID, SVR_IP, 'sql elapsed time',
                SUM(ELAPSED_TIME) FROM GV$OB_SQL_AUDIT GROUP BY TENANT_ID, SVR_IP;
            """.formatted(Runtime.getRuntime().availableProcessors(), (long) (0.8 * ((OperatingSystemMXBean)
                    ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize()));
    private static final String CHARSETS = """
            CREATE TABLE CHARACTER_SETS(CHARACTER_SET_NAME VARCHAR, DEFAULT_COLLATE_NAME VARCHAR, DESCRIPTION VARCHAR,
                MAXLEN INT);
            CREATE TABLE COLLATIONS(COLLATION_NAME VARCHAR, CHARACTER_SET_NAME VARCHAR, ID INT, IS_DEFAULT VARCHAR);
            CREATE TABLE SCHEMA_CHARSETS(SCHEMA_NAME VARCHAR PRIMARY KEY, CHARSET VARCHAR, COLLATION VARCHAR);
            INSERT INTO CHARACTER_SETS VALUES ('binary', 'binary', 'Binary pseudo charset', 1),
                ('utf8mb4', 'utf8mb4_general_ci', 'UTF-8 Unicode', 4), ('gbk', 'gbk_chinese_ci', 'GBK charset', 2),
                ('gb18030', 'gb18030_chinese_ci', 'GB18030 charset', 4), ('utf16', 'utf16_general_ci', 'UTF-16', 2),
                ('latin1', 'latin1_swedish_ci', 'cp1252 West European', 1);
            INSERT INTO COLLATIONS VALUES ('binary', 'binary', 63, 'Yes'), ('utf8mb4_general_ci', 'utf8mb4', 45, 'Yes'),
                ('utf8mb4_bin', 'utf8mb4', 46, ''), ('gbk_chinese_ci', 'gbk', 28, 'Yes'), ('gbk_bin', 'gbk', 87, ''),
                ('gb18030_chinese_ci', 'gb18030', 248, 'Yes'), ('gb18030_bin', 'gb18030', 249, ''),
                ('utf16_general_ci', 'utf16', 54, 'Yes'), ('utf16_bin', 'utf16', 55, ''),
                ('latin1_swedish_ci', 'latin1', 8, 'Yes'), ('latin1_bin', 'latin1', 47, '');
            """;
    private static final String SCHEMATA = "(SELECT CAST(CASE s.SCHEMA_NAME WHEN 'PUBLIC' THEN 'oceanbase' ELSE "
            + "LOWER(s.SCHEMA_NAME) END AS VARCHAR_IGNORECASE) SCHEMA_NAME, COALESCE(c.CHARSET, 'utf8mb4') "
            + "DEFAULT_CHARACTER_SET_NAME, COALESCE(c.COLLATION, 'utf8mb4_general_ci') DEFAULT_COLLATION_NAME FROM "
            + "INFORMATION_SCHEMA.SCHEMATA s LEFT JOIN PUBLIC.SCHEMA_CHARSETS c ON c.SCHEMA_NAME = s.SCHEMA_NAME)";
    private static final String STATISTICS = "(SELECT CAST(LOWER(i.TABLE_SCHEMA) AS VARCHAR_IGNORECASE) "
            + "TABLE_SCHEMA, CAST(LOWER(i.TABLE_NAME) AS VARCHAR_IGNORECASE) TABLE_NAME, CASE WHEN c.IS_UNIQUE THEN "
            + "0 ELSE 1 END NON_UNIQUE, CASE k.CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'PRIMARY' ELSE "
            + "LOWER(COALESCE(k.CONSTRAINT_NAME, i.INDEX_NAME)) END INDEX_NAME, c.ORDINAL_POSITION SEQ_IN_INDEX, "
            + "LOWER(c.COLUMN_NAME) COLUMN_NAME FROM INFORMATION_SCHEMA.INDEXES i JOIN "
            + "INFORMATION_SCHEMA.INDEX_COLUMNS c ON c.INDEX_SCHEMA = i.INDEX_SCHEMA AND c.INDEX_NAME = i.INDEX_NAME LEFT JOIN "
            + "INFORMATION_SCHEMA.TABLE_CONSTRAINTS k ON k.INDEX_SCHEMA = i.INDEX_SCHEMA AND k.INDEX_NAME = "
            + "i.INDEX_NAME)";
    private static final String COLLATION = "FROM PUBLIC.COLLATIONS WHERE CHARACTER_SET_NAME = COALESCE(?2, "
            + "CHARACTER_SET_NAME) AND (COLLATION_NAME = ?3 OR ?3 IS NULL AND IS_DEFAULT = 'Yes' AND "
            + "CHARACTER_SET_NAME = COALESCE(?2, 'utf8mb4'))";
    private static final String CS = "(?: CHARACTER SET %w)?(?: COLLATE %w)?";
    private static final String PASSWORD =
            "CASE ?3 WHEN '' THEN '' ELSE '*' || UPPER(RAWTOHEX(HASH('SHA-1', STRINGTOUTF8(?3), 2))) END";
    private static final Map<String, String> INFO = Map.of("max_syslog_file_count", "log files kept before the "
            + "oldest is recycled, 0 for no limit. Range: [0, +∞)", "cpu_count", "CPUs the server uses, 0 for the "
            + "machine's. Range: [0, +∞)", "large_query_threshold", "execution time after which a query is a large "
            + "one. Range: [1ms, +∞)", "trace_log_slow_query_watermark", "execution time after which a query is "
            + "logged as slow. Range: [1ms, +∞)");
    private static final String RM = "CALL DBMS_RESOURCE_MANAGER\\.";
    private static final String TENANT_VIEWS = """
            CREATE TABLE DBA_MVIEWS(OWNER VARCHAR, MVIEW_NAME VARCHAR, QUERY VARCHAR, REFRESH_METHOD VARCHAR,
                REFRESH_MODE VARCHAR, LAST_REFRESH_TYPE VARCHAR, LAST_REFRESH_DATE TIMESTAMP,
                LAST_REFRESH_END_TIME TIMESTAMP);
            CREATE TABLE DBA_MVREF_STATS(MV_OWNER VARCHAR, MV_NAME VARCHAR, REFRESH_ID BIGINT, REFRESH_METHOD VARCHAR,
                START_TIME TIMESTAMP, END_TIME TIMESTAMP, ELAPSED_TIME DOUBLE, INITIAL_NUM_ROWS BIGINT,
                FINAL_NUM_ROWS BIGINT);
            CREATE VIEW GV$OB_PROCESSLIST AS SELECT SESSION_ID ID, CASE WHEN EXECUTING_STATEMENT IS NULL THEN 'Sleep'
                ELSE 'Query' END COMMAND, SESSION_STATE STATE, EXECUTING_STATEMENT INFO FROM
                INFORMATION_SCHEMA.SESSIONS;
            CREATE VIEW GV$OB_ACTIVE_SESSION_HISTORY AS SELECT SESSION_ID, USER_NAME, SESSION_STATE EVENT,
                EXECUTING_STATEMENT QUERY_SQL FROM INFORMATION_SCHEMA.SESSIONS WHERE EXECUTING_STATEMENT IS NOT NULL AND
                SESSION_ID <> SESSION_ID();
            CREATE VIEW GV$OB_TRANSACTION_PARTICIPANTS AS SELECT SESSION_ID, CAST(SESSION_START AS TIMESTAMP)
                CTX_CREATE_TIME, COALESCE(EXECUTING_STATEMENT, '') LAST_STATEMENT FROM INFORMATION_SCHEMA.SESSIONS
                WHERE CONTAINS_UNCOMMITTED;
            CREATE VIEW GV$OB_LOCKS AS SELECT SESSION_ID TRANS_ID, SESSION_ID, 'TM' TYPE, TABLE_SCHEMA || '.' ||
                TABLE_NAME ID1, CASE LOCK_TYPE WHEN 'WRITE' THEN 'X' ELSE 'RX' END LMODE, 'NONE' REQUEST, EXISTS (SELECT
                1 FROM INFORMATION_SCHEMA.SESSIONS w WHERE w.BLOCKER_ID = l.SESSION_ID) BLOCK FROM
                INFORMATION_SCHEMA.LOCKS l UNION ALL SELECT SESSION_ID, SESSION_ID, 'TX', CAST(BLOCKER_ID AS VARCHAR),
                'NONE', 'X', FALSE FROM INFORMATION_SCHEMA.SESSIONS WHERE BLOCKER_ID IS NOT NULL;
            CREATE TABLE DBA_OB_TABLESPACES(TABLESPACE_ID BIGINT AUTO_INCREMENT, TABLESPACE_NAME VARCHAR,
                ENCRYPTION_NAME VARCHAR);
            CREATE TABLE V$OB_ENCRYPTED_TABLES(TABLE_NAME VARCHAR, TABLESPACE_ID BIGINT, ENCRYPTIONALG VARCHAR,
                STATUS VARCHAR)
            """;
    private static final String STATS_VIEWS = """
            CREATE TABLE OPTSTAT_TABLE(OWNER, TABLE_NAME, NUM_ROWS BIGINT, LAST_ANALYZED TIMESTAMP, LOCKED,
                TASK_ID BIGINT);
            CREATE TABLE OPTSTAT_PREFS(OWNER, TABLE_NAME, PNAME, PVAL);
            CREATE TABLE DBA_OB_TASK_OPT_STAT_GATHER_HISTORY(TASK_ID BIGINT, TYPE, STATUS, TABLE_COUNT BIGINT,
                FAILED_COUNT BIGINT, START_TIME TIMESTAMP, END_TIME TIMESTAMP);
            CREATE TABLE DBA_SCHEDULER_WINDOWS(WINDOW_NAME, NEXT_START_DATE TIMESTAMP, DURATION BIGINT, ENABLED);
            """.replaceAll("(?<=[(,]\\s{0,20})(\\w+)(?=\\s*[,)])", "$1 VARCHAR") + """
            INSERT INTO OPTSTAT_PREFS SELECT '', '', * FROM (VALUES ('CASCADE', 'DBMS_STATS.AUTO_CASCADE'),
                ('DEGREE', '1'), ('ESTIMATE_PERCENT', 'DBMS_STATS.AUTO_SAMPLE_SIZE'), ('GRANULARITY', 'AUTO'),
                ('METHOD_OPT', 'FOR ALL COLUMNS SIZE AUTO'), ('STALE_PERCENT', '10'));
            INSERT INTO DBA_SCHEDULER_WINDOWS SELECT UPPER(DAYNAME(D)) || '_WINDOW', DATEADD(HOUR, CASEWHEN(W, 6, 22),
                D), CASEWHEN(W, 72000, 14400), 'TRUE' FROM (SELECT DATEADD(DAY, X, CURRENT_DATE) D,
                ISO_DAY_OF_WEEK(DATEADD(DAY, X, CURRENT_DATE)) > 5 W FROM SYSTEM_RANGE(1, 7));
            CREATE VIEW OPTSTAT_TABLES AS SELECT t.TABLE_SCHEMA OWNER, t.TABLE_NAME, ROW_COUNT_ESTIMATE ROWS_NOW,
                NUM_ROWS, LAST_ANALYZED, LOCKED FROM INFORMATION_SCHEMA.TABLES t LEFT JOIN OPTSTAT_TABLE s ON
                s.OWNER = t.TABLE_SCHEMA AND s.TABLE_NAME = t.TABLE_NAME WHERE TABLE_TYPE = 'BASE TABLE' AND
                TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'PUBLIC', 'MYSQL');
            CREATE VIEW DBA_TAB_MODIFICATIONS AS SELECT OWNER TABLE_OWNER, TABLE_NAME, NULL PARTITION_NAME,
                GREATEST(ROWS_NOW - COALESCE(NUM_ROWS, 0), 0) INSERTS, 0 UPDATES, GREATEST(COALESCE(NUM_ROWS, 0) -
                ROWS_NOW, 0) DELETES FROM OPTSTAT_TABLES WHERE ROWS_NOW <> COALESCE(NUM_ROWS, 0);
            CREATE VIEW DBA_TAB_STATISTICS AS SELECT OWNER, TABLE_NAME, NULL PARTITION_NAME, NULL PARTITION_POSITION,
                NULL SUBPARTITION_NAME, NULL SUBPARTITION_POSITION, 'TABLE' OBJECT_TYPE, NUM_ROWS, LAST_ANALYZED,
                LOCKED STATTYPE_LOCKED, CASE WHEN ABS(ROWS_NOW - NUM_ROWS) * 100 > NUM_ROWS * (SELECT CAST(PVAL AS
                INT) FROM OPTSTAT_PREFS p WHERE PNAME = 'STALE_PERCENT' AND p.OWNER IN ('', t.OWNER) AND
                p.TABLE_NAME IN ('', t.TABLE_NAME) ORDER BY p.OWNER DESC LIMIT 1) THEN 'YES' WHEN NUM_ROWS IS NOT
                NULL THEN 'NO' END STALE_STATS FROM OPTSTAT_TABLES t;
            """;
    private static final String ST = "CALL DBMS_STATS\\.";
    private static final String TDE_ON = "!UPDATE GV$OB_PARAMETERS SET VALUE = VALUE WHERE TENANT_ID = @T AND NAME = "
            + "'tde_method' AND VALUE <> 'none'";
    private static final String SC = "CALL DBMS_SCHEDULER\\.";
    private static final String DEST = "!MERGE INTO CDB_OB_BACKUP_STORAGE_INFO(TENANT_ID, PATH, ENDPOINT, "
            + "ACCESS_ID, DEST_TYPE, URI) KEY (TENANT_ID, DEST_TYPE) SELECT TENANT_ID, REGEXP_SUBSTR(U, '^[^?]*'), "
            + "REGEXP_SUBSTR(U, 'host=([^&]*)', 1, 1, 'i', 1), REGEXP_SUBSTR(U, 'access_id=([^&]*)', 1, 1, 'i', 1), "
            + "'%s', U FROM DBA_OB_TENANTS, (SELECT %s U) WHERE TENANT_NAME = ?2 OR ?2 IS NULL AND TENANT_ID = @T";
    private static final String TENANTS = "SELECT TENANT_ID FROM DBA_OB_TENANTS WHERE TENANT_NAME = ?1 OR ?1 IS NULL "
            + "AND (TENANT_ID = @T OR @T = 1 AND TENANT_TYPE = 'USER')";
    private static final String CHANGE = "(?is)^\\s*(INSERT|UPDATE|DELETE|REPLACE|TRUNCATE|(CREATE|ALTER|DROP) "
            + "TABLE)\\b.*";
    private static final String TASK = "(SELECT COALESCE(MAX(TASK_ID), 0) + 1 FROM "
            + "DBA_OB_TASK_OPT_STAT_GATHER_HISTORY)";
    /**
     * Rules take effect inside the statement: a major freeze raises every SCN by one and leaves
     * STATUS IDLE at once instead of compacting in the background; GRANT matches with no SQL, so
     * no privilege changes; a table in an encrypted tablespace is only listed in
     * V$OB_ENCRYPTED_TABLES and created as a plain H2 table, and rotating the master key changes
     * nothing; a unit moves on MIGRATE UNIT at once and keeps its MIGRATE_FROM columns until
     * CANCEL, where a real cluster clears them when migration ends.
     */
    private static final String[][] RULES = {
        {"ALTER INSTANCE ROTATE INNODB MASTER KEY", "", TDE_ON},
        {"CREATE TABLESPACE %w ENCRYPTION ?= ?%q", "", TDE_ON, "!INSERT INTO DBA_OB_TABLESPACES(TABLESPACE_NAME, "
            + "ENCRYPTION_NAME) SELECT ?1, ?2 WHERE NOT EXISTS (SELECT 1 FROM DBA_OB_TABLESPACES WHERE TABLESPACE_NAME "
            + "= ?1)"},
        {"CREATE TABLE %w (\\(.*\\)) TABLESPACE %w", "", "!INSERT INTO V$OB_ENCRYPTED_TABLES SELECT ?1, "
            + "TABLESPACE_ID, ENCRYPTION_NAME, 'NORMAL' FROM DBA_OB_TABLESPACES WHERE TABLESPACE_NAME = ?3",
            "EXECUTE IMMEDIATE 'CREATE TABLE ' || ?1 || ' ' || ?2"},
        {"ALTER SYSTEM ADD ZONE %q(?: IDC %q)?(?: REGION %q)?", "zone add_zone zone", "!INSERT INTO DBA_OB_ZONES "
            + "SELECT ?1, 'INACTIVE', COALESCE(?2, ''), COALESCE(?3, 'sys_region'), 'ReadWrite' WHERE NOT EXISTS "
            + "(SELECT 1 FROM DBA_OB_ZONES WHERE ZONE = ?1)"},
        {"ALTER SYSTEM START ZONE %q", "zone start_zone zone", "!UPDATE DBA_OB_ZONES SET STATUS = 'ACTIVE' WHERE "
            + "ZONE = ?1"},
        {"ALTER SYSTEM STOP ZONE %q", "zone stop_zone zone", "!UPDATE DBA_OB_ZONES SET STATUS = 'INACTIVE' WHERE "
            + "ZONE = ?1"},
        {"ALTER SYSTEM DELETE ZONE %q", "zone delete_zone zone", "!DELETE FROM DBA_OB_ZONES WHERE ZONE = ?1 AND NOT "
            + "EXISTS (SELECT 1 FROM DBA_OB_SERVERS WHERE ZONE = ?1)"},
        {"ALTER SYSTEM ALTER ZONE %q SET IDC ?= ?%q", "zone alter_zone zone", "!UPDATE DBA_OB_ZONES SET IDC = ?2 WHERE "
            + "ZONE = ?1"},
        {"ALTER SYSTEM ALTER ZONE %q SET REGION ?= ?%q", "zone alter_zone zone", "!UPDATE DBA_OB_ZONES SET REGION = ?2 "
            + "WHERE ZONE = ?1"},
        {"ALTER SYSTEM START SERVER %q", "server start_server server", "!UPDATE DBA_OB_SERVERS SET STOP_TIME = NULL "
            + "WHERE SVR_IP || ':' || SVR_PORT = ?1"},
        {"ALTER SYSTEM STOP SERVER %q", "server stop_server server", "!UPDATE DBA_OB_SERVERS SET STOP_TIME = NOW() "
            + "WHERE SVR_IP || ':' || SVR_PORT = ?1"},
        {"ALTER SYSTEM DELETE SERVER %q", "server delete_server server", "!DELETE FROM DBA_OB_SERVERS WHERE SVR_IP || "
            + "':' || SVR_PORT = ?1 AND NOT EXISTS (SELECT 1 FROM DBA_OB_UNITS WHERE SVR_IP || ':' || SVR_PORT = ?1)",
            "DELETE FROM GV$OB_PARAMETERS WHERE SVR_IP || ':' || SVR_PORT = ?1"},
        {"ALTER SYSTEM MAJOR FREEZE(?: TENANT ?= ?%w)?", "daily_merge major_freeze tenant", "!UPDATE "
            + "CDB_OB_MAJOR_COMPACTION SET FROZEN_SCN = FROZEN_SCN + 1, FROZEN_TIME = NOW(), GLOBAL_BROADCAST_SCN = "
            + "FROZEN_SCN + 1, LAST_SCN = FROZEN_SCN + 1, START_TIME = NOW(), LAST_FINISH_TIME = NOW(), "
            + "STATUS = 'IDLE' WHERE ?1 IS NULL AND @T IN (1, TENANT_ID) OR UPPER(?1) = 'ALL' OR TENANT_ID = "
            + "(SELECT TENANT_ID FROM DBA_OB_TENANTS WHERE TENANT_NAME = ?1)"},
        {"ALTER SYSTEM MINOR FREEZE(?: TENANT ?= ?%w)?", "", "INSERT INTO GV$OB_TABLET_COMPACTION_HISTORY SELECT "
            + "SVR_IP, SVR_PORT, TENANT_ID, 'MINI_MERGE', NOW() FROM DBA_OB_UNITS WHERE ?1 IS NULL AND @T IN (1, "
            + "TENANT_ID) OR TENANT_ID = (SELECT TENANT_ID FROM DBA_OB_TENANTS WHERE TENANT_NAME = ?1)"},
        {"ALTER SYSTEM CLEAR MERGE ERROR(?: TENANT ?= ?%w)?", "daily_merge clear_merge_error tenant", "UPDATE "
            + "CDB_OB_MAJOR_COMPACTION SET IS_ERROR = 'NO' WHERE ?1 IS NULL AND @T IN (1, TENANT_ID) OR UPPER(?1) = "
            + "'ALL' OR TENANT_ID = (SELECT TENANT_ID FROM DBA_OB_TENANTS WHERE TENANT_NAME = ?1)"},
        {"ALTER SYSTEM ADD ARBITRATION SERVICE %q", "arbitration add_service address", "!INSERT INTO "
            + "DBA_OB_ARBITRATION_SERVICE SELECT 'default', ?1, NULL, 'ADDR' WHERE NOT EXISTS (SELECT 1 FROM "
            + "DBA_OB_ARBITRATION_SERVICE)"},
        {"ALTER SYSTEM REMOVE ARBITRATION SERVICE %q", "arbitration remove_service address", "!DELETE FROM "
            + "DBA_OB_ARBITRATION_SERVICE WHERE ARBITRATION_SERVICE = ?1"},
        {"ALTER SYSTEM REPLACE ARBITRATION SERVICE %q WITH %q", "arbitration replace_service address", "!UPDATE "
            + "DBA_OB_ARBITRATION_SERVICE SET ARBITRATION_SERVICE = ?2, PREVIOUS_ARBITRATION_SERVICE = ?1 WHERE "
            + "ARBITRATION_SERVICE = ?1"},
        {"ALTER SYSTEM CHANGE EXTERNAL_STORAGE_DEST PATH ?= ?%q SET ACCESS_INFO ?= ?%q", "", "!UPDATE "
            + "CDB_OB_BACKUP_STORAGE_INFO SET ACCESS_ID = REGEXP_SUBSTR(?2, 'access_id=([^&]*)', 1, 1, 'i', 1) WHERE "
            + "PATH = ?1"},
        {"ALTER SYSTEM SET DATA_BACKUP_DEST ?= ?%q(?: TENANT ?= ?%w)?", "", DEST.formatted("BACKUP_DATA",
            "CAST(?1 AS VARCHAR)")},
        {"ALTER SYSTEM SET LOG_ARCHIVE_DEST ?= ?%q(?: TENANT ?= ?%w)?", "", DEST.formatted("ARCHIVE_LOG",
            "REGEXP_SUBSTR(?1, 'LOCATION=(\\S+)', 1, 1, 'i', 1)"), "MERGE INTO CDB_OB_ARCHIVE_DEST KEY (TENANT_ID, "
            + "NAME) SELECT TENANT_ID, 1, 'piece_switch_interval', COALESCE(REGEXP_SUBSTR(?1, "
            + "'PIECE_SWITCH_INTERVAL=(\\S+)', 1, 1, 'i', 1), '1d') FROM DBA_OB_TENANTS WHERE TENANT_NAME = ?2 OR ?2 "
            + "IS NULL AND TENANT_ID = @T"},
        {"ALTER SYSTEM ARCHIVELOG(?: TENANT ?= ?%w)?", "", "!INSERT INTO CDB_OB_ARCHIVELOG_SUMMARY SELECT "
            + "d.TENANT_ID, COALESCE(MAX(ROUND_ID), 0) + 1, 'DOING', NOW(), CAST(EXTRACT(EPOCH FROM NOW()) * 1000000 "
            + "AS BIGINT) * 1000, NOW(), COALESCE(MAX(USED_PIECE_ID), 0), 0, d.PATH FROM CDB_OB_BACKUP_STORAGE_INFO d "
            + "LEFT JOIN CDB_OB_ARCHIVELOG_SUMMARY a ON a.TENANT_ID = d.TENANT_ID WHERE DEST_TYPE = 'ARCHIVE_LOG' AND "
            + "d.TENANT_ID IN (" + TENANTS + ") AND d.TENANT_ID NOT IN (SELECT TENANT_ID FROM CDB_OB_ARCHIVELOG) GROUP "
            + "BY d.TENANT_ID, d.PATH"},
        {"ALTER SYSTEM NOARCHIVELOG(?: TENANT ?= ?%w)?", "", "!UPDATE CDB_OB_ARCHIVELOG_SUMMARY SET STATUS = 'STOP' "
            + "WHERE STATUS <> 'STOP' AND TENANT_ID IN (" + TENANTS + ")"},
        {"ALTER SYSTEM SET LOG_ARCHIVE_DEST_STATE ?= ?'(ENABLE|DEFER)'(?: TENANT ?= ?%w)?", "", "!UPDATE "
            + "CDB_OB_ARCHIVELOG_SUMMARY SET STATUS = CASEWHEN(UPPER(?1) = 'DEFER', 'SUSPEND', 'DOING') WHERE STATUS "
            + "<> 'STOP' AND TENANT_ID IN (" + TENANTS.replace("?1", "?2") + ")"},
        {"ALTER SYSTEM ADD RESTORE SOURCE ?=? ?%q", "", "INSERT INTO RESTORE_SOURCE VALUES (?1)"},
        {"ALTER SYSTEM CLEAR RESTORE SOURCE", "", "DELETE FROM RESTORE_SOURCE"},
        {"CREATE RESOURCE POOL %w UNIT ?= ?%w, UNIT_NUM ?= ?(\\d+), ZONE_LIST ?= ?\\(([^)]*)\\)", "", "!INSERT INTO "
            + "DBA_OB_RESOURCE_POOLS SELECT (SELECT COALESCE(MAX(RESOURCE_POOL_ID), 0) + 1 FROM "
            + "DBA_OB_RESOURCE_POOLS), ?1, NULL, UNIT_CONFIG_ID, ?3, "
            + "REPLACE(REGEXP_REPLACE(?4, '[''` ]', ''), ',', ';') FROM DBA_OB_UNIT_CONFIGS WHERE NAME = ?2 AND NOT "
            + "EXISTS (SELECT 1 FROM DBA_OB_RESOURCE_POOLS WHERE NAME = ?1)"},
        {"ALTER SYSTEM MIGRATE UNIT ?= ?(\\d+) DESTINATION ?= ?%q", "unit migrate_unit unit_id", "!UPDATE "
            + "DBA_OB_UNITS u SET MIGRATE_FROM_SVR_IP = SVR_IP, MIGRATE_FROM_SVR_PORT = SVR_PORT, SVR_IP = "
            + "REGEXP_SUBSTR(?2, '^[^:]+'), SVR_PORT = REGEXP_SUBSTR(?2, '\\d+$') WHERE UNIT_ID = ?1 AND "
            + "MIGRATE_FROM_SVR_IP IS NULL AND EXISTS (SELECT 1 FROM DBA_OB_SERVERS s WHERE s.SVR_IP || ':' || "
            + "s.SVR_PORT = ?2 AND s.ZONE = u.ZONE)"},
        {"ALTER SYSTEM CANCEL MIGRATE UNIT (\\d+)", "unit cancel_migrate_unit unit_id", "!UPDATE DBA_OB_UNITS SET "
            + "SVR_IP = MIGRATE_FROM_SVR_IP, SVR_PORT = MIGRATE_FROM_SVR_PORT, MIGRATE_FROM_SVR_IP = NULL, "
            + "MIGRATE_FROM_SVR_PORT = NULL WHERE UNIT_ID = ?1 AND MIGRATE_FROM_SVR_IP IS NOT NULL"},
        {"DROP RESOURCE POOL %w", "", "!DELETE FROM DBA_OB_RESOURCE_POOLS WHERE NAME = ?1 AND TENANT_ID IS NULL"},
        {"DROP RESOURCE UNIT %w", "", "!DELETE FROM DBA_OB_UNIT_CONFIGS c WHERE NAME = ?1 AND NOT EXISTS (SELECT 1 "
            + "FROM DBA_OB_RESOURCE_POOLS p WHERE p.UNIT_CONFIG_ID = c.UNIT_CONFIG_ID)"},
        {"CREATE USER (?:IF NOT EXISTS )?%u IDENTIFIED BY %q", "", "!INSERT INTO mysql.user SELECT ?1, COALESCE(?2, "
            + "'%'), " + PASSWORD + " WHERE NOT EXISTS (SELECT 1 FROM mysql.user WHERE `USER` = ?1)"},
        {"ALTER USER %u IDENTIFIED BY %q", "", "!UPDATE mysql.user SET AUTHENTICATION_STRING = " + PASSWORD
            + " WHERE `USER` = ?1"},
        {"GRANT .*", ""},
        {RM + "CREATE_CONSUMER_GROUP\\(%q, %q\\)", "", "INSERT INTO DBA_RSRC_CONSUMER_GROUPS VALUES (?1, ?2)"},
        {RM + "UPDATE_CONSUMER_GROUP\\(%q, %q\\)", "", "!UPDATE DBA_RSRC_CONSUMER_GROUPS SET COMMENTS = ?2 WHERE "
            + "CONSUMER_GROUP = ?1"},
        {RM + "DELETE_CONSUMER_GROUP\\(%q\\)", "", "!DELETE FROM DBA_RSRC_CONSUMER_GROUPS WHERE CONSUMER_GROUP = ?1",
            "DELETE FROM DBA_RSRC_PLAN_DIRECTIVES WHERE GROUP_OR_SUBPLAN = ?1"},
        {RM + "CREATE_PLAN\\(%q, %q\\)", "", "INSERT INTO DBA_RSRC_PLANS VALUES (?1, ?2)"},
        {RM + "UPDATE_PLAN\\(%q, %q\\)", "", "!UPDATE DBA_RSRC_PLANS SET COMMENTS = ?2 WHERE PLAN = ?1"},
        {RM + "DELETE_PLAN\\(%q\\)", "", "!DELETE FROM DBA_RSRC_PLANS WHERE PLAN = ?1",
            "DELETE FROM DBA_RSRC_PLAN_DIRECTIVES WHERE PLAN = ?1"},
        {RM + "CREATE_PLAN_DIRECTIVE\\(%q, %q, %q, (\\d+), (\\d+)\\)", "", "!INSERT INTO DBA_RSRC_PLAN_DIRECTIVES "
            + "SELECT ?1, ?2, ?3, ?4, ?5 FROM DBA_RSRC_PLANS, DBA_RSRC_CONSUMER_GROUPS WHERE PLAN = ?1 AND "
            + "CONSUMER_GROUP = ?2"},
        {"CREATE DATABASE (?:IF NOT EXISTS )?%w" + CS, "", "!INSERT INTO PUBLIC.SCHEMA_CHARSETS SELECT UPPER(?1), "
            + "CHARACTER_SET_NAME, COLLATION_NAME " + COLLATION + " AND NOT EXISTS (SELECT 1 FROM "
            + "INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = UPPER(?1))", "EXECUTE IMMEDIATE 'CREATE SCHEMA IF NOT "
            + "EXISTS \"' || UPPER(?1) || '\"'"},
        {"ALTER DATABASE %w(?= .)" + CS, "", "!MERGE INTO PUBLIC.SCHEMA_CHARSETS KEY (SCHEMA_NAME) SELECT UPPER(?1), "
            + "CHARACTER_SET_NAME, COLLATION_NAME " + COLLATION + " AND EXISTS (SELECT 1 FROM "
            + "INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = UPPER(?1))"},
        {"DROP DATABASE (IF EXISTS )?%w", "", "EXECUTE IMMEDIATE 'DROP SCHEMA ' || COALESCE(?1, '') || '\"' || "
            + "UPPER(?2) || '\" CASCADE'", "DELETE FROM PUBLIC.SCHEMA_CHARSETS WHERE SCHEMA_NAME = UPPER(?2)"},
        {RM + "DELETE_PLAN_DIRECTIVE\\(%q, %q\\)", "", "!DELETE FROM DBA_RSRC_PLAN_DIRECTIVES WHERE PLAN = ?1 AND "
            + "GROUP_OR_SUBPLAN = ?2"},
        {ST + "GATHER_(?:TABLE|SCHEMA)_STATS\\(%q(?:, ?%q)?\\)", "", "!MERGE INTO OPTSTAT_TABLE(OWNER, TABLE_NAME, "
            + "NUM_ROWS, LAST_ANALYZED, TASK_ID) KEY(OWNER, TABLE_NAME) SELECT OWNER, TABLE_NAME, ROWS_NOW, NOW(), "
            + TASK + " FROM OPTSTAT_TABLES WHERE OWNER = UPPER(?1) AND TABLE_NAME = UPPER(COALESCE(?2, TABLE_NAME)) "
            + "AND LOCKED IS NULL", "INSERT INTO DBA_OB_TASK_OPT_STAT_GATHER_HISTORY SELECT TASK_ID, 'MANUAL GATHER', "
            + "'SUCCESS', COUNT(*), 0, MIN(LAST_ANALYZED), NOW() FROM OPTSTAT_TABLE WHERE TASK_ID = " + TASK
            + " GROUP BY TASK_ID"},
        {ST + "(UN)?LOCK_(?:TABLE|PARTITION)_STATS\\(%q, ?%q(?:, ?%q)?\\)", "", "!MERGE INTO OPTSTAT_TABLE(OWNER, "
            + "TABLE_NAME, LOCKED) KEY(OWNER, TABLE_NAME) SELECT OWNER, TABLE_NAME, CASEWHEN(?1 IS NULL, 'ALL', NULL) "
            + "FROM DBA_TAB_STATISTICS WHERE OWNER = UPPER(?2) AND TABLE_NAME = UPPER(?3) AND PARTITION_NAME IS NOT "
            + "DISTINCT FROM ?4"},
        {ST + "SET_(?:GLOBAL|TABLE)_PREFS\\((?:%q, ?%q, ?)?%q, ?%q\\)", "", "!MERGE INTO OPTSTAT_PREFS KEY(OWNER, "
            + "TABLE_NAME, PNAME) SELECT COALESCE(UPPER(?1), ''), COALESCE(UPPER(?2), ''), PNAME, ?4 FROM "
            + "OPTSTAT_PREFS WHERE OWNER = '' AND PNAME = UPPER(?3)"},
        {ST + "CANCEL_GATHER_STATS\\(%q\\)", "", "!UPDATE DBA_OB_TASK_OPT_STAT_GATHER_HISTORY SET STATUS = 'CANCELED', "
            + "END_TIME = NOW() WHERE TASK_ID = ?1 AND STATUS = 'RUNNING'"},
        {SC + "SET_ATTRIBUTE\\(%q, ?'NEXT_DATE', ?%q\\)", "", "!UPDATE DBA_SCHEDULER_WINDOWS SET NEXT_START_DATE = ?2 "
            + "WHERE WINDOW_NAME = UPPER(?1)"},
        {SC + "SET_ATTRIBUTE\\(%q, ?'DURATION', ?%q\\)", "", "!UPDATE DBA_SCHEDULER_WINDOWS SET DURATION = ?2 WHERE "
            + "WINDOW_NAME = UPPER(?1)"},
        {SC + "(EN|DIS)ABLE\\(%q\\)", "", "!UPDATE DBA_SCHEDULER_WINDOWS SET ENABLED = CASEWHEN(UPPER(?1) = 'EN', "
            + "'TRUE', 'FALSE') WHERE WINDOW_NAME = UPPER(?2)"},
        {"ALTER SYSTEM FLUSH PLAN CACHE SQL_ID ?= ?%q DATABASES ?= ?%q TENANT ?= ?%q", "", "DELETE FROM "
            + "GV$OB_PLAN_CACHE_PLAN_EXPLAIN e WHERE EXISTS (SELECT 1 FROM GV$OB_SQL_AUDIT a WHERE a.SQL_ID = ?1 AND "
            + "COALESCE(a.DB_NAME, ?2) = ?2 AND a.TENANT_NAME = ?3 AND a.TENANT_ID = e.TENANT_ID AND a.PLAN_ID = "
            + "e.PLAN_ID)"},
    };

    private final String name;
    private final long id;
    private final String url;
    private final Connection sys;
    private final Map<String, ObServer> servers = new LinkedHashMap<>();
    private long requestId;
    private ObCluster primary;
    private boolean standby;
    private boolean toPrimary;
    private static long lastScn;
    private final Deque<Object[]> log = new ArrayDeque<>();
    private final Map<Long, Object[]> sources = new HashMap<>();

    private ObCluster(String name, long id) throws SQLException {
        this.name = name;
        this.id = id;
        url = "jdbc:h2:mem:ob" + SEQUENCE.incrementAndGet() + "_%d;MODE=MySQL;DB_CLOSE_DELAY=-1;"
                + "NON_KEYWORDS=USER,VALUE;LOCK_TIMEOUT=10000";
        sys = tenantDatabase(1);
        sys.createStatement().execute(VIEWS);
    }

    static ObCluster join(String name, long id, ObServer server) {
        synchronized (CLUSTERS) {
            try {
                ObCluster cluster = CLUSTERS.get(name);
                if (cluster == null) {
                    CLUSTERS.put(name, cluster = new ObCluster(name, id));
                }
                cluster.servers.put(server.ip + ":" + server.rpcPort, server);
                cluster.upd("UPDATE DBA_OB_SERVERS SET START_SERVICE_TIME = NOW(), BUILD_VERSION = ? WHERE SVR_IP = ? "
                        + "AND SVR_PORT = ?", server.version, server.ip, server.rpcPort);
                cluster.refresh();
                return cluster;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static List<ObServer> serversAt(String ip) {
        synchronized (CLUSTERS) {
            return CLUSTERS.values().stream().flatMap(c -> c.servers.values().stream()).filter(s -> s.ip.equals(ip))
                    .toList();
        }
    }

    static ObServer server(String name, String address) {
        synchronized (CLUSTERS) {
            return CLUSTERS.containsKey(name) ? CLUSTERS.get(name).servers.get(address) : null;
        }
    }

    List<Map<String, Object>> metrics(ObServer server, int sessions, Map<String, String> sqlItems)
            throws SQLException {
        Map<String, String> labels = Map.of("cluster", name, "svr_ip", server.ip);
        List<Map<String, Object>> samples = new ArrayList<>();
        samples.add(Map.of("name", "ob_server_sessions", "labels", labels, "value", sessions));
        server.statements.forEach((tenant, count) -> samples.add(Map.of("name", "ob_sql_total", "labels",
                tenant(labels, tenant), "value", count.get())));
        synchronized (CLUSTERS) {
            for (Object[] row : query(sys, "SELECT t.TENANT_NAME, COUNT(*), SUM(c.MEMORY_SIZE) FROM DBA_OB_UNITS u "
                    + "JOIN DBA_OB_TENANTS t ON t.TENANT_ID = u.TENANT_ID JOIN DBA_OB_RESOURCE_POOLS p ON "
                    + "p.RESOURCE_POOL_ID = u.RESOURCE_POOL_ID JOIN DBA_OB_UNIT_CONFIGS c ON c.UNIT_CONFIG_ID = "
                    + "p.UNIT_CONFIG_ID WHERE u.SVR_IP = ? GROUP BY t.TENANT_NAME", server.ip)) {
                samples.add(Map.of("name", "ob_unit_count", "labels", tenant(labels, row[0]), "value", row[1]));
                samples.add(Map.of("name", "ob_unit_memory_bytes", "labels", tenant(labels, row[0]), "value", row[2]));
            }
            for (Map.Entry<String, String> item : sqlItems.entrySet()) {
                try (ResultSet rs = sys.createStatement().executeQuery(item.getValue())) {
                    while (rs.next()) {
                        Map<String, String> rowLabels = new HashMap<>(labels);
                        Map<String, Object> values = new HashMap<>();
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            String column = rs.getMetaData().getColumnLabel(i).toLowerCase();
                            if (rs.getObject(i) instanceof Number number) {
                                values.put(item.getKey() + "_" + column, number);
                            } else {
                                rowLabels.put(column, String.valueOf(rs.getObject(i)));
                            }
                        }
                        values.forEach((series, value) -> samples.add(Map.of("name", series, "labels", rowLabels,
                                "value", value)));
                    }
                }
            }
        }
        return samples;
    }

    private static Map<String, String> tenant(Map<String, String> labels, Object tenant) {
        Map<String, String> withTenant = new HashMap<>(labels);
        withTenant.put("tenant", String.valueOf(tenant));
        return withTenant;
    }

    void serverChanged() {
        synchronized (CLUSTERS) {
            try {
                refresh();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Drops the server; with the last one the cluster and its databases go. */
    void leave(ObServer server) {
        synchronized (CLUSTERS) {
            servers.remove(server.ip + ":" + server.rpcPort);
            // Data lives only in in-memory H2 databases: when the last server leaves, sys and
            // every tenant database are shut down and their rows are gone, where a real cluster
            // keeps its data on disk across restarts.
            if (servers.isEmpty() && CLUSTERS.remove(name, this)) {
                try {
                    for (Object[] tenant : rows("SELECT TENANT_ID FROM DBA_OB_TENANTS WHERE TENANT_ID <> 1")) {
                        shutdown((Long) tenant[0]);
                    }
                    sys.createStatement().execute("SHUTDOWN");
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Signs a session in as user@tenant#cluster and opens its tenant's database. */
    void signIn(Session s, String fullUser, byte[] seed, byte[] response, String db) throws SQLException {
        Matcher m = Pattern.compile("([^@#]+)(?:@([^#]+))?(?:#(.+))?").matcher(fullUser);
        check(m.matches(), "no user");
        s.user = m.group(1);
        s.tenant = m.group(2) == null ? "sys" : m.group(2);
        Object tenantId = m.group(3) != null && !m.group(3).equals(name) ? null : bootstrapped()
                ? one("SELECT TENANT_ID FROM DBA_OB_TENANTS WHERE TENANT_NAME = ?", s.tenant)
                : s.tenant.equals("sys") && s.user.equals("root") ? (Object) 1L : null;
        s.conn = tenantId == null ? null : connect((Long) tenantId);
        Object[] stored = s.conn == null ? null
                : first(query(s.conn, "SELECT AUTHENTICATION_STRING FROM mysql.user WHERE `USER` = ?", s.user));
        if (stored == null || !passwordMatches((String) stored[0], seed, response)) {
            throw new SQLException("Access denied for user '" + fullUser + "'", "28000", 1045);
        }
        s.tenantId = (Long) tenantId;
        use(s, db);
    }

    /** Whether the response is SHA1(password) XOR SHA1(seed + stored hash), the hash being SHA1(SHA1(password)). */
    public static boolean passwordMatches(String stored, byte[] seed, byte[] response) {
        if (stored.isEmpty() || response.length != 20) {
            return stored.isEmpty() && response.length == 0;
        }
        byte[] hash = HexFormat.of().parseHex(stored.substring(1));
        byte[] password = digest("SHA-1", seed, hash);
        for (int i = 0; i < password.length; i++) {
            password[i] ^= response[i];
        }
        return Arrays.equals(digest("SHA-1", password), hash);
    }

    public static byte[] digest(String algorithm, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void use(Session s, String db) throws SQLException {
        if (!db.isEmpty()) {
            s.conn.createStatement().execute("SET SCHEMA \"" + db.toUpperCase() + "\"");
            s.db = db;
        }
    }

    void audit(Session s, String sql, long time, long elapsed, int code, long affected, long returned)
            throws SQLException {
        s.server.statements.computeIfAbsent(s.tenant, t -> new AtomicLong()).incrementAndGet();
        // SQL_ID here is the MD5 of the exact text, so statements differing only in a constant get
        // separate ids, plans and audit rows; a real cluster hashes the parameterized statement,
        // its constants replaced.
        String sqlId = HexFormat.of().withUpperCase().formatHex(digest("MD5", sql.getBytes(StandardCharsets.UTF_8)));
        // a statement that a plan runs gets one, kept with its EXPLAIN in the plan cache
        // an outline on the SQL binds it to the plan of its hint
        Object[] outline = first(query(sys, "SELECT OUTLINE_CONTENT FROM CDB_OB_OUTLINES WHERE TENANT_ID = ? AND "
                + "SQL_ID = ?", s.tenantId, sqlId));
        String hint = outline == null ? "" : outline[0] + "\n";
        long planId = code == 0 && sql.trim().matches("(?is)(select|insert|update|delete)\\s.*")
                ? Math.abs((long) (sqlId + hint).hashCode()) : 0;
        String explain = null;
        if (planId != 0 && query(sys, "SELECT 1 FROM GV$OB_PLAN_CACHE_PLAN_EXPLAIN WHERE TENANT_ID = ? AND SVR_IP = ? "
                + "AND PLAN_ID = ?", s.tenantId, s.server.ip, planId).isEmpty()) {
            // The plan cache keeps H2's own EXPLAIN text, after any outline hint, as a single row
            // with PLAN_LINE_ID 0 rather than one row per operator; the hint changes only the plan
            // id and this text, not how H2 runs the statement.
            try (ResultSet rs = s.conn.createStatement().executeQuery("EXPLAIN " + sql)) {
                explain = rs.next() ? hint + rs.getString(1) : null;
            } catch (SQLException e) {
                explain = e.getMessage();
            }
        }
        synchronized (CLUSTERS) {
            upd("INSERT INTO GV$OB_SQL_AUDIT VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", s.server.ip,
                    s.server.rpcPort, ++requestId, s.tenantId, s.tenant, s.user, s.db, sqlId, sql, time, elapsed, code,
                    affected, returned, planId);
            if (explain != null) {
                upd("MERGE INTO GV$OB_PLAN_CACHE_PLAN_EXPLAIN KEY(TENANT_ID, SVR_IP, SVR_PORT, PLAN_ID) VALUES (?, ?, ?, ?, "
                        + "?, 0)", s.tenantId, s.server.ip,
                        s.server.rpcPort, planId, explain);
            }
            // Audit keeps only the newest 10000 requests, e.g. writing request 10005 deletes
            // requests 1 to 5, where a real cluster evicts audit rows by the memory it gives them.
            upd("DELETE FROM GV$OB_SQL_AUDIT WHERE REQUEST_ID <= ?", requestId - 10000);
        }
    }

    /** Runs a session's statement: a cluster-only one here, else in H2. */
    Object execute(Session s, String sql) throws SQLException {
        String n = sql.replaceAll("\\s+", " ");
        check(bootstrapped() || n.matches("(?i)ALTER SYSTEM BOOTSTRAP .*|SELECT 1"), "server is not bootstrapped");
        check(!n.matches("(?i)ALTER SYSTEM LOAD LICENSE .*"), "the stand-in verifies no licence");
        Long done;
        synchronized (CLUSTERS) {
            sync();
            check(!sources.containsKey(s.tenantId) || !n.matches(CHANGE), "the tenant is a standby, read only");
            sys.setAutoCommit(false);
            try {
                done = clusterStatement(s, n);
                sys.commit();
            } catch (SQLException | RuntimeException e) {
                sys.rollback();
                throw e;
            } finally {
                sys.setAutoCommit(true);
            }
        }
        Matcher m;
        if (done != null) {
            if (n.matches("(?i)(CREATE|ALTER) USER .*")) {
                StringBuilder users = new StringBuilder("DELETE FROM mysql.user;\n");
                for (Object[] u : query(s.conn, "SELECT * FROM mysql.user")) {
                    users.append("INSERT INTO mysql.user VALUES ('%s', '%s', '%s');\n".formatted(u));
                }
                synchronized (CLUSTERS) {
                    change(s.tenantId, users.toString());
                }
            }
            return done;
        } else if ((m = match(n, "SHOW PARAMETERS(?: LIKE %q)?")) != null) {
            return prepare(sys, "SELECT * FROM GV$OB_PARAMETERS WHERE SVR_IP = ? AND SVR_PORT = ? AND (SCOPE = "
                    + "'CLUSTER' OR TENANT_ID = ?) AND NAME LIKE ?", s.server.ip, s.server.rpcPort, s.tenantId,
                    m.group(1) == null ? "%" : unquote(m.group(1))).executeQuery();
        } else if ((m = match(n, "SELECT DBMS_STATS\\.GET_PREFS\\(%q\\)")) != null) {
            return prepare(s.conn, "SELECT PVAL FROM OPTSTAT_PREFS WHERE PNAME = UPPER(?) AND OWNER = '' AND "
                    + "TABLE_NAME = ''", unquote(m.group(1))).executeQuery();
        } else if ((m = match(n, "USE %w")) != null) {
            use(s, m.group(1));
            return 0L;
        }
        Statement st = s.conn.createStatement();
        try {
            // Only CHARACTER_SETS, COLLATIONS, SCHEMATA and STATISTICS are rewritten to
            // MySQL-shaped views; any other information_schema table is H2's own, with its own
            // columns and upper-case names.
            if (st.execute(sql.replaceAll("(?i)information_schema\\.(CHARACTER_SETS|COLLATIONS)\\b", "PUBLIC.$1")
                    .replaceAll("(?i)information_schema\\.SCHEMATA\\b", SCHEMATA)
                    .replaceAll("(?i)information_schema\\.STATISTICS\\b", STATISTICS))) {
                return st.getResultSet();
            }
        } catch (SQLException e) {
            if (e.getErrorCode() == 40001) {
                deadlock(s, sql, e);
            }
            throw e;
        }
        long count = st.getUpdateCount();
        st.close();
        if (sql.matches(CHANGE)) {
            synchronized (CLUSTERS) {
                change(s.tenantId, "SET SCHEMA \"" + (s.db == null ? "PUBLIC" : s.db.toUpperCase()) + "\";\n" + sql
                        + "\n;\n");
            }
        }
        return count;
    }

    private Long clusterStatement(Session s, String n) throws SQLException {
        Matcher m = match(n, "ALTER SYSTEM (?:ADD|REPLACE) ARBITRATION SERVICE .*'([^']*):(\\d+)'");
        if (m != null) {
            // Only a TCP connection within 2 seconds is tried; nothing checks that an arbitration
            // service answers on that port.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(m.group(1), Integer.parseInt(m.group(2))), 2000);
            } catch (IOException e) {
                check(false, "no arbitration service answers at " + m.group(1) + ":" + m.group(2));
            }
        }
        for (String[] rule : RULES) {
            if ((m = match(n, rule[0])) != null) {
                update(sys, "SET @T = ?", s.tenantId);
                for (String sql : Arrays.copyOfRange(rule, 2, rule.length)) {
                    try (PreparedStatement st = (sql.matches(".*(mysql\\.user|DBA_RSRC|SCHEMA|OPT_?STAT|SCHEDULER"
                            + "|TABLESPACE|CREATE TABLE).*") ? s.conn : sys).prepareStatement(
                            sql.replaceFirst("^!", ""))) {
                        for (int i = 1; i <= st.getParameterMetaData().getParameterCount(); i++) {
                            st.setString(i, unquote(m.group(i)));
                        }
                        check(st.executeUpdate() > 0 || !sql.startsWith("!") || n.matches("(?i).* IF (NOT )?EXISTS .*"),
                                "the cluster's state refuses: " + n);
                    }
                }
                String[] event = rule[1].split(" ");
                if (event.length == 3) {
                    event(s, event[0], event[1], event[2], unquote(m.group(1)));
                }
                refresh();
                return 0L;
            }
        }
        Long done = tenantStandby(s, n);
        done = done != null ? done : servers(s, n);
        done = done != null ? done : tenants(s, n);
        done = done != null ? done : mviews(s, n);
        done = done != null ? done : outlines(s, n);
        done = done != null ? done : backup(s, n);
        return done != null ? done : standby(s, n);
    }

    /** Outlines of the tenant's SQL, kept in sys; KILL ends a session of the tenant, rolling its transaction back. */
    private Long outlines(Session s, String n) throws SQLException {
        Matcher m = match(n, "CREATE OUTLINE %w ON %q USING HINT (/\\*\\+.*\\*/)");
        if (m != null) {
            check(query(sys, "SELECT 1 FROM CDB_OB_OUTLINES WHERE TENANT_ID = ? AND (OUTLINE_NAME = ? OR SQL_ID = ?)",
                    s.tenantId, m.group(1), unquote(m.group(2))).isEmpty(), "outline " + m.group(1) + " exists");
            update(sys, "INSERT INTO CDB_OB_OUTLINES VALUES (?, ?, ?, ?, ?, NOW())", s.tenantId, s.db, m.group(1),
                    unquote(m.group(2)), m.group(3));
        } else if ((m = match(n, "DROP OUTLINE %w")) != null) {
            check(update(sys, "DELETE FROM CDB_OB_OUTLINES WHERE TENANT_ID = ? AND OUTLINE_NAME = ?", s.tenantId,
                    m.group(1)) > 0, "outline " + m.group(1) + " does not exist");
        } else if ((m = match(n, "KILL (\\d+)")) != null) {
            update(s.conn, "CALL ABORT_SESSION(?)", Integer.valueOf(m.group(1)));
        } else {
            return null;
        }
        return 0L;
    }

    /** Materialized views, kept as tables of their queries' rows in the tenant. */
    private Long mviews(Session s, String n) throws SQLException {
        Matcher m = match(n, "CREATE MATERIALIZED VIEW %w(.*?) AS (SELECT .*)");
        if (m != null) {
            // The view is a plain table filled once; REFRESH always recomputes it completely
            // whatever method it names, and ON COMMIT or ON STATEMENT never refresh it on their
            // own as a real cluster does.
            s.conn.createStatement().execute("CREATE TABLE " + m.group(1) + " AS " + m.group(3));
            String method = find(m.group(2), "REFRESH (COMPLETE|FAST|FORCE)");
            String mode = find(m.group(2), " ON (DEMAND|COMMIT|STATEMENT)");
            update(s.conn, "INSERT INTO DBA_MVIEWS VALUES (CURRENT_SCHEMA, ?, ?, ?, ?, 'COMPLETE', NOW(), NOW())",
                    m.group(1), m.group(3), method == null ? "FORCE" : method.toUpperCase(),
                    mode == null ? "DEMAND" : mode.toUpperCase());
            return 0L;
        } else if ((m = match(n, "CALL DBMS_MVIEW\\.REFRESH\\(%q(?:, ?%q)?\\)")) == null) {
            return null;
        }
        Object[] mv = first(query(s.conn, "SELECT OWNER, MVIEW_NAME, QUERY FROM DBA_MVIEWS WHERE LOWER(?) IN "
                + "(LOWER(MVIEW_NAME), LOWER(OWNER || '.' || MVIEW_NAME))", unquote(m.group(1))));
        check(mv != null, "materialized view " + m.group(1) + " does not exist");
        String table = mv[0] + "." + mv[1];
        Timestamp start = new Timestamp(System.currentTimeMillis());
        Object initial = query(s.conn, "SELECT COUNT(*) FROM " + table).get(0)[0];
        update(s.conn, "DELETE FROM " + table);
        int rows = update(s.conn, "INSERT INTO " + table + " " + mv[2]);
        Timestamp end = new Timestamp(System.currentTimeMillis());
        update(s.conn, "INSERT INTO DBA_MVREF_STATS SELECT ?, ?, COALESCE(MAX(REFRESH_ID), 0) + 1, 'COMPLETE', ?, ?, "
                + "?, ?, ? FROM DBA_MVREF_STATS", mv[0], mv[1], start, end, (end.getTime() - start.getTime()) / 1000.0,
                initial, rows);
        update(s.conn, "UPDATE DBA_MVIEWS SET LAST_REFRESH_TYPE = 'COMPLETE', LAST_REFRESH_DATE = ?, "
                + "LAST_REFRESH_END_TIME = ? WHERE OWNER = ? AND MVIEW_NAME = ?", start, end, mv[0], mv[1]);
        return 0L;
    }

    /** Physical backups, done within the statement: a set is the tenant's SCRIPT and table list. */
    private Long backup(Session s, String n) throws SQLException {
        Matcher m = match(n, "ALTER SYSTEM DELETE BACKUPSET (\\d+)(?: TENANT ?= ?%w)?");
        if (m != null) {
            long tenantId = m.group(2) == null ? s.tenantId : tenantId(m.group(2));
            Object[] d = first(rows("SELECT URI FROM CDB_OB_BACKUP_STORAGE_INFO d JOIN CDB_OB_BACKUP_SET_FILES f ON "
                    + "f.TENANT_ID = d.TENANT_ID WHERE d.TENANT_ID = ? AND DEST_TYPE = 'BACKUP_DATA' AND BACKUP_SET_ID "
                    + "= ? AND FILE_STATUS = 'AVAILABLE'", tenantId, Long.valueOf(m.group(1))));
            check(d != null, 4018, "no backup set " + m.group(1));
            Timestamp start = new Timestamp(System.currentTimeMillis());
            for (String file : new String[] {"/tables", "/data.sql"}) {
                BackupStore.delete((String) d[0], "backup_set_" + m.group(1) + file);
            }
            BackupStore.file((String) d[0], "backup_sets", BackupStore.file((String) d[0], "backup_sets", null)
                    .replaceAll("(?m)^" + m.group(1) + " .*\n", ""));
            upd("UPDATE CDB_OB_BACKUP_SET_FILES SET FILE_STATUS = 'DELETED' WHERE TENANT_ID = ? AND BACKUP_SET_ID = ?",
                    tenantId, Long.valueOf(m.group(1)));
            upd("INSERT INTO CDB_OB_BACKUP_DELETE_JOB_HISTORY SELECT ?, COALESCE(MAX(JOB_ID), 0) + 1, 'DELETE "
                    + "BACKUP SET', 'COMPLETED', ?, NOW() FROM CDB_OB_BACKUP_DELETE_JOB_HISTORY", tenantId, start);
            return 0L;
        }
        m = match(n, "ALTER SYSTEM BACKUP( INCREMENTAL)?(?: TENANT ?= ?%w)?");
        if (m != null) {
            long tenantId = m.group(2) == null ? s.tenantId : tenantId(m.group(2));
            Object[] d = first(rows("SELECT URI, d.PATH, TENANT_NAME, (SELECT COALESCE(MAX(BACKUP_SET_ID), 0) + 1 "
                    + "FROM CDB_OB_BACKUP_SET_FILES f WHERE f.TENANT_ID = d.TENANT_ID) FROM CDB_OB_BACKUP_STORAGE_INFO "
                    + "d JOIN CDB_OB_ARCHIVELOG a ON a.TENANT_ID = d.TENANT_ID JOIN DBA_OB_TENANTS t ON t.TENANT_ID = "
                    + "d.TENANT_ID WHERE d.TENANT_ID = ? AND DEST_TYPE = 'BACKUP_DATA' AND a.STATUS = 'DOING'",
                    tenantId));
            check(d != null, 9026, "no data backup destination, or the log archive is not doing");
            Timestamp start = new Timestamp(System.currentTimeMillis());
            StringBuilder script = new StringBuilder();
            StringBuilder tables = new StringBuilder();
            String uri = (String) d[0];
            try (Connection conn = connect(tenantId)) {
                // A set is H2's SCRIPT of the whole tenant, so an INCREMENTAL backup holds as much
                // as a FULL one and differs only in its type label.
                query(conn, "SCRIPT").forEach(r -> script.append(r[0]).append(";\n"));
                query(conn, "SELECT LOWER(TABLE_SCHEMA || ' ' || TABLE_NAME) FROM INFORMATION_SCHEMA.TABLES WHERE "
                        + "TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'PUBLIC', 'MYSQL') "
                        + "ORDER BY 1").forEach(r -> tables.append(r[0]).append('\n'));
            }
            BackupStore.file(uri, "backup_set_" + d[3] + "/tables", tables.toString());
            BackupStore.file(uri, "backup_set_" + d[3] + "/data.sql", script.toString());
            long scn = archive(tenantId, "") * 1000;
            String type = m.group(1) == null ? "FULL" : "INCREMENTAL";
            String sets = BackupStore.file(uri, "backup_sets", null);
            BackupStore.file(uri, "backup_sets", (sets == null ? "" : sets) + d[3] + " " + type + " " + scn + " "
                    + script.length() + " " + d[2] + " " + tenantId + " " + name + "\n");
            upd("INSERT INTO CDB_OB_BACKUP_SET_FILES VALUES (?, ?, ?, ?, NOW(), 'SUCCESS', ?, ?, ?, 'AVAILABLE')",
                    tenantId, d[3], type, start, scn, script.length(), d[1] + "/backup_set_" + d[3]);
            return 0L;
        } else if ((m = match(n, "ALTER SYSTEM RECOVER TABLE ([\\w.*]+(?:, ?[\\w.*]+)*) TO TENANT %w FROM %q UNTIL "
                + "TIME ?= ?%q WITH %q")) != null) {
            return recover(s, m);
        } else if ((m = match(n, "ALTER SYSTEM RESTORE %w FROM %q(?: UNTIL TIME ?= ?%q)? WITH %q")) == null) {
            return null;
        }
        check(one("SELECT 1 FROM DBA_OB_TENANTS WHERE TENANT_NAME = ?", m.group(1)) == null, "the tenant exists");
        List<String> uris = uris(m.group(2));
        Timestamp time = m.group(3) == null ? null : Timestamp.valueOf(unquote(m.group(3)));
        String[] set = backupSet(uris, time);
        long tenantId = (Long) one("SELECT GREATEST(COALESCE(MAX(TENANT_ID), 0), 1000) + 1 FROM DBA_OB_TENANTS");
        Timestamp start = new Timestamp(System.currentTimeMillis());
        // The restore finishes inside the statement and is recorded as SUCCESS at once, so
        // CDB_OB_RESTORE_PROGRESS never shows it, unlike a real restore, which runs as a
        // background job.
        addTenant(tenantId, m.group(1), "USER", find(unquote(m.group(4)), "pool_list=([^&]+)"));
        try (Connection conn = connect(tenantId)) {
            upd("UPDATE DBA_OB_TENANTS SET SYNC_SCN = ? WHERE TENANT_ID = ?", replay(conn, uris, set, time), tenantId);
        }
        restored(s, m.group(1), tenantId, uris, set, time, start);
        return 0L;
    }

    /**
     * Recovers databases and tables into an existing tenant: an auxiliary database restored up to the time, whose
     * tables are copied with their rows.
     */
    private long recover(Session s, Matcher m) throws SQLException {
        long target = tenantId(m.group(2));
        check(one("SELECT 1 FROM DBA_OB_RESOURCE_POOLS WHERE NAME = ? AND TENANT_ID IS NULL", find(unquote(m.group(5)),
                "pool_list=([^&]+)")) != null, "the auxiliary tenant's resource pool does not exist or is in use");
        List<String> uris = uris(m.group(3));
        Timestamp time = Timestamp.valueOf(unquote(m.group(4)));
        String[] set = backupSet(uris, time);
        Timestamp start = new Timestamp(System.currentTimeMillis());
        List<String> tables = new ArrayList<>();
        try (Connection aux = DriverManager.getConnection("jdbc:h2:mem:;MODE=MySQL;NON_KEYWORDS=USER,VALUE");
                Connection conn = connect(target)) {
            replay(aux, uris, set, time);
            for (String item : m.group(1).toUpperCase().split(", ?")) {
                String[] t = item.split("\\.");
                List<Object[]> found = query(aux, "SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES "
                        + "WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = ?1 AND ?2 IN ('*', TABLE_NAME)", t[0],
                        t[1]);
                check(!found.isEmpty(), 1146, "Table '" + item.toLowerCase() + "' doesn't exist in the backup");
                for (Object[] f : found) {
                    check(query(conn, "SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME "
                            + "= ?", f).isEmpty(), 1050, "Table '" + (f[0] + "." + f[1]).toLowerCase() + "' already "
                            + "exists");
                    tables.add("\"" + f[0] + "\".\"" + f[1] + "\"");
                }
            }
            StringBuilder script = new StringBuilder();
            query(aux, "SCRIPT NOPASSWORDS NOSETTINGS NOVERSION TABLE " + String.join(", ", tables))
                    .forEach(r -> script.append(r[0]).append('\n'));
            // constraints and indexes get names of the target's schema
            conn.createStatement().execute(script.toString().replaceAll("(ADD) CONSTRAINT \"[^\"]+\"\\.\"[^\"]+\"|"
                    + "(INDEX) \"[^\"]+\"\\.\"[^\"]+\"", "$1$2"));
        }
        long job = (Long) one("SELECT COALESCE(MAX(JOB_ID), 0) + 1 FROM CDB_OB_RECOVER_TABLE_JOB_HISTORY");
        restored(s, "AUX_RECOVER$" + job, null, uris, set, time, start);
        upd("INSERT INTO CDB_OB_RECOVER_TABLE_JOB_HISTORY VALUES (?, ?, ?, ?, ?, 'SUCCESS', ?, ?, NOW())", target, job,
                "AUX_RECOVER$" + job, m.group(2), time, m.group(1), start);
        return 0L;
    }

    /** The backup paths a restore from the URIs reads. */
    private List<String> uris(String from) throws SQLException {
        List<String> uris = new ArrayList<>(List.of(unquote(from).split(",")));
        rows("SELECT URI FROM RESTORE_SOURCE").forEach(r -> uris.add((String) r[0]));
        return uris;
    }

    /** The SCN (nanoseconds) of a time, the largest without one. */
    private static long scn(Timestamp time) {
        return time == null ? Long.MAX_VALUE : time.getTime() * 1000000 + time.getNanos() % 1000000;
    }

    /** The last backup set at the first path ended by the time. */
    private static String[] backupSet(List<String> uris, Timestamp time) throws SQLException {
        String sets = BackupStore.file(uris.get(0), "backup_sets", null);
        String[] set = sets == null ? null : sets.lines().map(l -> l.split(" "))
                .filter(r -> Long.parseLong(r[2]) <= scn(time)).reduce((a, b) -> b).orElse(null);
        check(set != null, 9075, "no backup set ends before the restore time");
        return set;
    }

    /** Runs the set's data in the database, then the log pieces at the other paths ended after it, by the time. */
    private static long replay(Connection conn, List<String> uris, String[] set, Timestamp time) throws SQLException {
        long last = Long.parseLong(set[2]);
        try (Statement st = conn.createStatement()) {
            st.execute(BackupStore.file(uris.get(0), "backup_set_" + set[0] + "/data.sql", null));
            for (int u = 1; u < uris.size(); u++) {
                String piece;
                for (int p = 1; (piece = BackupStore.file(uris.get(u), "piece_" + p, null)) != null; p++) {
                    long end = Long.parseLong(piece.substring(piece.indexOf(' ') + 1, piece.indexOf('\n')));
                    if (end > Long.parseLong(set[2]) && end <= scn(time) && piece.endsWith(";\n")) {
                        st.execute(piece.substring(piece.indexOf('\n') + 1));
                        last = end;
                    }
                }
            }
        }
        return last;
    }

    /** Records a restore job done. */
    private void restored(Session s, String tenant, Long tenantId, List<String> uris, String[] set, Timestamp time,
            Timestamp start) throws SQLException {
        upd("INSERT INTO CDB_OB_RESTORE_HISTORY VALUES (?, (SELECT COALESCE(MAX(JOB_ID), 0) + 1 FROM "
                + "CDB_OB_RESTORE_HISTORY), ?, ?, ?, ?, ?, REGEXP_SUBSTR(?, '^[^?]*'), ?, 'SUCCESS', ?, NOW(), ?)",
                s.tenantId, tenant, tenantId, set[4], set[5], set[6], uris.get(0), time, start, set[0]);
    }

    /**
     * While the tenant's log archive is doing, writes its changing statements since the checkpoint, then the one given,
     * as a log piece.
     */
    private long archive(long tenantId, String statement) throws SQLException {
        Object[] a = first(rows("SELECT URI, CHECKPOINT_SCN, USED_PIECE_ID + 1, CHECKPOINT_SCN / 1000 FROM "
                + "CDB_OB_ARCHIVELOG a JOIN CDB_OB_BACKUP_STORAGE_INFO d ON d.TENANT_ID = a.TENANT_ID AND DEST_TYPE = "
                + "'ARCHIVE_LOG' WHERE a.TENANT_ID = ? AND STATUS = 'DOING'", tenantId));
        long to = tick();
        if (a != null) {
            String piece = a[1] + " " + to * 1000 + "\n" + one("SELECT COALESCE(LISTAGG('SET SCHEMA \"' || "
                    + "UPPER(COALESCE(DB_NAME, 'PUBLIC')) || '\";' || CHAR(10) || QUERY_SQL || CHAR(10) || ';' || "
                    + "CHAR(10), '') WITHIN GROUP (ORDER BY REQUEST_ID), '') FROM GV$OB_SQL_AUDIT WHERE TENANT_ID = ? "
                    + "AND REQUEST_TIME > ? AND REQUEST_TIME <= ? AND RET_CODE = 0 AND REGEXP_LIKE(QUERY_SQL, ?)",
                    tenantId, a[3], to, CHANGE) + statement;
            // A new piece is written for every archived change and every backup, so the
            // piece_switch_interval kept in CDB_OB_ARCHIVE_DEST is never used to switch pieces.
            BackupStore.file((String) a[0], "piece_" + a[2], piece);
            upd("UPDATE CDB_OB_ARCHIVELOG_SUMMARY SET CHECKPOINT_SCN = ?, CHECKPOINT_SCN_DISPLAY = ?, USED_PIECE_ID = "
                    + "?, OUTPUT_BYTES = OUTPUT_BYTES + ? WHERE TENANT_ID = ? AND STATUS = 'DOING'", to * 1000,
                    new Timestamp(to / 1000), a[2], piece.length(), tenantId);
        }
        return to;
    }

    /** Records a deadlock that H2 broke while the detector runs. */
    private void deadlock(Session s, String sql, SQLException e) throws SQLException {
        // H2 breaks the deadlock whatever _lcl_op_interval says; a value starting with 0 only
        // skips the history rows, where on a real cluster it turns the detector off and the
        // transactions keep waiting for their locks.
        List<Matcher> waits = e.getCause() == null || one("SELECT 1 FROM GV$OB_PARAMETERS WHERE NAME = "
                + "'_lcl_op_interval' AND VALUE LIKE '0%'") != null ? List.of() : e.getCause().getMessage().lines()
                .map(Pattern.compile("Transaction (\\d+) attempts to update map <([^>]*)> entry with key <([^>]*)>")
                        ::matcher).filter(Matcher::find).toList();
        Object event = one("SELECT COALESCE(MAX(EVENT_ID), 0) + 1 FROM CDB_OB_DEADLOCK_EVENT_HISTORY");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (int i = 0; i < waits.size(); i++) {
            Matcher w = waits.get(i);
            upd("INSERT INTO CDB_OB_DEADLOCK_EVENT_HISTORY VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'transaction', ?, ?, ?, ?)",
                    s.tenantId, event, s.server.ip, s.server.rpcPort, now, i, waits.size(), i == 0 ? "victim"
                    : "witness", "trans_id:" + w.group(1), w.group(2) + " key " + w.group(3),
                    i == 0 ? "current_sql" : null, i == 0 ? sql : null);
        }
    }

    private Long servers(Session s, String n) throws SQLException {
        Matcher m;
        if ((m = match(n, "ALTER SYSTEM BOOTSTRAP (.*)")) != null) {
            check(!bootstrapped(), "the cluster is already bootstrapped");
            List<Object[]> list = new ArrayList<>();
            for (Matcher z = Pattern.compile("(?i)ZONE " + Q + " SERVER " + Q).matcher(m.group(1)); z.find(); ) {
                list.add(new Object[] {observer(unquote(z.group(2))), unquote(z.group(1))});
            }
            check(!list.isEmpty(), "no server to bootstrap");
            Set<String> zones = new LinkedHashSet<>();
            List<String> rootServices = new ArrayList<>();
            for (Object[] server : list) {
                ObServer o = (ObServer) server[0];
                if (zones.add((String) server[1])) {
                    upd("INSERT INTO DBA_OB_ZONES VALUES (?, 'ACTIVE', '', 'sys_region', 'ReadWrite')", server[1]);
                }
                addServer(o, (String) server[1], rootServices.isEmpty());
                rootServices.add(o.ip + ":" + o.rpcPort + ":" + o.sqlPort);
            }
            upd("UPDATE GV$OB_PARAMETERS SET VALUE = ? WHERE NAME = 'rootservice_list'",
                    String.join(";", rootServices));
            roles();
            upd("INSERT INTO DBA_OB_UNIT_CONFIGS VALUES (1, 'sys_unit_config', 1, 1, 2147483648, 6442450944, 10000, "
                    + "10000, NULL)");
            upd("INSERT INTO DBA_OB_RESOURCE_POOLS VALUES (1, 'sys_pool', NULL, 1, 1, ?)", String.join(";", zones));
            addTenant(1, "sys", "SYS", "sys_pool");
            return event(s, "root_service", "bootstrap", "rootservice_list", String.join(";", rootServices));
        } else if ((m = match(n, "ALTER SYSTEM ADD SERVER %q(?: ZONE %q)?")) != null) {
            ObServer o = observer(unquote(m.group(1)));
            String zone = m.group(2) == null ? o.zone : unquote(m.group(2));
            check(one("SELECT 1 FROM DBA_OB_SERVERS WHERE SVR_IP = ? AND SVR_PORT = ?", o.ip, o.rpcPort) == null
                    && one("SELECT 1 FROM DBA_OB_ZONES WHERE ZONE = ?", zone) != null,
                    "the server is in the cluster, or its zone is not");
            addServer(o, zone, false);
            return event(s, "server", "add_server", "server", unquote(m.group(1)));
        } else if ((m = match(n, "ALTER SYSTEM RUN UPGRADE JOB %q")) != null) {
            // Nothing is upgraded: the job only sets min_observer_version to the lowest
            // BUILD_VERSION and logs an event.
            String min = rows("SELECT BUILD_VERSION FROM DBA_OB_SERVERS").stream().map(r -> (String) r[0])
                    .min(ObServer::compareVersions).orElseThrow();
            upd("UPDATE GV$OB_PARAMETERS SET VALUE = ? WHERE NAME = 'min_observer_version'", min);
            return event(s, "upgrade", "run_upgrade_job", "job", unquote(m.group(1)), "min_observer_version", min);
        } else if ((m = match(n, "ALTER SYSTEM SET (.*?)(?:,? (SERVER|TENANT) ?= ?'?([^',]+?)'?)?")) == null) {
            return null;
        }
        String scope = m.group(2) == null ? "" : m.group(2).toUpperCase();
        for (Matcher p = Pattern.compile("(\\w+) ?= ?(?:" + Q + "|([^, ]+))").matcher(m.group(1)); p.find(); ) {
            String value = p.group(2) != null ? unquote(p.group(2)) : p.group(3);
            List<Object> args = new ArrayList<>(List.of(value, p.group(1)));
            if (!scope.isEmpty() || s.tenantId != 1) {
                args.addAll(List.of(scope.isEmpty() ? String.valueOf(s.tenantId)
                        : scope.equals("TENANT") ? String.valueOf(tenantId(m.group(3))) : m.group(3)));
            }
            // Any value is stored as given: neither the ranges quoted in INFO nor the parameter's
            // type are checked, where a real cluster refuses an invalid value.
            check(upd("UPDATE GV$OB_PARAMETERS SET VALUE = ? WHERE LOWER(NAME) = LOWER(?) AND " + switch (scope) {
                case "SERVER" -> "SCOPE = 'CLUSTER' AND SVR_IP || ':' || SVR_PORT = ?";
                default -> args.size() == 2 ? "(SCOPE = 'CLUSTER' OR TENANT_ID = 1)" : "TENANT_ID = ?";
            }, args.toArray()) > 0, 4028, "invalid parameter " + p.group(1));
            event(s, "parameter", "set_parameter", "name", p.group(1), "value", value);
        }
        return 0L;
    }

    /** Adds a server row and its parameters. */
    private void addServer(ObServer o, String zone, boolean rootServer) throws SQLException {
        upd("INSERT INTO DBA_OB_SERVERS VALUES (?, ?, ?, ?, 'INACTIVE', ?, NOW(), NULL, ?)", o.ip, o.rpcPort, o.sqlPort,
                zone, rootServer ? "YES" : "NO", o.version);
        Map<String, String> values = new LinkedHashMap<>();
        for (String value : ("cluster=" + name + ",cluster_id=" + id + ",memory_limit=0M,system_memory=0M,cpu_count=0,"
                + "datafile_size=0M,log_disk_size=0M,enable_cgroup=True,rootservice_list=,ssl_client_authentication="
                + "False,min_observer_version=" + o.version + ",enable_syslog_recycle=False,max_syslog_file_count=0,"
                + "large_query_threshold=5s,trace_log_slow_query_watermark=1s,major_freeze_duty_time=02:00,"
                + "major_compact_trigger=0,enable_sql_audit=True,_lcl_op_interval=30ms")
                .split(",")) {
            values.put(value.split("=", 2)[0], value.split("=", 2)[1]);
        }
        for (Object[] row : rows("SELECT NAME, VALUE FROM GV$OB_PARAMETERS WHERE SCOPE = 'CLUSTER'")) {
            values.put((String) row[0], (String) row[1]);
        }
        values.putAll(o.parameters);
        Object[] server = {o.ip, o.rpcPort, zone};
        for (Map.Entry<String, String> value : values.entrySet()) {
            parameter(server, null, value.getKey(), value.getValue());
        }
        for (Object[] tenant : rows("SELECT TENANT_ID FROM DBA_OB_TENANTS")) {
            tenantParameters(server, tenant[0]);
        }
        refresh();
    }

    /** The parameters each tenant has on each server. */
    private void tenantParameters(Object[] server, Object tenantId) throws SQLException {
        parameter(server, tenantId, "max_partition_num", "8192");
        parameter(server, tenantId, "resource_manager_plan", "");
        parameter(server, tenantId, "tde_method", "none");
        parameter(server, tenantId, "external_kms_info", "");
    }

    /** A parameter row; its type told by its value, its info from INFO. */
    private void parameter(Object[] server, Object tenantId, String name, String value) throws SQLException {
        // DATA_TYPE is guessed once from the starting value's form, e.g. '30ms' gives TIME, '0M'
        // CAPACITY, 'True' BOOL and '' STRING, and DEFAULT_VALUE is that same starting value, so
        // for a server added later it is the cluster's current value or the server's own, not a
        // fixed default per parameter.
        upd("INSERT INTO GV$OB_PARAMETERS VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", server[0], server[1], server[2],
                tenantId == null ? "CLUSTER" : "TENANT", tenantId, name, value.matches("True|False") ? "BOOL"
                        : value.matches("\\d+") ? "INT" : value.matches("\\d+[KMGT]") ? "CAPACITY"
                        : value.matches("\\d+(us|ms|s|m|h|d)") ? "TIME" : "STRING", value, INFO.getOrDefault(name, ""),
                name.startsWith("cluster") ? "STATIC_EFFECTIVE" : "DYNAMIC_EFFECTIVE", value);
    }

    private Long tenants(Session s, String n) throws SQLException {
        Matcher m;
        if ((m = match(n, "CREATE RESOURCE UNIT %w (.*)")) != null) {
            Map<String, String> v = new HashMap<>();
            for (Matcher p = Pattern.compile("(\\w+) ?= ?'?([\\w.]+)'?").matcher(m.group(2)); p.find(); ) {
                v.put(p.group(1).toUpperCase(), p.group(2));
            }
            check(v.containsKey("MAX_CPU") && v.containsKey("MEMORY_SIZE") && one("SELECT 1 FROM DBA_OB_UNIT_CONFIGS "
                    + "WHERE NAME = ?", m.group(1)) == null, "the unit exists, or has no MAX_CPU or MEMORY_SIZE");
            long memory = bytes(v.get("MEMORY_SIZE"));
            String iops = String.valueOf((long) (Double.parseDouble(v.get("MAX_CPU")) * 10000));
            upd("INSERT INTO DBA_OB_UNIT_CONFIGS SELECT COALESCE(MAX(UNIT_CONFIG_ID), 0) + 1, ?, ?, ?, ?, ?, ?, ?, ? "
                    + "FROM DBA_OB_UNIT_CONFIGS", m.group(1), v.get("MAX_CPU"), v.getOrDefault("MIN_CPU",
                    v.get("MAX_CPU")), memory, v.containsKey("LOG_DISK_SIZE") ? bytes(v.get("LOG_DISK_SIZE"))
                    : 3 * memory, v.getOrDefault("MAX_IOPS", iops), v.getOrDefault("MIN_IOPS", iops),
                    v.containsKey("DATA_DISK_SIZE") ? bytes(v.get("DATA_DISK_SIZE")) : null);
            return 0L;
        } else if ((m = match(n, "CREATE TENANT (IF NOT EXISTS )?%w (.*)")) != null) {
            if (one("SELECT 1 FROM DBA_OB_TENANTS WHERE TENANT_NAME = ?", m.group(2)) != null) {
                check(m.group(1) != null, "tenant " + m.group(2) + " exists");
                return 0L;
            }
            // Only RESOURCE_POOL_LIST is read: every tenant gets primary zone RANDOM, locality
            // FULL{1} in each pool zone and MySQL mode, and options such as PRIMARY_ZONE, LOCALITY
            // or an Oracle compatibility mode are ignored.
            String pools = find(m.group(3), "RESOURCE_POOL_LIST ?= ?\\(([^)]*)\\)");
            check(pools != null, "no RESOURCE_POOL_LIST");
            // User tenants get the next id above the highest, e.g. GREATEST(1, 1000) + 1 = 1001
            // for the first after sys, then 1002, with no meta tenants, where a real cluster gives
            // user tenants even ids, each with a meta tenant one below.
            long tenantId = (Long) one("SELECT GREATEST(COALESCE(MAX(TENANT_ID), 0), 1000) + 1 FROM DBA_OB_TENANTS");
            addTenant(tenantId, m.group(2), "USER", pools.replaceAll("[`'\\s]", ""));
            tenantDatabase(tenantId).close();
            return event(s, "tenant", "create_tenant", "tenant_id", tenantId, "tenant_name", m.group(2));
        } else if ((m = match(n, "DROP TENANT (IF EXISTS )?%w(?: FORCE)?")) != null) {
            Object tenantId = one("SELECT TENANT_ID FROM DBA_OB_TENANTS WHERE TENANT_NAME = ? AND TENANT_ID <> 1",
                    m.group(2));
            check(tenantId != null || m.group(1) != null, "no user tenant " + m.group(2));
            if (tenantId != null) {
                for (String table : List.of("DBA_OB_TENANTS", "DBA_OB_UNITS", "CDB_OB_MAJOR_COMPACTION",
                        "GV$OB_PARAMETERS", "CDB_OB_BACKUP_STORAGE_INFO", "CDB_OB_DEADLOCK_EVENT_HISTORY",
                        "CDB_OB_LOG_RESTORE_SOURCE")) {
                    upd("DELETE FROM " + table + " WHERE TENANT_ID = ?", tenantId);
                }
                upd("UPDATE DBA_OB_RESOURCE_POOLS SET TENANT_ID = NULL WHERE TENANT_ID = ?", tenantId);
                refresh();
                sources.remove(tenantId);
                shutdown((Long) tenantId);
                event(s, "tenant", "drop_tenant", "tenant_id", tenantId, "tenant_name", m.group(2));
            }
            return 0L;
        }
        return null;
    }

    /** Adds a tenant on its pools: in each pool zone, units on its first UNIT_COUNT servers. */
    private void addTenant(long tenantId, String tenant, String type, String pools) throws SQLException {
        Set<String> zones = new LinkedHashSet<>();
        for (String pool : pools.split(",")) {
            Object[] p = first(rows("SELECT RESOURCE_POOL_ID, UNIT_COUNT, ZONE_LIST FROM DBA_OB_RESOURCE_POOLS WHERE "
                    + "NAME = ? AND TENANT_ID IS NULL", pool));
            check(p != null, "resource pool " + pool + " does not exist or is in use");
            upd("UPDATE DBA_OB_RESOURCE_POOLS SET TENANT_ID = ? WHERE RESOURCE_POOL_ID = ?", tenantId, p[0]);
            for (String zone : ((String) p[2]).split(";")) {
                List<Object[]> hosts = rows("SELECT SVR_IP, SVR_PORT FROM DBA_OB_SERVERS WHERE ZONE = ? "
                        + "ORDER BY SVR_IP, SVR_PORT LIMIT ?", zone, p[1]);
                check(hosts.size() == (Long) p[1], "zone " + zone + " has fewer servers than the pool's units");
                for (Object[] host : hosts) {
                    upd("INSERT INTO DBA_OB_UNITS SELECT COALESCE(MAX(UNIT_ID), 0) + 1, ?, ?, ?, ?, ?, 'ACTIVE', NULL, "
                            + "NULL FROM DBA_OB_UNITS", tenantId, p[0], zone, host[0], host[1]);
                }
                zones.add("FULL{1}@" + zone);
            }
        }
        upd("INSERT INTO DBA_OB_TENANTS VALUES (?, ?, ?, 'RANDOM', ?, 'NORMAL', 'PRIMARY', 'MYSQL', 'NO', NOW(), "
                + "'NORMAL', NULL, NULL, 'MAXIMUM_PERFORMANCE', 0)", tenantId, tenant, type, String.join(", ", zones));
        upd("INSERT INTO CDB_OB_MAJOR_COMPACTION VALUES (?, 1, NOW(), 1, 1, NOW(), NOW(), 'IDLE', 'NO', 'NO')",
                tenantId);
        for (Object[] server : rows("SELECT SVR_IP, SVR_PORT, ZONE FROM DBA_OB_SERVERS")) {
            tenantParameters(server, tenantId);
        }
        refresh();
    }

    /** Standby tenants: one restored from the primary's backup applies the primary's changes in order. */
    private Long tenantStandby(Session s, String n) throws SQLException {
        Matcher m = match(n, "ALTER SYSTEM (SET LOG_RESTORE_SOURCE ?= ?%q|SET RECOVERY_DELAY ?= ?'(\\d+)s?'|SET "
                + "PROTECTION_MODE ?= ?'(MAXIMUM_(?:PERFORMANCE|AVAILABILITY|PROTECTION))'|RECOVER STANDBY|"
                + "SWITCHOVER TO (?:PRIMARY|STANDBY)|ACTIVATE STANDBY) TENANT ?= ?%w( UNTIL UNLIMITED| CANCEL)?");
        if (m == null) {
            return null;
        }
        long tenantId = tenantId(m.group(5));
        String action = m.group(1).toUpperCase();
        Object[] t = first(rows("SELECT TENANT_ROLE = 'STANDBY', SYNC_SCN FROM DBA_OB_TENANTS WHERE TENANT_ID = ?",
                tenantId));
        Object[] source = sources.get(tenantId);
        String set = "UPDATE DBA_OB_TENANTS SET %s WHERE TENANT_ID = ?";
        if (m.group(3) != null || m.group(4) != null) {
            upd(set.formatted(m.group(3) != null ? "RECOVERY_DELAY = ?" : "PROTECTION_MODE = UPPER(?)"),
                    m.group(3) != null ? m.group(3) : m.group(4), tenantId);
        } else if (m.group(2) != null) {
            Matcher v = Pattern.compile("(?i)SERVICE=(\\S+) USER=(\\w+)@(\\w+) PASSWORD=(.*)").matcher(
                    unquote(m.group(2)));
            boolean clear = m.group(2).isEmpty();
            check(clear ? (Boolean) t[0] : v.matches() && t[1] != null, "not a standby or restored tenant, or not "
                    + "SERVICE=ip:port[;ip:port...] USER=user@tenant PASSWORD=password");
            sources.remove(tenantId);
            upd("DELETE FROM CDB_OB_LOG_RESTORE_SOURCE WHERE TENANT_ID = ?", tenantId);
            if (!clear) {
                List<String> addresses = List.of(v.group(1).split(";"));
                ObCluster p = CLUSTERS.values().stream().filter(c -> c.servers.values().stream().anyMatch(o ->
                        o.isRunning() && addresses.contains(o.ip + ":" + o.sqlPort))).findFirst().orElse(null);
                check(p != null, "no observer answers at " + v.group(1));
                Object[] pt = first(p.rows("SELECT TENANT_ID FROM DBA_OB_TENANTS WHERE TENANT_NAME = ? AND "
                        + "TENANT_ROLE = 'PRIMARY'", v.group(3)));
                check(pt != null, "no primary tenant " + v.group(3) + " at " + v.group(1));
                try (Connection conn = p.connect((Long) pt[0])) {
                    check(!query(conn, "SELECT 1 FROM mysql.user WHERE `USER` = ?1 AND AUTHENTICATION_STRING = "
                            + PASSWORD, v.group(2), null, v.group(4)).isEmpty(), 1045, "Access denied for user '"
                            + v.group(2) + "@" + v.group(3) + "'");
                }
                sources.put(tenantId, new Object[] {p, pt[0]});
                upd("INSERT INTO CDB_OB_LOG_RESTORE_SOURCE VALUES (?, 1, 'SERVICE', ?, NULL)", tenantId,
                        v.group(0).replaceFirst("(?i)PASSWORD=.*", "PASSWORD=******"));
                upd(set.formatted("TENANT_ROLE = 'STANDBY', RECOVERY_STATUS = COALESCE(RECOVERY_STATUS, "
                        + "'CANCELED')"), tenantId);
            }
        } else if (action.startsWith("RECOVER")) {
            boolean run = " UNTIL UNLIMITED".equalsIgnoreCase(m.group(6));
            check((Boolean) t[0] && m.group(6) != null && (!run || source != null), "not a standby tenant with a "
                    + "log restore source");
            upd(set.formatted("RECOVERY_STATUS = ?"), run ? "RUNNING" : "CANCELED", tenantId);
            upd("UPDATE CDB_OB_LOG_RESTORE_SOURCE SET RECOVERY_UNTIL_SCN = ? WHERE TENANT_ID = ?",
                    run ? 4611686018427387903L : t[1], tenantId);
        } else if (action.endsWith("TO STANDBY")) {
            check(!(Boolean) t[0] && tenantId != 1, "not a primary user tenant");
            upd(set.formatted("TENANT_ROLE = 'STANDBY', RECOVERY_STATUS = 'CANCELED', SYNC_SCN = ?"),
                    tick() * 1000, tenantId);
        } else {
            boolean activate = action.startsWith("ACTIVATE");
            check((Boolean) t[0] && (activate || source != null && Boolean.TRUE.equals(((ObCluster) source[0]).one(
                    "SELECT TENANT_ROLE = 'STANDBY' FROM DBA_OB_TENANTS WHERE TENANT_ID = ?", source[1]))),
                    "not a standby tenant, or its primary has not switched over to standby");
            if (!activate) {
                apply(tenantId, true);
            }
            sources.remove(tenantId);
            upd("DELETE FROM CDB_OB_LOG_RESTORE_SOURCE WHERE TENANT_ID = ?", tenantId);
            upd(set.formatted("TENANT_ROLE = 'PRIMARY', RECOVERY_STATUS = NULL"), tenantId);
        }
        return 0L;
    }

    /** Now, in microseconds (the time of SQL audit rows, and of SCNs / 1000). */
    static long micros() {
        Instant now = Instant.now();
        return now.getEpochSecond() * 1000000 + now.getNano() / 1000;
    }

    private static long tick() {
        return lastScn = Math.max(lastScn + 1, micros());
    }

    /** Archives a change of the tenant and adds it to the tenant's log. */
    private void change(long tenantId, String statement) throws SQLException {
        log.add(new Object[] {tenantId, archive(tenantId, statement) * 1000, statement});
        // The log is kept in memory and holds the cluster's newest 100000 changes over all tenants
        // together; older ones drop out and are never replayed to a standby or binlog instance
        // that is behind, where a real cluster keeps its log on disk.
        if (log.size() > 100000) {
            log.poll();
        }
    }

    /** The tenant's changes {Long scn, String statement} after the SCN, oldest first. */
    public static List<Object[]> changes(String clusterName, String tenantName, long afterScn) {
        synchronized (CLUSTERS) {
            ObCluster c = CLUSTERS.get(clusterName);
            try {
                check(c != null, "cluster " + clusterName + " does not exist");
                Long tenantId = c.tenantId(tenantName);
                return c.log.stream().filter(e -> e[0].equals(tenantId) && (Long) e[1] > afterScn)
                        .map(e -> new Object[] {e[1], e[2]}).toList();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /** Applies to each recovering standby tenant of every cluster its primary's changes old enough. */
    private static void sync() {
        for (ObCluster c : CLUSTERS.values()) {
            for (Long tenantId : c.sources.keySet()) {
                try {
                    c.apply(tenantId, false);
                } catch (SQLException e) {
                    // stays at the change that fails, as a real standby's replay does
                }
            }
        }
    }

    /** Applies the primary tenant's changes after the standby's SYNC_SCN. */
    private void apply(long tenantId, boolean all) throws SQLException {
        Object[] source = sources.get(tenantId);
        Object[] t = first(rows("SELECT SYNC_SCN, RECOVERY_DELAY FROM DBA_OB_TENANTS WHERE TENANT_ID = ? AND "
                + "(RECOVERY_STATUS = 'RUNNING' OR ?)", tenantId, all));
        if (t == null) {
            return;
        }
        long until = all ? Long.MAX_VALUE : (System.currentTimeMillis() - 1000 * (Long) t[1]) * 1000000;
        List<Object[]> changes = ((ObCluster) source[0]).log.stream().filter(c -> c[0].equals(source[1])
                && (Long) c[1] > (Long) t[0] && (Long) c[1] <= until).toList();
        if (!changes.isEmpty()) {
            try (Connection conn = connect(tenantId); Statement st = conn.createStatement()) {
                for (Object[] c : changes) {
                    // Replay re-runs the primary's SQL text in order, so a statement using NOW(),
                    // RAND() or generated keys can give other rows than it did on the primary,
                    // unlike a real standby, which replays the primary's redo log.
                    st.execute((String) c[2]);
                    upd("UPDATE DBA_OB_TENANTS SET SYNC_SCN = ? WHERE TENANT_ID = ?", c[1], tenantId);
                }
            }
        }
    }

    /** Standby roles: a primary adds or removes standbys and switches over in two steps. */
    private Long standby(Session s, String n) throws SQLException {
        Matcher m = match(n, "ALTER SYSTEM (ADD|REMOVE) CLUSTER %w(?: CLUSTER_ID ?= ?(\\d+))?");
        ObCluster other = m == null ? primary : CLUSTERS.get(m.group(2));
        if (m != null) {
            boolean add = m.group(1).equalsIgnoreCase("ADD");
            check(!standby && other != null && (add ? String.valueOf(other.id).equals(m.group(3)) && !other.standby
                    && other.bootstrapped() && other.standbys().isEmpty() : other.primary == this),
                    "not a primary, or cluster " + m.group(2) + " cannot be added or removed as its standby");
            other.primary = add ? this : null;
            other.standby = add;
        } else if (match(n, "ALTER SYSTEM COMMIT TO SWITCHOVER TO PHYSICAL STANDBY") != null) {
            check(!standby && !standbys().isEmpty(), "the cluster is not a primary with standbys");
            for (ObCluster c : standbys()) {
                c.toPrimary = true;
            }
            standby = true;
        } else if (match(n, "ALTER SYSTEM COMMIT TO SWITCHOVER TO PRIMARY") != null) {
            check(toPrimary, "the cluster is not switching over to primary");
            for (ObCluster c : CLUSTERS.values()) {
                if (c.primary == other || c == other) {
                    c.primary = this;
                    c.toPrimary = false;
                }
            }
            primary = null;
            standby = false;
        } else if (match(n, "ALTER SYSTEM FAILOVER TO PRIMARY") != null) {
            check(standby, "the cluster is not a standby");
            primary = null;
            standby = toPrimary = false;
        } else {
            return null;
        }
        for (ObCluster c : CLUSTERS.values()) {
            if (c.bootstrapped()) {
                c.roles();
            }
        }
        return event(s, "cluster", "role_change", "statement", n);
    }

    private List<ObCluster> standbys() {
        return CLUSTERS.values().stream().filter(c -> c.primary == this).toList();
    }

    /** Writes the cluster's role and its standbys to V$OB_CLUSTER and V$OB_STANDBY_STATUS. */
    private void roles() throws SQLException {
        upd("DELETE FROM V$OB_CLUSTER; DELETE FROM V$OB_STANDBY_STATUS");
        upd("INSERT INTO V$OB_CLUSTER VALUES (?, ?, ?, 'VALID', ?, ?)", id, name,
                standby ? "PHYSICAL STANDBY" : "PRIMARY",
                toPrimary ? "TO PRIMARY" : !standby && !standbys().isEmpty() ? "TO STANDBY" : "NOT ALLOWED",
                primary == null ? null : primary.id);
        for (ObCluster c : standbys()) {
            upd("INSERT INTO V$OB_STANDBY_STATUS VALUES (?, ?, 'PHYSICAL STANDBY', 'VALID')", c.id, c.name);
        }
    }

    /** Sets each server's status and a log stream replica per unit. */
    private void refresh() throws SQLException {
        for (Object[] row : rows("SELECT SVR_IP, SVR_PORT, STOP_TIME FROM DBA_OB_SERVERS")) {
            ObServer server = servers.get(row[0] + ":" + row[1]);
            upd("UPDATE DBA_OB_SERVERS SET STATUS = ? WHERE SVR_IP = ? AND SVR_PORT = ?",
                    server != null && server.isRunning() && row[2] == null ? "ACTIVE" : "INACTIVE", row[0], row[1]);
        }
        upd("DELETE FROM CDB_OB_LS_LOCATIONS");
        Set<Object> led = new LinkedHashSet<>();
        for (Object[] unit : rows("SELECT u.TENANT_ID, u.SVR_IP, u.SVR_PORT, u.ZONE, s.STATUS FROM DBA_OB_UNITS u "
                + "JOIN DBA_OB_SERVERS s ON s.SVR_IP = u.SVR_IP AND s.SVR_PORT = u.SVR_PORT ORDER BY u.UNIT_ID")) {
            // Each tenant has a single log stream, id 1, led by its first unit on an ACTIVE
            // server, where a real tenant also has log streams for user data.
            upd("INSERT INTO CDB_OB_LS_LOCATIONS VALUES (?, 1, ?, ?, ?, ?)", unit[0], unit[1], unit[2],
                    "ACTIVE".equals(unit[4]) && led.add(unit[0]) ? "LEADER" : "FOLLOWER", unit[3]);
        }
    }

    private boolean bootstrapped() throws SQLException {
        return one("SELECT 1 FROM V$OB_CLUSTER") != null;
    }

    private ObServer observer(String address) throws SQLException {
        ObServer server = servers.get(address);
        check(server != null && server.isRunning(), "no observer of cluster " + name + " runs at " + address);
        return server;
    }

    private long tenantId(String tenant) throws SQLException {
        Object tenantId = one("SELECT TENANT_ID FROM DBA_OB_TENANTS WHERE TENANT_NAME = ?", tenant);
        check(tenantId != null, "tenant " + tenant + " does not exist");
        return (Long) tenantId;
    }

    private long event(Session s, String module, String event, Object... values) throws SQLException {
        Object[] v = Arrays.copyOf(values, 4);
        upd("INSERT INTO DBA_OB_ROOTSERVICE_EVENT_HISTORY VALUES (NOW(), ?, ?, ?, ?, ?, ?, ?, ?)", module, event, v[0],
                v[1], v[2], v[3], s.server.ip, s.server.rpcPort);
        return 0L;
    }

    /** SLEEP(seconds), as a tenant runs it. */
    public static int sleep(double seconds) throws InterruptedException {
        Thread.sleep((long) (seconds * 1000));
        return 0;
    }

    private Connection connect(long tenantId) throws SQLException {
        return DriverManager.getConnection(url.formatted(tenantId));
    }

    /** Creates a tenant's database, where root signs in without a password, its resource manager's and statistics'. */
    private Connection tenantDatabase(long tenantId) throws SQLException {
        Connection conn = connect(tenantId);
        conn.createStatement().execute("CREATE SCHEMA mysql; CREATE TABLE mysql.user(`USER` VARCHAR PRIMARY KEY, "
                + "HOST VARCHAR, AUTHENTICATION_STRING VARCHAR); INSERT INTO mysql.user VALUES ('root', '%', ''); "
                + "CREATE TABLE DBA_RSRC_CONSUMER_GROUPS(CONSUMER_GROUP VARCHAR PRIMARY KEY, COMMENTS VARCHAR); "
                + "CREATE TABLE DBA_RSRC_PLANS(PLAN VARCHAR PRIMARY KEY, COMMENTS VARCHAR); CREATE TABLE "
                + "DBA_RSRC_PLAN_DIRECTIVES(PLAN VARCHAR, GROUP_OR_SUBPLAN VARCHAR, COMMENTS VARCHAR, MGMT_P1 INT, "
                + "UTILIZATION_LIMIT INT, PRIMARY KEY (PLAN, GROUP_OR_SUBPLAN)); CREATE ALIAS SLEEP FOR "
                + "\"com.veldevel.stubs.ob.ObCluster.sleep\"; " + CHARSETS + TENANT_VIEWS);
        conn.createStatement().execute(STATS_VIEWS);
        return conn;
    }

    private void shutdown(long tenantId) throws SQLException {
        try (Connection conn = connect(tenantId)) {
            conn.createStatement().execute("SHUTDOWN");
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... args) throws SQLException {
        PreparedStatement st = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            st.setObject(i + 1, args[i]);
        }
        return st;
    }

    private static List<Object[]> query(Connection conn, String sql, Object... args) throws SQLException {
        try (PreparedStatement st = prepare(conn, sql, args); ResultSet rs = st.executeQuery()) {
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private static int update(Connection conn, String sql, Object... args) throws SQLException {
        try (PreparedStatement st = prepare(conn, sql, args)) {
            return st.executeUpdate();
        }
    }

    private List<Object[]> rows(String sql, Object... args) throws SQLException {
        synchronized (CLUSTERS) {
            return query(sys, sql, args);
        }
    }

    Object one(String sql, Object... args) throws SQLException {
        Object[] row = first(rows(sql, args));
        return row == null ? null : row[0];
    }

    private int upd(String sql, Object... args) throws SQLException {
        synchronized (CLUSTERS) {
            return update(sys, sql, args);
        }
    }

    private static Object[] first(List<Object[]> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Matches a whole statement, case-insensitively. */
    private static Matcher match(String text, String regex) {
        Matcher m = Pattern.compile(regex.replace("%u", "%w(?:@%q)?").replace("%q", Q).replace("%w", W),
                Pattern.CASE_INSENSITIVE).matcher(text);
        return m.matches() ? m : null;
    }

    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private static String unquote(String literal) {
        return literal == null ? null : literal.replace("''", "'");
    }

    private static long bytes(String capacity) throws SQLException {
        Matcher m = Pattern.compile("(?i)([\\d.]+)([KMGTP]?)B?").matcher(capacity);
        check(m.matches(), "not a capacity: " + capacity);
        return (long) (Double.parseDouble(m.group(1))
                * Math.pow(1024, m.group(2).isEmpty() ? 0 : "KMGTP".indexOf(m.group(2).toUpperCase()) + 1));
    }

    private static void check(boolean ok, String message) throws SQLException {
        check(ok, 4000, message);
    }

    private static void check(boolean ok, int code, String message) throws SQLException {
        if (!ok) {
            // Every refusal carries SQLSTATE HY000 whatever its code, so e.g. 1146 and 1050 come
            // without the 42S02 and 42S01 states MySQL-compatible servers give them.
            throw new SQLException(message, "HY000", code);
        }
    }
}
