package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Result of a backup operation on one backup object: whether it worked and the tasks or jobs it started. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackupObjectOpsResult {

    private boolean success;
    private List<Long> taskIdList;
}
