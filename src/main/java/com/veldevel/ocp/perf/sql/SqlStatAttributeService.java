/*
 * Builds column descriptors for three SQL statistics models by reflecting on their JavaBean
 * properties. Each descriptor takes the property's name, a readable title made from that name, and
 * the simple name of its type.
 */
package com.veldevel.ocp.perf.sql;

import com.veldevel.ocp.perf.sql.model.PlanStatSample;
import com.veldevel.ocp.perf.sql.model.PlanStatSampleAttribute;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummary;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatSummaryAttribute;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatTrend;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatTrendAttribute;
import com.veldevel.ocp.perf.sql.model.SqlStatAttribute;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

/** The columns of the SQL statistics tables: each property of the model, its title made of its name. */
@Service
public class SqlStatAttributeService {

    public List<SqlAuditStatSummaryAttribute> listSqlStatDetailAttribute(String locale) {
        return attributes(SqlAuditStatSummary.class, SqlAuditStatSummaryAttribute::new);
    }

    public List<SqlAuditStatTrendAttribute> listSqlStatSampleAttribute(String locale) {
        return attributes(SqlAuditStatTrend.class, SqlAuditStatTrendAttribute::new);
    }

    public List<PlanStatSampleAttribute> listPlanStatSampleAttribute(String locale) {
        return attributes(PlanStatSample.class, PlanStatSampleAttribute::new);
    }

    /**
     * Skips the "class" property that every bean gets from getClass. The title is the name split
     * at camel-case boundaries, joined with spaces, lowercased, and then capitalized:
     * "avgElapsedTime" becomes "avg Elapsed Time", then "avg elapsed time", then "Avg elapsed
     * time".
     */
    private static <T extends SqlStatAttribute> List<T> attributes(Class<?> model, Supplier<T> create) {
        return Stream.of(BeanUtils.getPropertyDescriptors(model)).filter(d -> !d.getName().equals("class")).map(d -> {
            T attribute = create.get();
            attribute.setName(d.getName());
            attribute.setTitle(StringUtils.capitalize(String.join(" ", StringUtils.splitByCharacterTypeCamelCase(
                    d.getName())).toLowerCase()));
            // Gives the simple name only, so java.lang.Long becomes "Long".
            attribute.setType(d.getPropertyType().getSimpleName());
            return attribute;
        }).toList();
    }
}
