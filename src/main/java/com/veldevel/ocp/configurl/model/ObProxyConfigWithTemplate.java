/*
 * Proxy config giving one root-service URL template instead of a per-region list; Jackson writes
 * ObRootServiceInfoUrlTemplate and Version and leaves out null fields.
 */
package com.veldevel.ocp.configurl.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class ObProxyConfigWithTemplate {

    private String obRootServiceInfoUrlTemplate;

    private String version;
}
