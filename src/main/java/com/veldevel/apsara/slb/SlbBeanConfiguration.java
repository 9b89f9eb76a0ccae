/*
 * Registers the SLB client: instances under /slb/v1/loadbalancers, backend weights under each
 * instance's backendServers segment.
 */
package com.veldevel.apsara.slb;

import com.veldevel.apsara.LoadBalancerClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The SLB load-balancer client. */
@Configuration
public class SlbBeanConfiguration {

    @Bean
    public LoadBalancerClient slbClient() {
        return new LoadBalancerClient("SLB", "/slb/v1/loadbalancers", "backendServers");
    }
}
