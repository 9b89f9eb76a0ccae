package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.metadb.repo.property.PropertyEntity;

import java.util.Optional;

/**
 * Reads and writes the settings stored in the metadb and keeps their running values.
 */
public interface PropertyService {

    /**
     * Returns the stored row of a setting, or empty when no such row exists.
     */
    Optional<PropertyEntity> safeGetByKey(String key);

    /**
     * Returns the running value of a stored setting, or null when it is not stored.
     */
    String nullSafeGetProperty(String key);

    /**
     * Returns the value of a setting as the program sees it: the metadb row, else the settings files;
     * null when neither has it.
     */
    String getProperty(String key);

    /**
     * Saves a new value into the row with this id and makes it the running value at once.
     */
    void innerUpdateAndRefreshRunningProperty(Long id, String value);
}
