package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/** Hosts to run new servers of a proxy cluster on. */
@Data
public class InstallObproxyParam {

    @NotEmpty
    private List<Long> hostIds;
}
