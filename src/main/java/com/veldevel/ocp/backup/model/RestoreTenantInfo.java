/*
 * Lombok data holder carrying only a restore job id.
 */
package com.veldevel.ocp.backup.model;

import lombok.Data;

@Data
public class RestoreTenantInfo {

    private Long restoreJobId;
}
