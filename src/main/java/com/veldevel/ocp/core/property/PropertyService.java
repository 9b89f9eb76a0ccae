package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.metadb.repo.property.PropertyEntity;

import java.util.Optional;

/** Reads and writes the settings stored in the metadb and keeps their running values. */
public interface PropertyService {

    /**
     * Reads the stored row, not the running value.
     */
    Optional<PropertyEntity> safeGetByKey(String key);

    /**
     * Returns the running value as a string, or null when the key has none.
     */
    String nullSafeGetProperty(String key);

    /** Returns the value of a setting as the program sees it: the metadb row, else the settings files. */
    String getProperty(String key);

    /** Reloads every metadb row as running value (rows other servers changed). */
    void refresh();

    /** Saves a new value into the row with this id and makes it the running value at once. */
    void innerUpdateAndRefreshRunningProperty(Long id, String value);
}
