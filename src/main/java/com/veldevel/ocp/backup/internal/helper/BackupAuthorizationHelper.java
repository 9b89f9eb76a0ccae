package com.veldevel.ocp.backup.internal.helper;

import java.util.List;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Checks the signed-in user's permissions on clusters, tenants and hosts named by backup requests.
 */
@Slf4j
@Component
public class BackupAuthorizationHelper {

    public void checkResourcesAccessible(Long resourceId, String permission) {
        throw new UnsupportedOperationException("not yet");
    }

    public void checkResourcesAccessible(List<Long> resourceIds, String permission) {
        throw new UnsupportedOperationException("not yet");
    }

    public <T> List<T> getAccessibleResources(String permission, List<T> resources, Function<T, Long> idGetter) {
        throw new UnsupportedOperationException("not yet");
    }
}
