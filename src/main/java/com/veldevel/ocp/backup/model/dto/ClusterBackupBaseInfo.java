/*
 * Lombok data holder of a cluster's id and name with its backup strategy status.
 */
package com.veldevel.ocp.backup.model.dto;

import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;

import lombok.Data;

@Data
public class ClusterBackupBaseInfo {

    private Long clusterId;
    private String clusterName;
    private ObBackupStrategyStatus obBackupStrategyStatus;
}
