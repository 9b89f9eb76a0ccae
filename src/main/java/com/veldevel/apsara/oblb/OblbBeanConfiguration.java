package com.veldevel.apsara.oblb;

import org.springframework.context.annotation.Configuration;

/** The OBLB load-balancer client. */
@Configuration
public class OblbBeanConfiguration {
}
