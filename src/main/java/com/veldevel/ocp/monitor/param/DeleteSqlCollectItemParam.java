/*
 * Names the SQL collect items that one request removes.
 */
package com.veldevel.ocp.monitor.param;

import java.util.List;

import lombok.Data;

@Data
public class DeleteSqlCollectItemParam {

    private List<String> names;
}
