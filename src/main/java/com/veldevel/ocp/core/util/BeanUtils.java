/*
 * Lets static code look up Spring beans through the context that Spring hands to the one bean of
 * this class.
 */
package com.veldevel.ocp.core.util;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** Static access to Spring beans for code that is not itself a bean. */
@Component
public class BeanUtils implements ApplicationContextAware {

    /**
     * Stays null until Spring calls setApplicationContext, so lookups made before then throw
     * NullPointerException.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        BeanUtils.context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        // Spring throws when no bean, or more than one bean, matches the type.
        return context.getBean(type);
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return context.getBeansOfType(type);
    }
}
