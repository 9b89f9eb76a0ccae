package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/** The proxy servers of a cluster that an operation applies to. */
@Data
public class ObproxyServersParam {

    /**
     * At least one id; every subclass inherits this check for its operation.
     */
    @NotEmpty
    private List<Long> obproxyServerIds;
}
