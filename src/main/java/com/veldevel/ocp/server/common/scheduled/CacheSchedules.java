/*
 * Every three minutes after the previous run ends, following a two-minute initial delay, asks each
 * QueryCache bean in the context to rebuild itself through initCache.
 */
package com.veldevel.ocp.server.common.scheduled;

import com.veldevel.ocp.core.cache.helper.QueryCache;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@Slf4j
public class CacheSchedules {

    @Scheduled(initialDelay = 2L, fixedDelay = 3L, timeUnit = TimeUnit.MINUTES)
    public void refreshCache() {
        Map<String, QueryCache> beansOfType = BeanUtils.getBeansOfType(QueryCache.class);
        for (String beanName : beansOfType.keySet()) {
            log.info("Refresh cache bean: {}", beanName);
            // Beans are refreshed one after another, so an exception from one leaves the remaining
            // beans unrefreshed for that run.
            beansOfType.get(beanName).initCache();
        }
    }
}
