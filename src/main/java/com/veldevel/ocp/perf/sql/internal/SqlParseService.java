/*
 * Loads the tenant's SQL texts, types only those whose statement type is still null, and saves
 * just that subset back in one saveAll call.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlTextRepository;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Gives the tenant's collected SQL texts not parsed yet their statement type (the first keyword). */
@Service
public class SqlParseService {

    @Autowired
    private SqlTextRepository textRepository;

    public void parse(ObTenantEntity tenant) {
        List<SqlTextEntity> texts = textRepository.findByClusterIdAndTenantId(tenant.getObClusterId(), tenant.getId())
                .stream().filter(t -> t.getStatementType() == null).toList();
        texts.forEach(t -> t.setStatementType(StringUtils.upperCase(StringUtils.trim(
                t.getSqlText().replaceAll("^\\s*/\\*.*?\\*/", "")).split("\\s+", 2)[0])));
        textRepository.saveAll(texts);
    }
}
