package com.veldevel.ocp.backup.model;

import lombok.Data;

/** A backup object of a restore drill. */
@Data
public class OcpBackupObject {

    private Long clusterId;
    private Long tenantId;
}
