package com.veldevel.ocp.obops.database.param;

import jakarta.validation.constraints.Pattern;

import lombok.Data;

/** The new default charset and/or collation of a database. */
@Data
public class ModifyDatabaseParam {

    @Pattern(regexp = "\\w+")
    private String charset;

    @Pattern(regexp = "\\w+")
    private String collation;
}
