/*
 * Lombok holder of a storage test's pass flag and error message, with both constructors.
 */
package com.veldevel.ocp.obops.tenant.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestBackupStorageConfigResult {

    private boolean passed;

    private String errorMessage;
}
