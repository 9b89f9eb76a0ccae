/*
 * Describes one index: its name, whether it is unique, and its columns in order.
 */
package com.veldevel.ocp.obops.database.model;

import java.util.List;

import lombok.Data;

@Data
public class TableIndex {

    private String indexName;

    private Boolean unique;

    private List<String> columnNames;
}
