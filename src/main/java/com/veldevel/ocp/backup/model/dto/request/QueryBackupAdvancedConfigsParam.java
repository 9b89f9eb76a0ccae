/*
 * Request for the advanced storage options of one storage type in a cluster.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.backup.core.enums.BackupStorageType;

import lombok.Data;

@Data
public class QueryBackupAdvancedConfigsParam {

    private Long clusterId;
    private BackupStorageType storageType;
}
