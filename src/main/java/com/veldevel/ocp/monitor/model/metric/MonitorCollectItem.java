/*
 * A collect item as read back: id, name and description, then its feature, dimension, item type
 * and collection interval, its SQL text and its last change time.
 */
package com.veldevel.ocp.monitor.model.metric;

import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class MonitorCollectItem {

    private Long id;
    private String name;
    private String description;
    private CollectItemFeature feature;
    private MonitorItemDimension dimension;
    private MonitorItemType type;
    private CollectInterval collectInterval;
    /**
     * The query text, the same field that CreateSqlCollectItemParam carries when an item is made.
     */
    private String sql;
    private OffsetDateTime gmtModified;
}
