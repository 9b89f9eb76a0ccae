package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;

import lombok.Data;

/** A custom collect item: a SELECT that the agents run on their servers, each number column a series. */
@Data
public class CreateSqlCollectItemParam {

    private String name;
    private String description;
    private String sql;
    private CollectInterval collectInterval;
    private CollectItemFeature feature;
}
