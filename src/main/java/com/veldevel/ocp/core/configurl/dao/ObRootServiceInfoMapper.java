/*
 * MyBatis statements over the root-service table, whose rs_list and readonly_rs_list columns hold
 * JSON lists converted by JsonTypeHandler. Records are keyed by cluster name and id, and find,
 * clear and delete accept a null id to match every id of the name. register creates an empty
 * record, and save writes the lists, raising version when the key already exists.
 */
package com.veldevel.ocp.core.configurl.dao;

import com.veldevel.ocp.core.configurl.model.RootServerInfoV2;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/** Root-service records, one per cluster name and id; a null id stands for every id of the name. */
@Mapper
public interface ObRootServiceInfoMapper {

    /**
     * Tail of a #{...} parameter: appended after a property name, it closes the expression with
     * the JSON handler, giving #{rsList,typeHandler=...}.
     */
    String JSON = ",typeHandler=com.veldevel.ocp.core.configurl.dao.JsonTypeHandler}";

    /**
     * Shared filter: with obClusterId null the OR is true, so every id under the cluster name
     * matches.
     */
    String CLUSTER = " WHERE ob_cluster = #{obCluster} AND (#{obClusterId} IS NULL OR ob_cluster_id = "
            + "#{obClusterId})";

    /**
     * Newest update first, with ties broken by the higher id; ob_region_id is filled from the
     * cluster id column.
     */
    @Select("SELECT ob_cluster, ob_cluster_id, ob_region, ob_cluster_id AS ob_region_id, rs_list, readonly_rs_list "
            + "FROM ob_root_service_info" + CLUSTER + " ORDER BY update_time DESC, id DESC")
    @Result(column = "rs_list", property = "rsList", typeHandler = JsonTypeHandler.class)
    @Result(column = "readonly_rs_list", property = "readonlyRsList", typeHandler = JsonTypeHandler.class)
    List<RootServerInfoV2> find(String obCluster, Long obClusterId);

    /** The clusters of the tenants registered behind the proxy cluster, or all when it is null. */
    @Select("SELECT DISTINCT ob_cluster FROM ob_root_service_info WHERE #{obproxyClusterName} IS NULL OR ob_cluster "
            + "IN (SELECT cluster_name FROM ob_tenant_service_name WHERE obproxy_cluster_name = #{obproxyClusterName}) "
            + "ORDER BY ob_cluster")
    List<String> findClusterNames(String obproxyClusterName);

    /**
     * INSERT IGNORE skips a row that clashes with a unique key and returns 0 instead of failing;
     * the region starts as the cluster name, and both lists start empty.
     */
    @Insert("INSERT IGNORE INTO ob_root_service_info (ob_cluster, ob_cluster_id, ob_region, rs_list, readonly_rs_list) "
            + "VALUES (#{obCluster}, #{obClusterId}, #{obCluster}, '[]', '[]')")
    int register(String obCluster, Long obClusterId);

    /**
     * Upsert: on a key clash the region and both lists are replaced and version rises by one;
     * MySQL reports 1 for an insert and 2 for an updated row.
     */
    @Insert("INSERT INTO ob_root_service_info (ob_cluster, ob_cluster_id, ob_region, rs_list, readonly_rs_list) "
            + "VALUES (#{obCluster}, #{obClusterId}, #{obRegion}, #{rsList" + JSON + ", #{readonlyRsList" + JSON
            + ") ON DUPLICATE KEY UPDATE ob_region = VALUES(ob_region), rs_list = VALUES(rs_list), "
            + "readonly_rs_list = VALUES(readonly_rs_list), version = version + 1")
    int save(RootServerInfoV2 info);

    /**
     * Empties both lists but keeps the records, and raises their version.
     */
    @Update("UPDATE ob_root_service_info SET rs_list = '[]', readonly_rs_list = '[]', version = version + 1" + CLUSTER)
    int clear(String obCluster, Long obClusterId);

    /**
     * Returns the number of rows removed, 0 when none matched.
     */
    @Delete("DELETE FROM ob_root_service_info" + CLUSTER)
    int delete(String obCluster, Long obClusterId);
}
