package com.veldevel.ocp.perf.sql.diag.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

@Data
public class McCreateOutlineParam {

    private String dbName;

    /** One hint comment, as /*+ INDEX(t idx) *&#47;. */
    @NotBlank
    @Pattern(regexp = "/\\*\\+[^*]*\\*/")
    private String hint;
}
