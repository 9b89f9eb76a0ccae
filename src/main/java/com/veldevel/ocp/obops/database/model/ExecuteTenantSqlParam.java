package com.veldevel.ocp.obops.database.model;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** A statement to run in a tenant as its root. */
@Data
public class ExecuteTenantSqlParam {

    @NotBlank
    private String sql;
}
