package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

/**
 * Backup storage usage over time.
 */
@Data
public class ObStorageTrend {

    /** After each backup set, its cluster's backup bytes so far (totalOutputBytes). */
    private List<DataBackupHistoryWrapperTask> points;
}
