/*
 * Creating and modifying a unit spec both end in save, which checks CPU cores and memory against
 * the platform-wide limit rule before the repository write. The rule is bound from the Spring
 * environment on every call, so a changed property takes effect without a restart. Listing turns
 * whichever filters are set into one JPA criteria query. When a cluster id is given, listing also
 * narrows the rule's maxima to that cluster's smallest server, so no listed spec is larger than
 * that server's capacity. Entities and models are converted with the shared copy helper.
 */
package com.veldevel.ocp.obops.tenant;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObUnitSpecRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.common.model.UnitSpec;
import com.veldevel.ocp.obops.internal.cluster.ClusterUnitServiceImpl;
import com.veldevel.ocp.obops.resource.model.ClusterUnitViewOfUnit;
import com.veldevel.ocp.obops.tenant.model.UnitSpecLimitRule;
import com.veldevel.ocp.obops.tenant.param.CreateUnitSpecParam;
import com.veldevel.ocp.obops.tenant.param.ModifyUnitSpecParam;
import com.veldevel.ocp.obops.tenant.param.QueryUnitSpecParam;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class UnitSpecServiceImpl implements UnitSpecService {

    @Autowired
    private ObUnitSpecRepository unitSpecRepository;
    @Autowired
    private ClusterUnitServiceImpl clusterUnitService;
    @Autowired
    private Environment environment;

    @Override
    public UnitSpec createUnitSpec(CreateUnitSpecParam param) {
        // The fresh entity gets the param's values, and save refuses it before writing if cpuCore
        // or memorySize falls outside the platform rule.
        ObUnitSpecEntity entity = copy(param, new ObUnitSpecEntity());
        return save(entity);
    }

    @Override
    public void deleteUnitSpec(Long specId) {
        // Looking the spec up first makes a missing id throw NotFoundException instead of deleting
        // nothing.
        unitSpecRepository.delete(get(specId));
    }

    @Override
    public UnitSpec modifyUnitSpec(Long specId, ModifyUnitSpecParam param) {
        ObUnitSpecEntity entity = get(specId);
        // Spring's copyProperties copies nulls too, so a null logDiskSize clears the stored value;
        // save then checks the merged entity.
        BeanUtils.copyProperties(param, entity);
        return save(entity);
    }

    @Override
    public Page<UnitSpec> listUnitSpec(QueryUnitSpecParam param, Pageable pageable) {
        // Without a cluster id no size filter applies at all, not even the platform bounds.
        UnitSpecLimitRule rule = param.getClusterId() == null ? null : getUnitSpecLimitRule(param.getClusterId());
        return unitSpecRepository.findAll((root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (param.getName() != null) {
                // LOCATE returns the 1-based position of the text, or 0 when it is absent, so a
                // positive result means the name contains the filter.
                predicates.add(cb.greaterThan(cb.locate(root.get("name"), param.getName()), 0));
            }
            if (param.getTypeList() != null) {
                predicates.add(root.get("type").in(param.getTypeList()));
            }
            if (param.getStorageArchitecture() != null) {
                predicates.add(cb.equal(root.get("storageArchitecture"), param.getStorageArchitecture()));
            }
            if (rule != null) {
                // Both bounds are inclusive, as in save, so a spec with exactly the smallest
                // server's core count is still listed.
                predicates.add(cb.between(root.get("cpuCore"), rule.getMinCpuCore(), rule.getMaxCpuCore()));
                predicates.add(cb.between(root.get("memorySize"), rule.getMinMemorySize(), rule.getMaxMemorySize()));
            }
            // With no filter set, the conjunction is empty and matches every row.
            return cb.and(predicates.toArray(new Predicate[0]));
        }, pageable).map(UnitSpecServiceImpl::toModel);
    }

    @Override
    public UnitSpecLimitRule getUnitSpecLimitRule(Long clusterId) {
        // Properties under ocp.ob.unit-spec override the field defaults of 1 to 128 cores and 1 to
        // 1024 memory; when nothing binds, a default rule is used.
        UnitSpecLimitRule rule = Binder.get(environment).bind("ocp.ob.unit-spec", UnitSpecLimitRule.class)
                .orElseGet(UnitSpecLimitRule::new);
        if (clusterId != null) {
            // Only the maxima narrow, and the minima stay as configured. Example: servers with 16
            // and 32 cores and memory 68719476736 and 137438953472 give maxCpuCore 16 and
            // maxMemorySize 64. A cluster with no servers keeps both maxima, because min() is then
            // empty.
            List<ClusterUnitViewOfUnit> servers = clusterUnitService.listServers(clusterId, List.of());
            servers.stream().mapToDouble(ClusterUnitViewOfUnit::getCpuCapacity).min().ifPresent(rule::setMaxCpuCore);
            servers.stream().mapToDouble(server -> server.getMemoryCapacity() / (double) (1L << 30)).min()
                    .ifPresent(rule::setMaxMemorySize);
        }
        return rule;
    }

    /** Saves the spec if its CPU and memory keep the platform's limit rule. */
    private UnitSpec save(ObUnitSpecEntity spec) {
        UnitSpecLimitRule rule = getUnitSpecLimitRule(null);
        // The check always uses the platform rule, never a cluster's narrower one. It throws with
        // the rule in the message; with the defaults, for example, 0.5 cores fails the lower
        // bound.
        ExceptionUtils.illegalArgs(spec.getCpuCore() >= rule.getMinCpuCore() && spec.getCpuCore() <= rule
                .getMaxCpuCore() && spec.getMemorySize() >= rule.getMinMemorySize() && spec.getMemorySize() <= rule
                .getMaxMemorySize(), "unit spec " + spec.getName() + " is past the limit rule " + rule);
        return toModel(unitSpecRepository.save(spec));
    }

    private ObUnitSpecEntity get(Long specId) {
        return unitSpecRepository.findById(specId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "unit spec " + specId));
    }

    private static UnitSpec toModel(ObUnitSpecEntity entity) {
        return copy(entity, new UnitSpec());
    }
}
