/*
 * Tells whether an operation on one backup object succeeded and lists the ids of the tasks tied to
 * it.
 */
package com.veldevel.ocp.backup.model.dto.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackupObjectOpsResult {

    private boolean success;
    private List<Long> taskIdList;
}
