package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

/** Backup storage usage over time. */
@Data
public class ObStorageTrend {

    private List<DataBackupHistoryWrapperTask> points;
}
