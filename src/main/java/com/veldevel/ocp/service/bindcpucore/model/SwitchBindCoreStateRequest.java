/*
 * Asks to bind (true) or unbind (false) the listed servers; both fields are required and the list
 * must not be empty.
 */
package com.veldevel.ocp.service.bindcpucore.model;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public class SwitchBindCoreStateRequest {

    @NotEmpty
    private List<Long> serverIds;

    @NotNull
    private Boolean bind;
}
