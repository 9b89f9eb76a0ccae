/*
 * Builds the one index view model used by the web controllers, filling it from configuration
 * properties and one environment variable. Refresh scope means a configuration refresh recreates
 * the bean, so later calls see the new property values.
 */
package com.veldevel.ocp.server.common.controller.web;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

@Component
@RefreshScope
public class Views {

    @Value("${ocp.web.context-path:/}")
    private String contextPath;

    @Value("${ocp.iam.auth:local}")
    private String ocpAuth;

    @Value("${ocp.security.content-security-policy:}")
    private String contextSecurityPolicy;

    @Value("${ocp.security.content-security-policy.enabled:false}")
    private Boolean contextSecurityPolicyEnabled;

    public ModelAndView indexView() {
        // parseBoolean yields true only for the text true in any letter case, so an unset variable
        // gives false.
        boolean isApsaraCellRegion = Boolean.parseBoolean(System.getenv("APSARA_CELL_REGION"));
        boolean isApsaraStack = ocpAuth.equalsIgnoreCase("apsarastack");
        ModelAndView modelAndView = new ModelAndView("index")
                .addObject("contextPath", contextPath)
                .addObject("isApsaraCellRegion", isApsaraCellRegion)
                .addObject("isApsaraStack", isApsaraStack);
        // The policy text is added only when enabled; otherwise the model has no cspContent entry
        // at all.
        if (contextSecurityPolicyEnabled) {
            modelAndView.addObject("cspContent", contextSecurityPolicy);
        }
        return modelAndView;
    }
}
