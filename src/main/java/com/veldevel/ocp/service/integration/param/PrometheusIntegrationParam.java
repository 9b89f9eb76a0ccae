/*
 * Common integration fields plus an enabled flag.
 */
package com.veldevel.ocp.service.integration.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PrometheusIntegrationParam extends IntegrationParam {

    /**
     * A new instance starts enabled, so input that omits the flag stays true.
     */
    private boolean enabled = true;
}
