/*
 * Lists the character sets a cluster reports in information_schema, each with its default
 * collation, description, maximum length and its collations. Two queries run on the sys operator:
 * all collations first, then the character sets, which are matched to their collations by name in
 * memory. For ORACLE tenant mode only the sets named in ORACLE_CHARSETS are kept.
 */
package com.veldevel.ocp.obops.internal.cluster;

import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.obops.common.model.Charset;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** The character sets a cluster offers to tenants of a mode, as its information_schema lists them. */
@Service
@RequiredArgsConstructor
public class ClusterCharsetServiceImpl {

    /**
     * These are the only sets offered for ORACLE mode. Names are compared exactly, so a row must
     * use this lower-case spelling.
     */
    private static final Set<String> ORACLE_CHARSETS = Set.of("utf8mb4", "gbk", "gb18030");

    private final SystemRootObOperatorFactory operatorFactory;

    public List<Charset> listCharsets(Long id, TenantMode tenantMode) {
        ObOperator operator = operatorFactory.createObOperator(id);
        // Collations are read once and filtered per charset, rather than queried per charset.
        // ORDER BY ID keeps each charset's collation list in id order.
        List<Map<String, Object>> collations = operator.queryForList("SELECT COLLATION_NAME, CHARACTER_SET_NAME "
                + "FROM information_schema.COLLATIONS ORDER BY ID");
        return operator.queryForList("SELECT CHARACTER_SET_NAME, DEFAULT_COLLATE_NAME, DESCRIPTION, MAXLEN "
                + "FROM information_schema.CHARACTER_SETS ORDER BY CHARACTER_SET_NAME").stream()
                .filter(row -> tenantMode != TenantMode.ORACLE
                        || ORACLE_CHARSETS.contains(row.get("CHARACTER_SET_NAME").toString()))
                .map(row -> {
                    Charset charset = new Charset();
                    // The name must be present, since toString on a null value throws. The other
                    // text columns become the string "null" when absent.
                    charset.setName(row.get("CHARACTER_SET_NAME").toString());
                    charset.setDefaultCollation(String.valueOf(row.get("DEFAULT_COLLATE_NAME")));
                    charset.setDescription(String.valueOf(row.get("DESCRIPTION")));
                    // MAXLEN may come back as any numeric type, so it passes through its text form
                    // to an Integer.
                    charset.setMaxLength(Integer.valueOf(row.get("MAXLEN").toString()));
                    // A collation row counts only when its CHARACTER_SET_NAME value equals the
                    // name as a String.
                    charset.setCollations(collations.stream()
                            .filter(c -> charset.getName().equals(c.get("CHARACTER_SET_NAME")))
                            .map(c -> c.get("COLLATION_NAME").toString()).toList());
                    return charset;
                }).toList();
    }
}
