package com.veldevel.ocp.obproxyops.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** A running proxy: its host, SQL port and proxysys password. */
@Data
public class ObproxyHost {

    @NotNull
    private Long hostId;

    @NotNull
    private Integer sqlPort;

    @NotBlank
    private String proxysysPasswd;
}
