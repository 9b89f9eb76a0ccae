/*
 * Keeps each tenant's diagnosis thresholds as properties whose keys are a per-tenant prefix plus
 * the threshold name. entity() finds the property or saves it with its default, so any read can
 * also write. meta maps a stored key back to its threshold through the text after the last dot,
 * and value parses the stored text as a long.
 */
package com.veldevel.ocp.perf.sql.diag;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.property.PropertyEntity;
import com.veldevel.ocp.core.metadb.repo.property.PropertyRepository;
import com.veldevel.ocp.core.property.PropertyMeta;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.stereotype.Service;

/**
 * A tenant's SQL diagnosis thresholds, kept as settings ocp.perf.sql.diag.tenant.<tenantId>.<name>, made with their
 * defaults when first read.
 */
@Service
public class SqlDiagnoseConfigService {

    /** Name, default and description of each threshold. */
    static final Map<String, String[]> CONFIGS = Map.of("slow-avg-elapsed-micros", new String[] {"1000000",
        "average elapsed time from which a SQL is slow"}, "large-result-rows", new String[] {"10000",
        "rows returned per execution from which a SQL's result is large"});

    @Autowired
    private PropertyRepository propertyRepository;

    /**
     * Reading the list creates any missing threshold. The keyLike filter is a substring match on
     * the full key, and the result is one page holding every match.
     */
    public Page<PropertyMeta> getSqlDiagnoseConfigs(Long clusterId, Long tenantId, String keyLike) {
        return new PageImpl<>(CONFIGS.keySet().stream().sorted().map(name -> meta(entity(tenantId, name)))
                .filter(m -> StringUtils.isBlank(keyLike) || m.getKey().contains(keyLike)).toList());
    }

    /** Only a tenant's own thresholds, to whole numbers. */
    public PropertyMeta updateSqlDiagnoseConfigs(Long clusterId, Long tenantId, long id, String newValue) {
        // An id that is not one of this tenant's keys is reported as not found. The trailing dot
        // in the prefix keeps tenant 1 from matching the keys of tenant 12 (".tenant.1." against
        // ".tenant.12.").
        PropertyEntity entity = propertyRepository.findById(id).filter(e -> e.getKey().startsWith(prefix(tenantId)))
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "diagnosis config " + id));
        // StringUtils.isNumeric accepts digits only, so "100" passes while "-1", "1.5" and "" are
        // rejected.
        ExceptionUtils.illegalArgs(StringUtils.isNumeric(newValue), "a whole number");
        entity.setValue(newValue);
        return meta(propertyRepository.save(entity));
    }

    /** The tenant's value of the threshold. */
    public long value(Long tenantId, String name) {
        // Reads the tenant's stored value, creating it with the default if it is absent.
        return Long.parseLong(entity(tenantId, name).getValue());
    }

    private PropertyEntity entity(Long tenantId, String name) {
        // Missing thresholds are saved with their default the first time they are read.
        return propertyRepository.findByKey(prefix(tenantId) + name).orElseGet(() -> {
            PropertyEntity entity = new PropertyEntity();
            entity.setKey(prefix(tenantId) + name);
            // The name must be a key of CONFIGS, or this lookup yields null and the array access
            // throws.
            entity.setValue(CONFIGS.get(name)[0]);
            return propertyRepository.save(entity);
        });
    }

    private static String prefix(Long tenantId) {
        return "ocp.perf.sql.diag.tenant." + tenantId + ".";
    }

    private static PropertyMeta meta(PropertyEntity entity) {
        // Takes the threshold name from the last segment of the key:
        // "ocp.perf.sql.diag.tenant.7.large-result-rows" gives "large-result-rows". This works
        // because no threshold name contains a dot.
        String[] config = CONFIGS.get(StringUtils.substringAfterLast(entity.getKey(), "."));
        // The arguments are the id, the key, the current value, the default and the description.
        return new PropertyMeta(entity.getId(), entity.getKey(), entity.getValue(), config[0], config[1]);
    }
}
