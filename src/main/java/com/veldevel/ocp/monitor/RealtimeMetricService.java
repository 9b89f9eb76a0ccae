/*
 * Declares the realtime metric queries for one cluster, given by its id: the cluster itself, its
 * servers, linked proxy clusters and proxy servers, tenants, a tenant's units and hosts, each
 * paired with the current values of the requested metric items. The list queries take filter lists
 * and a Pageable and return one page. Two further queries give counts for the cluster, and its
 * alarm counts.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.monitor.model.realtime.AlarmOverview;
import com.veldevel.ocp.monitor.model.realtime.HostMetrics;
import com.veldevel.ocp.monitor.model.realtime.MetricsOverview;
import com.veldevel.ocp.monitor.model.realtime.ObClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyClusterMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObProxyServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObServerMetrics;
import com.veldevel.ocp.monitor.model.realtime.ObTenantMetrics;
import com.veldevel.ocp.monitor.model.realtime.UnitMetrics;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** The current values of metrics (comma-separated metric item keys) for a cluster and its members. */
public interface RealtimeMetricService {

    /**
     * Returns the cluster's name and status with one value per requested key; a key whose series
     * has no fresh data maps to null.
     */
    ObClusterMetrics queryObClusterMetrics(Long id, String metrics);

    /**
     * The server, status and zone lists each narrow the result only when non-empty; a null or
     * empty list keeps every server.
     */
    Page<ObServerMetrics> queryObServerMetrics(Long id, String metrics, List<Long> serverIdList,
            List<ObServerStatus> statusList, List<String> zoneNameList, Pageable pageable);

    /**
     * Covers only the proxy clusters linked to the cluster, optionally narrowed by status.
     */
    Page<ObProxyClusterMetrics> queryObProxyClusterMetrics(Long id, String metrics,
            List<ObproxyClusterStatus> statusList, Pageable pageable);

    /**
     * Only servers of the proxy cluster obproxyClusterId are listed, so a null obproxyClusterId
     * gives an empty page.
     */
    Page<ObProxyServerMetrics> queryObProxyServerMetrics(Long id, String metrics, Long obproxyClusterId,
            List<Long> serverIdList, List<ObproxyServerStatus> statusList, Pageable pageable);

    /**
     * Lists the cluster's tenants, narrowed by the id and status lists when these are non-empty.
     */
    Page<ObTenantMetrics> queryObTenantMetrics(Long id, String metrics, List<Long> tenantIdList,
            List<TenantStatus> statusList, Pageable pageable);

    /** The units of the tenant as the cluster reports them. */
    Page<UnitMetrics> queryUnitMetrics(Long id, Long tenantId, List<Long> unitIdList, String metrics,
            Pageable pageable);

    /** The hosts that run the service type for the cluster (OB_SERVER: its servers' hosts, by zone). */
    Page<HostMetrics> queryHostMetrics(Long id, String metrics, HostServiceType serviceType, List<Long> hostIdList,
            List<String> zoneNameList, List<HostStatus> statusList, Pageable pageable);

    /**
     * Counts of zones, servers, running servers, tenants and distinct hosts, with the values of
     * the cluster-scope metric items.
     */
    MetricsOverview queryMetricOverviews(Long id);

    /**
     * Alarm counts per level and in total, as the cluster service summarises them.
     */
    AlarmOverview queryAlarmOverviews(Long id);
}
