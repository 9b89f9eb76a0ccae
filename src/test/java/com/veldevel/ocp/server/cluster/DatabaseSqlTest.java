/*
 * Checks tenant database management and SQL execution on a fresh cluster with tenant t1 made by
 * clusterWithT1. Databases are created with and without a charset, altered, listed and dropped.
 * SQL then runs at tenant level to build and read a table and its indexes, and at cluster level to
 * add a unit. The closing error cases separate failures inside the cluster, which give 5xx
 * responses, from malformed input, which gives 400.
 */
package com.veldevel.ocp.server.cluster;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;

/** ObDatabaseController and ObSqlExecuteController on a tenant of a stand-in cluster. */
class DatabaseSqlTest extends ClusterTestBase {

    @Test
    void databasesAndSql() throws Exception {
        // The millisecond suffix keeps each run's cluster name unique.
        long id = clusterWithT1("db" + System.currentTimeMillis(), 39, 2);
        String t = C + "/" + id + "/tenants/" + tenant(id, "t1").getId();
        String d = t + "/databases";
        String q = C + "/" + id + "/sql";

        // With no charset given, the database gets utf8mb4 and utf8mb4_general_ci.
        call(post(d), "{\"name\":\"db1\"}").andExpect(data("charset", "utf8mb4"))
                .andExpect(data("collation", "utf8mb4_general_ci"));
        // A charset alone brings its default collation, gbk_chinese_ci for gbk.
        call(post(d), "{\"name\":\"db2\",\"charset\":\"gbk\"}").andExpect(data("collation", "gbk_chinese_ci"));
        // Changing only the collation moves the charset with it: utf8mb4_bin turns db2 from gbk
        // into utf8mb4.
        call(put(d + "/db2"), "{\"collation\":\"utf8mb4_bin\"}").andExpect(data("charset", "utf8mb4"));
        call(get(d)).andExpect(data("contents[*].name", hasItems("db1", "db2", "mysql")));
        call(delete(d + "/db2"));
        // The database is already gone, so a second drop is a 404.
        call(delete(d + "/db2")).andExpect(NOT_FOUND);

        call(post(t + "/sql/update"), sql("CREATE TABLE db1.t1 (id INT PRIMARY KEY, name VARCHAR(20), age INT, "
                + "KEY idx_name (name, age))"));
        call(post(t + "/sql/update"), sql("INSERT INTO db1.t1 VALUES (1, 'a', 7)"));
        // Column names come back upper-cased although the query wrote them in lower case.
        // rows[0][1] is the name of the single inserted row.
        call(post(t + "/sql/query"), sql("SELECT id, name FROM db1.t1"))
                .andExpect(data("columns", contains("ID", "NAME"))).andExpect(data("rows[0][1]", "a"));
        // Indexes are listed PRIMARY first. idx_name is non-unique, with its columns in key order
        // name then age.
        call(get(d + "/db1/indexes").param("tableName", "t1"))
                .andExpect(data("contents[*].indexName", contains("PRIMARY", "idx_name")))
                .andExpect(data("contents[1].unique", false))
                .andExpect(data("contents[1].columnNames", contains("name", "age")));
        // Without a tenant in the path, SQL runs cluster-wide, so the new unit u2 is listed with
        // sys_unit_config and u1.
        call(post(q + "/update"), sql("CREATE RESOURCE UNIT u2 MAX_CPU = 1, MEMORY_SIZE = '1G'"));
        call(post(q + "/query"), sql("SELECT NAME FROM DBA_OB_UNIT_CONFIGS ORDER BY NAME"))
                .andExpect(data("rows[*][0]", contains("sys_unit_config", "u1", "u2")));

        // Creating t1 again fails inside the cluster: the code is OB_OPERATION_FAILED and the
        // cluster's own message is passed through.
        call(post(q + "/update"), sql("CREATE TENANT t1 RESOURCE_POOL_LIST = ('p1')"))
                .andExpect(status().is5xxServerError()).andExpect(error("OB_OPERATION_FAILED"))
                .andExpect(jsonPath("$.error.message", containsString("tenant t1 exists")));
        // A duplicate db1 and the unknown charset 'no' both fail with 500, whereas 'a b' below
        // gets a 400.
        for (String body : new String[] {"{\"name\":\"db1\"}", "{\"name\":\"db3\",\"charset\":\"no\"}"}) {
            call(post(d), body).andExpect(status().isInternalServerError());
        }
        call(post(d), "{\"name\":\"db3\",\"charset\":\"a b\"}").andExpect(BAD_REQUEST);
        call(post(t + "/sql/query"), sql(" ")).andExpect(BAD_REQUEST);
        call(put(d + "/db9"), "{\"charset\":\"gbk\"}").andExpect(NOT_FOUND);
        call(get(C + "/" + id + "/tenants/999999999/databases")).andExpect(NOT_FOUND);
    }

    /**
     * Serialises {"sql": ...} through JSON so quotes inside the statement are escaped.
     */
    private static String sql(String sql) throws Exception {
        return JSON.writeValueAsString(Map.of("sql", sql));
    }
}
