/*
 * Manages a tenant's resource-manager objects (consumer groups, resource plans and their
 * directives) and reports the tenant's unit config. The metadb record supplies the cluster id and
 * the tenant's id inside the cluster; the unit config is read through the cluster-level operator,
 * and everything else runs on an operator for the tenant itself. Every change except
 * modifyResourcePlan goes through run, which first checks in a DBA_RSRC view that the name exists
 * or is absent, then executes a DBMS_RESOURCE_MANAGER call or parameter change. Create methods
 * read the object back afterwards, and a plan counts as enabled when its name equals the tenant's
 * resource_manager_plan parameter.
 */
package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.resource.model.ConsumerGroup;
import com.veldevel.ocp.obops.resource.model.ObTenantResourceConfig;
import com.veldevel.ocp.obops.resource.model.ResourcePlan;
import com.veldevel.ocp.obops.resource.model.ResourcePlan.Directive;
import com.veldevel.ocp.obops.resource.param.CreateConsumerGroupParam;
import com.veldevel.ocp.obops.resource.param.CreateResourcePlanParam;
import com.veldevel.ocp.obops.resource.param.ModifyConsumerGroupParam;
import com.veldevel.ocp.obops.resource.param.ModifyResourcePlanParam;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Works in the tenant of the metadb record as its root, and reads its unit config in sys. */
@Service
@RequiredArgsConstructor
public class TenantResourceServiceImpl implements TenantResourceService {

    /**
     * Prefix for the resource-manager procedure calls. GROUP and PLAN are view-plus-column
     * fragments that check completes with " = ?"; the word after their last space names the object
     * in error messages.
     */
    private static final String RM = "CALL DBMS_RESOURCE_MANAGER.";
    private static final String GROUP = "DBA_RSRC_CONSUMER_GROUPS WHERE CONSUMER_GROUP";
    private static final String PLAN = "DBA_RSRC_PLANS WHERE PLAN";

    private final ObTenantRepository tenantRepository;

    private final SystemRootObOperatorFactory operatorFactory;

    @Override
    public ObTenantResourceConfig getTenantResourceConfig(Long tenantId) {
        // The record gives both the cluster whose operator is used and the tenant id to match in
        // the pool view.
        ObTenantEntity tenant = tenantRepository.nullSafeGet(tenantId);
        // Unit config of the tenant's first pool by pool id; with no pool, the result is an empty
        // config whose limits all stay null.
        ObTenantResourceConfig config = operatorFactory.createObOperator(tenant.getObClusterId()).query(
                "SELECT c.MAX_CPU, c.MIN_CPU, c.MEMORY_SIZE, c.LOG_DISK_SIZE, c.MAX_IOPS, c.MIN_IOPS FROM "
                        + "DBA_OB_RESOURCE_POOLS p JOIN DBA_OB_UNIT_CONFIGS c ON c.UNIT_CONFIG_ID = p.UNIT_CONFIG_ID "
                        + "WHERE p.TENANT_ID = ? ORDER BY p.RESOURCE_POOL_ID", ObTenantResourceConfig.class,
                tenant.getObTenantId()).stream().findFirst().orElseGet(ObTenantResourceConfig::new);
        // The plan comes from the tenant's own parameters, not from the cluster-level query above.
        config.setResourceManagerPlan(currentPlan(tenantOperator(tenantId)));
        return config;
    }

    @Override
    public List<ConsumerGroup> listConsumerGroups(Long tenantId) {
        // The column aliases match ConsumerGroup's name and comment properties.
        return tenantOperator(tenantId).query("SELECT CONSUMER_GROUP AS name, COMMENTS AS comment FROM "
                + "DBA_RSRC_CONSUMER_GROUPS ORDER BY CONSUMER_GROUP", ConsumerGroup.class);
    }

    @Override
    public ConsumerGroup createConsumerGroup(Long tenantId, CreateConsumerGroupParam param) {
        // Fails with an illegal-argument error if the group already exists; a null comment is sent
        // as an empty string.
        run(tenantId, GROUP, param.getName(), false, RM + "CREATE_CONSUMER_GROUP(?, ?)", param.getName(),
                Objects.toString(param.getComment(), ""));
        // Reads the group back from the full listing; orElseThrow raises NoSuchElementException if
        // it is not listed.
        return listConsumerGroups(tenantId).stream().filter(g -> g.getName().equals(param.getName())).findFirst()
                .orElseThrow();
    }

    @Override
    public void deleteConsumerGroup(Long tenantId, String groupName) {
        // The group must exist, else NotFoundException before any call is made.
        run(tenantId, GROUP, groupName, true, RM + "DELETE_CONSUMER_GROUP(?)", groupName);
    }

    @Override
    public void modifyConsumerGroup(Long tenantId, String groupName, ModifyConsumerGroupParam param) {
        // Replaces the comment only; a null comment clears it to an empty string.
        run(tenantId, GROUP, groupName, true, RM + "UPDATE_CONSUMER_GROUP(?, ?)", groupName,
                Objects.toString(param.getComment(), ""));
    }

    @Override
    public List<ResourcePlan> listResourcePlans(Long tenantId) {
        ObOperator tenant = tenantOperator(tenantId);
        // The current plan is read once, before the loop, and compared against every plan.
        String current = currentPlan(tenant);
        List<ResourcePlan> plans = tenant.query("SELECT PLAN AS name, COMMENTS AS comment FROM DBA_RSRC_PLANS "
                + "ORDER BY PLAN", ResourcePlan.class);
        for (ResourcePlan plan : plans) {
            // True only for the plan whose name equals the current parameter value.
            plan.setEnabled(plan.getName().equals(current));
            // One directive query per plan, so the number of queries grows with the number of
            // plans.
            plan.setDirectives(tenant.query("SELECT GROUP_OR_SUBPLAN AS groupName, MGMT_P1, UTILIZATION_LIMIT FROM "
                    + "DBA_RSRC_PLAN_DIRECTIVES WHERE PLAN = ? ORDER BY GROUP_OR_SUBPLAN", Directive.class,
                    plan.getName()));
        }
        return plans;
    }

