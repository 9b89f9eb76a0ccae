/*
 * Request body whose host id list must be non-null and non-empty.
 */
package com.veldevel.ocp.binlog.request;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
public class AddBinlogServerRequest {

    @NotEmpty
    private List<Long> hostIds;
}
