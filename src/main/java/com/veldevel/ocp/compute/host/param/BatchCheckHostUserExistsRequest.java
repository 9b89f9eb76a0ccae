/*
 * Username to look for on a list of hosts; @NotBlank also rejects a name made only of whitespace.
 */
package com.veldevel.ocp.compute.host.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class BatchCheckHostUserExistsRequest {

    @NotEmpty
    private List<Long> hostIds;
    @NotBlank
    private String username;
}