    @Override
    public ResourcePlan getResourcePlan(Long tenantId, String planName) {
        // Reuses the full listing, enabled flags and directives included, and raises
        // NotFoundException when no plan has the name.
        return listResourcePlans(tenantId).stream().filter(p -> p.getName().equals(planName)).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "resource plan " + planName));
    }

    @Override
    public ResourcePlan createResourcePlan(Long tenantId, CreateResourcePlanParam param) {
        // Fails if the plan exists; the returned operator is reused so the directives are created
        // on the same tenant connection source.
        ObOperator tenant = run(tenantId, PLAN, param.getName(), false, RM + "CREATE_PLAN(?, ?)", param.getName(),
                Objects.toString(param.getComment(), ""));
        // Null directives create none.
        createDirectives(tenant, param.getName(), Objects.requireNonNullElse(param.getDirectives(), List.of()));
        // Read back so the result carries its enabled flag and stored directives.
        return getResourcePlan(tenantId, param.getName());
    }

    @Override
    public void deleteResourcePlan(Long tenantId, String planName) {
        run(tenantId, PLAN, planName, true, RM + "DELETE_PLAN(?)", planName);
    }

    @Override
    public void modifyResourcePlan(Long tenantId, String planName, ModifyResourcePlanParam param) {
        // Checks that the plan exists and captures its current directives before anything changes.
        ResourcePlan plan = getResourcePlan(tenantId, planName);
        ObOperator tenant = tenantOperator(tenantId);
        // A null comment leaves the stored comment as it is.
        if (param.getComment() != null) {
            tenant.execute(RM + "UPDATE_PLAN(?, ?)", planName, param.getComment());
        }
        if (param.getDirectives() != null) {
            // Directives are replaced wholesale: each old one, taken from the snapshot above, is
            // deleted by group, then the new list is created; an empty list leaves the plan with
            // none.
            plan.getDirectives().forEach(d -> tenant.execute(RM + "DELETE_PLAN_DIRECTIVE(?, ?)", planName,
                    d.getGroupName()));
            createDirectives(tenant, planName, param.getDirectives());
        }
    }

    @Override
    public void enableResourcePlan(Long tenantId, String planName) {
        // Sets the parameter only after the plan is found to exist.
        run(tenantId, PLAN, planName, true, "ALTER SYSTEM SET resource_manager_plan = ?", planName);
    }

    @Override
    public void disableResourcePlan(Long tenantId, String planName) {
        ObOperator tenant = tenantOperator(tenantId);
        // An unknown plan raises NotFoundException, even though nothing would be cleared.
        check(tenant, PLAN, planName, true);
        // Only the current plan is cleared; disabling a plan that is not active does nothing.
        if (planName.equals(currentPlan(tenant))) {
            tenant.execute("ALTER SYSTEM SET resource_manager_plan = ''");
        }
    }

    /**
     * Asks the factory on each call, so methods that need several statements keep one operator in
     * a local variable.
     */
    private ObOperator tenantOperator(Long tenantId) {
        return operatorFactory.createTenantObOperator(tenantId);
    }

    /** The tenant's resource_manager_plan, empty for none. */
    private static String currentPlan(ObOperator tenant) {
        // Takes the value column of the first row; a missing row or a null value both give an
        // empty string.
        return tenant.queryForList("SHOW PARAMETERS LIKE 'resource_manager_plan'").stream()
                .map(row -> Objects.toString(row.get("value"), "")).findFirst().orElse("");
    }

    /**
     * Check then execute. The operator is returned so callers can issue follow-up statements on
     * it.
     */
    private ObOperator run(Long tenantId, String view, String name, boolean exists, String sql, Object... args) {
        ObOperator tenant = tenantOperator(tenantId);
        check(tenant, view, name, exists);
        tenant.execute(sql, args);
        return tenant;
    }

    /** Refuses a name that the view has when it must not, or lacks when it must. */
    private static void check(ObOperator tenant, String view, String name, boolean exists) {
        // The query is empty when the name is absent, so equality with exists means the wrong
        // case. For example, check(tenant, PLAN, "p1", false) throws "PLAN p1 exists" once a row
        // comes back, while with exists true an empty result throws NotFoundException.
        if (tenant.query("SELECT 1 FROM " + view + " = ?", Integer.class, name).isEmpty() == exists) {
            // The greedy pattern strips everything up to the last space: GROUP gives
            // CONSUMER_GROUP and PLAN gives PLAN.
            String what = view.replaceAll(".* ", "") + " " + name;
            throw exists ? new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, what)
                    : new OcpException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, what + " exists");
        }
    }

    private static void createDirectives(ObOperator tenant, String plan, List<Directive> directives) {
        for (Directive d : directives) {
            // The third argument is a literal empty string; a Directive built without shares
            // carries 100 for both mgmtP1 and utilizationLimit.
            tenant.execute(RM + "CREATE_PLAN_DIRECTIVE(?, ?, '', ?, ?)", plan, d.getGroupName(), d.getMgmtP1(),
                    d.getUtilizationLimit());
        }
    }
}
