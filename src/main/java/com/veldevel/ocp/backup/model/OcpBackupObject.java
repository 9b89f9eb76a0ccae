package com.veldevel.ocp.backup.model;

import lombok.Data;

/**
 * A backup object as kept by the platform, with its names.
 */
@Data
public class OcpBackupObject {

    private Long clusterId;
    private String clusterName;
    private Long tenantId;
    private String tenantName;
}
