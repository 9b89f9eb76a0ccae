/*
 * Carries the SQL text a user submits; validation refuses a blank one.
 */
package com.veldevel.ocp.obops.database.model;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class ExecuteTenantSqlParam {

    @NotBlank
    private String sql;
}
