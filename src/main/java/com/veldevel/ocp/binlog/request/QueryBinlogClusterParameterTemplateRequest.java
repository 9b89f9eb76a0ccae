/*
 * Query filter with a single nameLike string, built through Lombok's builder.
 */
package com.veldevel.ocp.binlog.request;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryBinlogClusterParameterTemplateRequest {

    private String nameLike;
}
