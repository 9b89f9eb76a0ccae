/*
 * Lists the SQLs asked for, each a database name and a SQL id.
 */
package com.veldevel.ocp.perf.sql.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchQuerySqlTextRequest {

    private List<Item> sqlList;

    @Data
    public static class Item {

        private String dbName;

        private String sqlId;
    }
}
