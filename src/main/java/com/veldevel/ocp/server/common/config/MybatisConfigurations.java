package com.veldevel.ocp.server.common.config;

import org.apache.ibatis.session.Configuration;

public final class MybatisConfigurations {

    private MybatisConfigurations() {}

    /**
     * Builds a configuration that maps snake_case columns onto camelCase properties, as the metadb tables are named.
     */
    public static Configuration create() {
        Configuration configuration = new Configuration();
        // For example, column create_time fills property createTime.
        configuration.setMapUnderscoreToCamelCase(true);
        return configuration;
    }
}
