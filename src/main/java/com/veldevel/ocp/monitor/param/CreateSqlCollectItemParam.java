/*
 * Input for defining a SQL collect item: its name, description, SQL text, collection interval and
 * feature.
 */
package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;

import lombok.Data;

@Data
public class CreateSqlCollectItemParam {

    private String name;
    private String description;
    private String sql;
    private CollectInterval collectInterval;
    private CollectItemFeature feature;
}
