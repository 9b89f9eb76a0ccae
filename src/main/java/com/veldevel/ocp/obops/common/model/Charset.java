/*
 * A character set: its name, description, maximum length, default collation and all its
 * collations.
 */
package com.veldevel.ocp.obops.common.model;

import java.util.List;

import lombok.Data;

@Data
public class Charset {

    private String name;

    private String description;

    private Integer maxLength;

    private String defaultCollation;

    private List<String> collations;
}
