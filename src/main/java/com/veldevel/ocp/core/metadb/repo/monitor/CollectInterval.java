/*
 * Collection periods, each carrying its length in seconds through the Lombok getter, for example
 * FIFTEEN_SECONDS gives 15.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum CollectInterval {
    SECOND(1),
    FIFTEEN_SECONDS(15),
    MINUTE(60);

    private final int seconds;
}
