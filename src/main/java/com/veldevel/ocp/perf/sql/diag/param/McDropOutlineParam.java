/*
 * Request body to drop an outline, naming its database.
 */
package com.veldevel.ocp.perf.sql.diag.param;

import lombok.Data;

@Data
public class McDropOutlineParam {

    private String dbName;
}
