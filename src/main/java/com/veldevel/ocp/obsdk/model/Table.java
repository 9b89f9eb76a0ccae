package com.veldevel.ocp.obsdk.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** The result of a query as the server gave it. */
@Data
public class Table {

    /**
     * They start empty rather than null, so queryForTable can add to them at once.
     */
    private List<String> columns = new ArrayList<>();

    private List<List<Object>> rows = new ArrayList<>();
}
