package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.property.HostAgentConfig;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItem;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItemDetail;
import com.veldevel.ocp.monitor.param.CreateSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.DeleteSqlCollectItemParam;
import com.veldevel.ocp.monitor.param.QueryCollectItemsParam;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** The collect items, and the custom SQL ones pushed to the agents. */
public interface MonitorCollectItemService {

    /**
     * Each filter of the param narrows the result.
     */
    Page<MonitorCollectItem> queryMonitorCollectItems(QueryCollectItemsParam param, Pageable pageable);

    /** The series the item has produced in the fresh window, with their label keys. */
    List<MonitorCollectItemDetail> queryMonitorCollectItemDetails(String name);

    /**
     * Returns what was pushed: the item list and the hosts that accepted it.
     */
    HostAgentConfig createMonitorCollectItems(CreateSqlCollectItemParam param);

    /**
     * Either all named items are deleted or none, and only custom ones.
     */
    void deleteMonitorCollectItems(DeleteSqlCollectItemParam param);
}
