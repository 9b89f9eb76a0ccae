/*
 * Request body for a link check against OB clusters, given by id.
 */
package com.veldevel.ocp.core.model.obproxy;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class CheckObLinkParam {

    /**
     * Jackson reads this from incoming JSON but never writes it out.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String proxyroPassword;

    private List<Long> obClusterIds;
}
