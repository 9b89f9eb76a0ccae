package com.veldevel.ocp.obops.database.model;

import lombok.Data;

/** A database of a tenant, with its default character set and collation (the tenant's information_schema). */
@Data
public class Database {

    private String name;

    private String charset;

    private String collation;
}
