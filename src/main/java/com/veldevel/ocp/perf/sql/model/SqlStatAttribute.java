package com.veldevel.ocp.perf.sql.model;

import lombok.Data;

/** A column of a SQL statistics table. */
@Data
public class SqlStatAttribute {

    private String name;

    private String title;

    /**
     * Tells how the column's values are to be read.
     */
    private String type;
}
