/*
 * One requirement, sent to the agent with expected set and answered with actual, passed and
 * repaired.
 */
package com.veldevel.ocp.compute.checker.model;

import lombok.Data;

@Data
public class SystemCheckItem {

    private String name;
    private String type;
    private String expected;
    private String actual;
    private Boolean passed;
    private Boolean repaired;
    private String message;
}
