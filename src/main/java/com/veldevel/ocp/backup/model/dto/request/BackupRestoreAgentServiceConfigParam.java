/*
 * Request to configure an agent service: target hosts, storage config, rpmVersion, port and
 * key-value config entries.
 */
package com.veldevel.ocp.backup.model.dto.request;

import com.veldevel.ocp.backup.model.dto.ObBackupServiceStorageConfig;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class BackupRestoreAgentServiceConfigParam {

    private List<Long> hostIdList;
    private ObBackupServiceStorageConfig obBackupStorageParam;
    private String rpmVersion;
    private Integer port;
    private Map<String, String> config;
}
