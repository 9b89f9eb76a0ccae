-- The config server's tables, on its datasource (the metadb unless set otherwise); run at each start.
CREATE TABLE IF NOT EXISTS ob_root_service_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ob_cluster VARCHAR(128) NOT NULL,
    ob_cluster_id BIGINT NOT NULL,
    ob_region VARCHAR(128) NOT NULL,
    rs_list TEXT NOT NULL COMMENT 'JSON [{"address": "ip:port", "role": "LEADER", "sql_port": 2881}]',
    readonly_rs_list TEXT NOT NULL,
    version BIGINT NOT NULL DEFAULT 0 COMMENT 'RS list changes',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY (ob_cluster, ob_cluster_id)
);
CREATE TABLE IF NOT EXISTS ob_tenant_service_name (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    obproxy_cluster_name VARCHAR(128) NOT NULL,
    cluster_name VARCHAR(128) NOT NULL,
    tenant_name VARCHAR(128) NOT NULL,
    service_names TEXT NOT NULL COMMENT 'JSON array',
    UNIQUE KEY (obproxy_cluster_name, cluster_name, tenant_name)
);
