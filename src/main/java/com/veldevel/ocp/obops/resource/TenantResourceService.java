/*
 * Declares a tenant's resource management: reading its resource configuration, and listing,
 * creating, changing and deleting its consumer groups and resource plans, each addressed by the
 * tenant id and the group's or plan's name. Creating returns the new group or plan, while changing
 * and deleting return nothing. Plans can also be put in force or taken out of it by name.
 */
package com.veldevel.ocp.obops.resource;

import com.veldevel.ocp.obops.resource.model.ConsumerGroup;
import com.veldevel.ocp.obops.resource.model.ObTenantResourceConfig;
import com.veldevel.ocp.obops.resource.model.ResourcePlan;
import com.veldevel.ocp.obops.resource.param.CreateConsumerGroupParam;
import com.veldevel.ocp.obops.resource.param.CreateResourcePlanParam;
import com.veldevel.ocp.obops.resource.param.ModifyConsumerGroupParam;
import com.veldevel.ocp.obops.resource.param.ModifyResourcePlanParam;

import java.util.List;

public interface TenantResourceService {

    ObTenantResourceConfig getTenantResourceConfig(Long tenantId);

    List<ConsumerGroup> listConsumerGroups(Long tenantId);

    ConsumerGroup createConsumerGroup(Long tenantId, CreateConsumerGroupParam param);

    void deleteConsumerGroup(Long tenantId, String groupName);

    void modifyConsumerGroup(Long tenantId, String groupName, ModifyConsumerGroupParam param);

    List<ResourcePlan> listResourcePlans(Long tenantId);

    ResourcePlan getResourcePlan(Long tenantId, String planName);

    ResourcePlan createResourcePlan(Long tenantId, CreateResourcePlanParam param);

    void deleteResourcePlan(Long tenantId, String planName);

    void modifyResourcePlan(Long tenantId, String planName, ModifyResourcePlanParam param);

    void enableResourcePlan(Long tenantId, String planName);

    /** Sets no plan in force when this one is in force. */
    void disableResourcePlan(Long tenantId, String planName);
}
