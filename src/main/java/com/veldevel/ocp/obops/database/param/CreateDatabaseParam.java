/*
 * Input for creating a database: a name that must not be blank, and a charset and collation that
 * may be left out but, when given, must be word characters only.
 */
package com.veldevel.ocp.obops.database.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

@Data
public class CreateDatabaseParam {

    @NotBlank
    private String name;

    @Pattern(regexp = "\\w+")
    private String charset;

    @Pattern(regexp = "\\w+")
    private String collation;
}
