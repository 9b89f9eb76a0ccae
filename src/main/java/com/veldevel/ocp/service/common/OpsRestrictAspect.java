/*
 * Before each method annotated with OpsRestrict, looks up the parameter whose name equals the
 * annotation value. If that argument is a Long id of a cluster flagged as meta cluster, it throws
 * AccessDeniedException and the method never runs.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.exception.AccessDeniedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/** Honours {@link OpsRestrict}: the meta cluster's loss would take the platform down with it. */
@Aspect
@Component
@Order(20)
@RequiredArgsConstructor
public class OpsRestrictAspect {

    private final ObClusterRepository clusterRepository;

    @Before("within(com.veldevel.ocp..*) && @annotation(opsRestrict)")
    public void checkNotMetaCluster(JoinPoint joinPoint, OpsRestrict opsRestrict) {
        int index = Arrays.asList(((MethodSignature) joinPoint.getSignature()).getParameterNames())
                .indexOf(opsRestrict.value());
        // A value that names no parameter, or a null or non-Long argument, skips the check.
        Object id = index < 0 ? null : joinPoint.getArgs()[index];
        if (id instanceof Long clusterId) {
            // An unknown cluster id or a null metaCluster flag also lets the call through;
            // Boolean.TRUE.equals avoids unboxing a null.
            clusterRepository.findById(clusterId).filter(c -> Boolean.TRUE.equals(c.getMetaCluster()))
                    .ifPresent(c -> {
                        throw new AccessDeniedException(ErrorCodes.OB_CLUSTER_OPS_RESTRICTED, c.getName());
                    });
        }
    }
}
