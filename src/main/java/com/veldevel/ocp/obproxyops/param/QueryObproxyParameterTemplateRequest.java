/*
 * A template search filter by name pattern, made through its Lombok builder.
 */
package com.veldevel.ocp.obproxyops.param;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryObproxyParameterTemplateRequest {

    private String nameLike;
}
