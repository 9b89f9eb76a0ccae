/*
 * Query filter holding a list of status strings; Lombok adds a builder plus empty and all-field
 * constructors.
 */
package com.veldevel.ocp.binlog.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class QueryBinlogClusterParam {

    private List<String> statusList;
}
