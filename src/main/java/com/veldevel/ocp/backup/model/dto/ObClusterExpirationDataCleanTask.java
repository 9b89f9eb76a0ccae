package com.veldevel.ocp.backup.model.dto;

import lombok.Data;

/**
 * A task that deleted a cluster's expired backup data.
 */
@Data
public class ObClusterExpirationDataCleanTask {
}
