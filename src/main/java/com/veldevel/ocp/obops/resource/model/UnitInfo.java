/*
 * One unit of a tenant's resource pool: where it sits, the server it migrates from, its status,
 * and its config's CPU, memory and log disk.
 */
package com.veldevel.ocp.obops.resource.model;

import lombok.Data;

@Data
public class UnitInfo {

    private Long obUnitId;

    private Long tenantId;

    private Long obTenantId;

    private String tenantName;

    private String resourcePoolName;

    private String unitConfigName;

    private String zoneName;

    private String serverIp;

    private Integer serverPort;

    private String migrateFromServerIp;

    private Integer migrateFromServerPort;

    private String status;

    private Double maxCpu;

    private Long memorySize;

    private Long logDiskSize;
}
