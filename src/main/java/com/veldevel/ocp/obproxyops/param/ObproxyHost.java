package com.veldevel.ocp.obproxyops.param;

import com.fasterxml.jackson.annotation.JsonProperty;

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

    /**
     * Jackson reads it from requests but never writes it into responses, so the password is not
     * echoed back.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @NotBlank
    private String proxysysPasswd;
}
