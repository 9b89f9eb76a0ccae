package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * An advanced setting of a backup storage type.
 */
@Data
public class BackupAdvancedConfigResp {
}
