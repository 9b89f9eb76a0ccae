/*
 * Request setting sampling inspection for a list of backup objects, with a restore cluster id.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.ObBackupObject;

import java.util.List;

import lombok.Data;

@Data
public class ObSamplingInspectStrategyParam {

    private Long restoreClusterId;
    private List<ObBackupObject> obBackupObjectList;
}
