package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * A data backup task in the history.
 */
@Data
public class DataBackupHistoryWrapperTask {
}
