package com.veldevel.ocp.core.metadb.repo.reportcenter;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** What a report lists: a row for each record of its entity, a column for each chosen field. */
@Getter
@RequiredArgsConstructor
public enum ReportType {
    /**
     * Report rows store the constant name, so keep names stable and within 32 characters.
     */
    CLUSTER(ObClusterEntity.class),
    TENANT(ObTenantEntity.class),
    HOST(HostEntity.class);

    private final Class<?> entityClass;
}
