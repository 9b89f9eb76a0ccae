package com.veldevel.ocp.service.dataclean.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** Settings of the pool that cleans old rows out of the program's tables, under ocp.table-cleaning. */
@Data
@Component
@ConfigurationProperties(prefix = "ocp.table-cleaning")
public class TableCleaningProperties {

    /**
     * Bound from ocp.table-cleaning.thread-core-pool-size and the like; these values apply when
     * unset.
     */
    private int threadCorePoolSize = 2;

    private int threadMaximumPoolSize = 4;

    private int threadQueueCapacity = 1000;
}
