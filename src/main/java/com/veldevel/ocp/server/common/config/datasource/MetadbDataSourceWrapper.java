/*
 * Meta database pool that, after the Druid Spring Boot wrapper has finished its own property
 * setup, logs the resulting driver class, username and JDBC URL.
 */
package com.veldevel.ocp.server.common.config.datasource;

import com.alibaba.druid.spring.boot.autoconfigure.DruidDataSourceWrapper;

import lombok.extern.slf4j.Slf4j;

/**
 * <tt>MetadbDataSourceWrapper</tt> is the druid data source for meta database.
 */
@Deprecated
@Slf4j
public class MetadbDataSourceWrapper extends DruidDataSourceWrapper {

    @Override
    public void afterPropertiesSet() throws Exception {
        // Logging comes after the superclass call so it reports the values the wrapper has already
        // applied.
        super.afterPropertiesSet();
        log.info("[metadb] driver class={}", this.getDriverClassName());
        log.info("[metadb] username={}", this.getUsername());
        log.info("[metadb] jdbc url={}", this.getUrl());
    }
}
