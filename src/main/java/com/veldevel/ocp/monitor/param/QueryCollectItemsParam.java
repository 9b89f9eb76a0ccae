/*
 * Filter for listing collect items: a name plus lists of accepted features, dimensions, item types
 * and collection intervals. There are no builder defaults, so any field left unset stays null.
 */
package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.CollectInterval;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryCollectItemsParam {

    private String name;
    private List<CollectItemFeature> featureList;
    private List<MonitorItemDimension> dimensionList;
    private List<MonitorItemType> typeList;
    private List<CollectInterval> collectIntervalList;
}
