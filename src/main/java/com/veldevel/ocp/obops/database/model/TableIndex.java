package com.veldevel.ocp.obops.database.model;

import java.util.List;

import lombok.Data;

/** An index of a table: its name, whether it is unique, its columns in index order. */
@Data
public class TableIndex {

    private String indexName;

    private Boolean unique;

    private List<String> columnNames;
}
