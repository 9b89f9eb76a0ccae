/*
 * New password, read from JSON input but left out of any JSON written.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class ChangeObPasswordParam {

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String newPassword;
}
