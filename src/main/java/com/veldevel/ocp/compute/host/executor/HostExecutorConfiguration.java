package com.veldevel.ocp.compute.host.executor;

import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * TEMPORARY: makes the two host-access beans under the names BeanConfiguration gives them, until
 * BeanConfiguration joins the build; then delete this file.
 */
@Configuration
public class HostExecutorConfiguration {

    @Bean
    public ExecutorPropertiesBuilder executorPropertiesBuilder() {
        return new ExecutorPropertiesBuilderImpl();
    }

    @Bean
    public RemoteExecutorFactory remoteExecutorFactory() {
        return new RemoteExecutorFactoryImpl();
    }
}
