/*
 * MyBatis statements over tenant service names, whose service_names column is stored as JSON
 * through JsonTypeHandler. update and delete find the record by proxy cluster, cluster and tenant;
 * find lists one proxy cluster's records, or all of them when the name is null.
 */
package com.veldevel.ocp.core.configurl.dao;

import com.veldevel.ocp.configurl.model.TenantBasicInfo;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/** Tenants' service names, one record per proxy cluster, cluster and tenant (a null proxy cluster: all). */
@Mapper
public interface ObTenantServiceNameMapper {

    /**
     * Parameter expression that binds serviceNames through the JSON handler on writes.
     */
    String NAMES = "#{serviceNames,typeHandler=com.veldevel.ocp.core.configurl.dao.JsonTypeHandler}";

    /**
     * <=> is MySQL's null-safe equality, so a null proxy cluster name matches rows whose column is
     * NULL, where = would match none.
     */
    String TENANT = " WHERE obproxy_cluster_name <=> #{obproxyClusterName} AND cluster_name = #{clusterName} "
            + "AND tenant_name = #{tenantName}";

    /**
     * Rows come back in id order.
     */
    @Select("SELECT obproxy_cluster_name, cluster_name, tenant_name, service_names FROM ob_tenant_service_name "
            + "WHERE #{obproxyClusterName} IS NULL OR obproxy_cluster_name = #{obproxyClusterName} ORDER BY id")
    @Result(column = "service_names", property = "serviceNames", typeHandler = JsonTypeHandler.class)
    List<TenantBasicInfo> find(String obproxyClusterName);

    /**
     * A row clashing with a unique key is skipped and 0 is returned rather than an error.
     */
    @Insert("INSERT IGNORE INTO ob_tenant_service_name (obproxy_cluster_name, cluster_name, tenant_name, "
            + "service_names) VALUES (#{obproxyClusterName}, #{clusterName}, #{tenantName}, " + NAMES + ")")
    int insert(TenantBasicInfo info);

    /**
     * Replaces the whole service-name list; returns 0 when no record has this key.
     */
    @Update("UPDATE ob_tenant_service_name SET service_names = " + NAMES + TENANT)
    int update(TenantBasicInfo info);

    @Delete("DELETE FROM ob_tenant_service_name" + TENANT)
    int delete(TenantBasicInfo info);
}
