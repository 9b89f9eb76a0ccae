package com.veldevel.apsara.slb;

import org.springframework.context.annotation.Configuration;

/** The SLB load-balancer client. */
@Configuration
public class SlbBeanConfiguration {
}
