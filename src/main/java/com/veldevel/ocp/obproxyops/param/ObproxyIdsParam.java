package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/** Proxy servers named by the deprecated routes. */
@Data
public class ObproxyIdsParam {

    /**
     * At least one id; validation rejects a null or an empty list.
     */
    @NotEmpty
    private List<Long> obproxyIds;
}
