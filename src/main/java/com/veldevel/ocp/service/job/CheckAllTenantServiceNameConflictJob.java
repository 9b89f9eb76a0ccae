/*
 * Groups every tenant's service names by proxy cluster and name, then fails the job with each key
 * that two or more tenants share.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.configurl.model.TenantBasicInfo;
import com.veldevel.ocp.core.configurl.dao.ObTenantServiceNameMapper;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Fails naming the service names that tenants share in one proxy cluster, whose proxies cannot tell them apart. */
public class CheckAllTenantServiceNameConflictJob {

    public void run() {
        // TreeMap sorts the keys, so the failure message lists names in a stable order.
        Map<String, Set<String>> tenantsByName = new TreeMap<>();
        for (TenantBasicInfo info : BeanUtils.getBean(ObTenantServiceNameMapper.class).find(null)) {
            for (String name : info.getServiceNames()) {
                // Keys look like proxyCluster/service and members like cluster:tenant; the TreeSet
                // drops a tenant listed twice under one name, so a tenant cannot conflict with
                // itself.
                tenantsByName.computeIfAbsent(info.getObproxyClusterName() + "/" + name, k -> new TreeSet<>())
                        .add(info.getClusterName() + ":" + info.getTenantName());
            }
        }
        // Keeps only shared names: e.g. p1/svc with {c1:t1, c2:t2} stays, while p1/other with one
        // tenant goes.
        tenantsByName.values().removeIf(tenants -> tenants.size() < 2);
        if (!tenantsByName.isEmpty()) {
            throw ExceptionUtils.jobFailure(ErrorCodes.CLUSTER_JOB_FAILED, "service names of several tenants: "
                    + tenantsByName);
        }
    }
}
