/*
 * Holds counts for one table of a database in a named cluster: its rows, its columns and its
 * indexes.
 */
package com.veldevel.ocp.obops.database.model;

import lombok.Data;

@Data
public class ObTableStatisticsInfo {

    private String clusterName;

    private String databaseName;

    private String tableName;

    private long rowCount;

    private int columnCount;

    private int indexCount;
}
