package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/** Proxies already running on hosts, each signed in to as root@proxysys. */
@Data
public class ObproxyTakeOverParam {

    @NotEmpty
    @Valid
    private List<ObproxyHost> hosts;
}
