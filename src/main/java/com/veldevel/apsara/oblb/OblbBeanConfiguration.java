/*
 * Registers the OBLB client: instances under /oblb/v1/instances, backend weights under each
 * instance's backends segment.
 */
package com.veldevel.apsara.oblb;

import com.veldevel.apsara.LoadBalancerClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The OBLB load-balancer client. */
@Configuration
public class OblbBeanConfiguration {

    @Bean
    public LoadBalancerClient oblbClient() {
        return new LoadBalancerClient("OBLB", "/oblb/v1/instances", "backends");
    }
}
