package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.Data;

/**
 * Result of a backup operation on one backup object: the tasks it started.
 */
@Data
public class BackupObjectOpsResult {

    private List<Long> taskIdList;
}
