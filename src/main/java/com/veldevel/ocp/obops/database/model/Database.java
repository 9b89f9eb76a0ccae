/*
 * Holds a database's name together with its character set and collation, as plain Lombok data.
 */
package com.veldevel.ocp.obops.database.model;

import lombok.Data;

@Data
public class Database {

    private String name;

    private String charset;

    private String collation;
}
