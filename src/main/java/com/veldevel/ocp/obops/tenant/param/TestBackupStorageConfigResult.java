package com.veldevel.ocp.obops.tenant.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Whether a storage passed its test, and why not. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TestBackupStorageConfigResult {

    private boolean passed;

    private String errorMessage;
}
