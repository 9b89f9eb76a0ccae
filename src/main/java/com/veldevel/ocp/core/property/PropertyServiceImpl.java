/*
 * Loads the settings stored in the metadb into a concurrent map and registers that map as a
 * property source of the Spring environment. On start, init seeds missing keys from a classpath
 * file, fills the map, then adds the source. After that, refresh and
 * innerUpdateAndRefreshRunningProperty only rewrite entries of the same map, so later environment
 * lookups see new values without the source being added again.
 */
package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.property.PropertyEntity;
import com.veldevel.ocp.core.metadb.repo.property.PropertyRepository;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Keeps the metadb settings in a running map that is also a property source of the Spring environment. */
@Slf4j
@Service
@RequiredArgsConstructor
public class PropertyServiceImpl implements PropertyService {

    private static final String SEED_RESOURCE = "/seed/metadb-properties.properties";

    private final PropertyRepository propertyRepository;

    private final ConfigurableEnvironment environment;

    /**
     * Backs the metadb property source directly. A ConcurrentHashMap rejects null values, which is
     * why putRunningValue removes the key instead of storing null.
     */
    private final Map<String, Object> runningValues = new ConcurrentHashMap<>();

    /** Inserts the seed settings that are not stored yet, then loads every row as running value. */
    @PostConstruct
    public void init() throws IOException {
        Properties seeds = new Properties();
        try (InputStream in = getClass().getResourceAsStream(SEED_RESOURCE)) {
            // getResourceAsStream returns null when the file is absent, and then no seeds are
            // inserted.
            if (in != null) {
                seeds.load(in);
            }
        }
        for (String key : seeds.stringPropertyNames()) {
            // Only absent keys are inserted, so a value already changed in the metadb is not
            // overwritten by its seed on restart.
            if (propertyRepository.findByKey(key).isEmpty()) {
                PropertyEntity entity = new PropertyEntity();
                entity.setKey(key);
                entity.setValue(seeds.getProperty(key));
                propertyRepository.save(entity);
                log.info("Seeded metadb property {}", key);
            }
        }
        refresh();
        // addFirst puts metadb values ahead of every source already present, such as the settings
        // files. Because refresh runs first, the source is full from the moment it is added.
        environment.getPropertySources().addFirst(new MapPropertySource("metadbProperties", runningValues));
    }

    @Override
    public void refresh() {
        // Each row is put or removed by its key; a key in the map that has no row is left as it
        // is.
        propertyRepository.findAll().forEach(this::putRunningValue);
    }

    @Override
    public Optional<PropertyEntity> safeGetByKey(String key) {
        return propertyRepository.findByKey(key);
    }

    @Override
    public String nullSafeGetProperty(String key) {
        Object value = runningValues.get(key);
        // Reads only the metadb map: a key set only in a settings file returns null here, while
        // getProperty returns its value.
        return value == null ? null : value.toString();
    }

    @Override
    public String getProperty(String key) {
        return environment.getProperty(key);
    }

    @Override
    @Transactional
    public void innerUpdateAndRefreshRunningProperty(Long id, String value) {
        // An unknown id throws NotFoundException before anything is saved.
        PropertyEntity entity = propertyRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "property " + id));
        entity.setValue(value);
        propertyRepository.save(entity);
        putRunningValue(entity);
        log.info("Updated metadb property {}", entity.getKey());
    }

    private void putRunningValue(PropertyEntity entity) {
        // Dropping the key lets environment lookups fall through to the lower property sources.
        if (entity.getValue() == null) {
            runningValues.remove(entity.getKey());
        } else {
            runningValues.put(entity.getKey(), entity.getValue());
        }
    }
}
