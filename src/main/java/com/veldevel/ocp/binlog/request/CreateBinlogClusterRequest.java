/*
 * Request body for a new cluster: name, version and password must be non-blank, hosts non-empty
 * and port present; only the template id may be null.
 */
package com.veldevel.ocp.binlog.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public class CreateBinlogClusterRequest {

    @NotBlank
    private String name;

    @NotBlank
    private String version;

    @NotEmpty
    private List<Long> hostIds;

    @NotNull
    private Integer port;

    @NotBlank
    private String password;

    private Long parameterTemplateId;
}
