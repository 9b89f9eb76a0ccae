/*
 * Proxy config that Jackson writes with upper-camel names (ObRootServiceInfoUrlList, Version),
 * leaving out null fields; each list entry pairs a region with its root-service info URL.
 */
package com.veldevel.ocp.configurl.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
public class ObProxyConfig {

    private List<ObRootServiceInfoUrl> obRootServiceInfoUrlList;

    private String version;

    /**
     * The nested class carries no NON_NULL rule of its own, so the class-level rule above does not
     * reach its fields.
     */
    @Data
    @AllArgsConstructor
    @JsonNaming(PropertyNamingStrategies.UpperCamelCaseStrategy.class)
    public static class ObRootServiceInfoUrl {

        private String obRegion;

        private String obRootServiceInfoUrl;
    }
}
