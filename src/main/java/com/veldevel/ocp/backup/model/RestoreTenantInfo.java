package com.veldevel.ocp.backup.model;

import lombok.Data;

/** A started restore: the job that runs it. */
@Data
public class RestoreTenantInfo {

    private Long restoreJobId;
}
