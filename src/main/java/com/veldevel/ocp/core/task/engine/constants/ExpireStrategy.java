package com.veldevel.ocp.core.task.engine.constants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** What a schedule does with a trigger time it missed (the server was down): skip it, or run once for it. */
@Getter
@RequiredArgsConstructor
public enum ExpireStrategy {
    SKIP("SKIP", "schedule.expire-strategy.skip"),
    RUN_ONCE("RUN_ONCE", "schedule.expire-strategy.run-once");

    /**
     * The stored name; the description is an i18n key, not text.
     */
    private final String expireStrategy;
    private final String descriptionI18nKey;
}
