/*
 * Pages through metadb tenant records with a JPA Specification built from the query filter. Each
 * filter that is set adds one predicate, and all of them are joined with AND. No predicate
 * excludes sys, which is why sys is included. Each entity is copied into the Tenant model, with
 * clusterId taken from obClusterId.
 */
package com.veldevel.ocp.obops.tenant;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.common.param.QueryTenantParam;
import com.veldevel.ocp.obops.tenant.model.Tenant;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class TenantServiceImpl implements TenantService {

    @Autowired
    private ObTenantRepository obTenantRepository;

    @Override
    public Page<Tenant> listTenantWithSys(QueryTenantParam param, Pageable pageable) {
        // Built when the repository runs the query; with no filter set, cb.and of no predicates
        // matches every tenant.
        Specification<ObTenantEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (param.getClusterId() != null) {
                predicates.add(cb.equal(root.get("obClusterId"), param.getClusterId()));
            }
            if (StringUtils.isNotEmpty(param.getName())) {
                // Escapes with ! so the name is matched literally. The ! is doubled first so the
                // escapes added after it are not doubled again; a_1% becomes a!_1!%, searched as
                // %a!_1!%%.
                String escaped = param.getName().replace("!", "!!").replace("%", "!%").replace("_", "!_");
                predicates.add(cb.like(root.get("name"), "%" + escaped + "%", '!'));
            }
            // An empty list means no filter, not a match against nothing.
            if (CollectionUtils.isNotEmpty(param.getModeList())) {
                predicates.add(root.get("mode").in(param.getModeList()));
            }
            if (CollectionUtils.isNotEmpty(param.getStatusList())) {
                predicates.add(root.get("status").in(param.getStatusList()));
            }
            // Null means either value; the same holds for readonly.
            if (param.getLocked() != null) {
                predicates.add(cb.equal(root.get("locked"), param.getLocked()));
            }
            if (param.getReadonly() != null) {
                predicates.add(cb.equal(root.get("readonly"), param.getReadonly()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        // Paging and sorting come from the caller's Pageable.
        return obTenantRepository.findAll(spec, pageable).map(TenantServiceImpl::toModel);
    }

    /**
     * copy handles the fields whose names match, while clusterId is set separately because the
     * entity names it obClusterId.
     */
    public static Tenant toModel(ObTenantEntity entity) {
        Tenant tenant = copy(entity, new Tenant());
        tenant.setClusterId(entity.getObClusterId());
        return tenant;
    }
}
