package com.veldevel.ocp.core.common.annotation;

import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the audit module (event type) and the kind of resource that a controller's operations change. */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditResource {

    /**
     * Required: each annotated controller names its audit module.
     */
    EventType eventType();

    /**
     * NONE unless the controller names the kind of resource it changes.
     */
    ResourceType resourceType() default ResourceType.NONE;
}
