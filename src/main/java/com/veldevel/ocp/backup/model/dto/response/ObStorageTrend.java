package com.veldevel.ocp.backup.model.dto.response;

import lombok.Data;

/**
 * Backup storage usage over time.
 */
@Data
public class ObStorageTrend {
}
