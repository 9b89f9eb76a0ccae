package com.veldevel.ocp.backup.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** One restore task with its details, read from the restore cluster's restore views. */
@Data
@EqualsAndHashCode(callSuper = true)
public class RestoreDetailHistoryTask extends RestoreHistoryTask {

    private String backupDest;
    private String backupSetList;
}
