/*
 * Reports whether a data backup pre-check passed and lists the items that failed.
 */
package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

@Data
public class DataBackupPreCheckResult {

    private boolean passed;
    private List<String> failedItems;
}
