/*
 * Lombok data holder of a cluster id and a tenant id.
 */
package com.veldevel.ocp.backup.model;

import lombok.Data;

@Data
public class OcpBackupObject {

    private Long clusterId;
    private Long tenantId;
}
