/*
 * Shared slot passing the Tomcat request executor from the exposer to the stats supplier.
 */
package com.veldevel.ocp.server.common.listener.tomcat;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TomcatExecutorHolder {

    /**
     * Volatile so a value set on the event thread is seen by stats readers; null until set.
     */
    @Getter
    private volatile ThreadPoolExecutor executor;

    public void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
        log.info("Tomcat HTTP connector executor registered for thread pool stats");
    }
}
