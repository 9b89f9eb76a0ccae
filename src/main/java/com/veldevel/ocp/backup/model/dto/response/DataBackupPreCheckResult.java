package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

/** Result of the checks before a data backup. */
@Data
public class DataBackupPreCheckResult {

    private boolean passed;
    private List<String> failedItems;
}
