/*
 * Supplies the title, version and description of the generated OpenAPI document through the
 * annotation; the class itself holds only the version constant.
 */
package com.veldevel.ocp.server.common.config;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.info.Info;

@OpenAPIDefinition(
        info = @Info(
                title = "OCP REST API",
                version = ApiDocConfiguration.OCP_VERSION,
                description = "OceanBase Cloud Platform REST API 接口文档，版权所有 © 2020"))
public class ApiDocConfiguration {
    protected static final String OCP_VERSION = "4.5.1";
}
