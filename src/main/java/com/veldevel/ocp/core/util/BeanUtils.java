package com.veldevel.ocp.core.util;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to Spring beans for code that is not itself a bean (jobs built with new, aspects
 * reaching optional services).
 */
@Component
public class BeanUtils implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        BeanUtils.context = applicationContext;
    }

    /**
     * Returns the single bean of the type; throws when there is none or more than one.
     */
    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * Returns every bean of the type by bean name, empty when there is none.
     */
    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return context.getBeansOfType(type);
    }
}
