package com.veldevel.ocp.compute.checker.model;

import lombok.Data;

/**
 * One requirement of a host's OS, what the host has, and whether a repair fixed it.
 */
@Data
public class SystemCheckItem {

    private String name;
    /** KERNEL_PARAM, ULIMIT or DIRECTORY. */
    private String type;
    private String expected;
    private String actual;
    private Boolean passed;
    private Boolean repaired;
    private String message;
}
