package com.veldevel.ocp.backup.model.dto;

import lombok.Data;

/**
 * A host that runs (or can run) a backup agent component.
 */
@Data
public class BackupHost {

    private Long hostId;
}
