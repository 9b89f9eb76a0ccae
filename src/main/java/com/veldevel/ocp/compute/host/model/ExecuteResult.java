/*
 * Exit code, stdout and stderr of one remote command; isSuccess is true only for exit code 0, and
 * every other code counts as failure.
 */
package com.veldevel.ocp.compute.host.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExecuteResult {

    private int exitCode;

    private String output;

    private String error;

    public boolean isSuccess() {
        return exitCode == 0;
    }
}
