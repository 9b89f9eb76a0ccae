package com.veldevel.ocp.service.ob.obsdk.config;

import com.veldevel.ocp.obsdk.connector.ConnectionMode;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/** How the program reaches clusters (ocp.obsdk.connection-mode): DIRECT, or PROXY through a local ODP client. */
@Data
@Component
@ConfigurationProperties(prefix = "ocp.obsdk")
public class ObSdkConfig {

    /**
     * Stays DIRECT when ocp.obsdk.connection-mode is unset; PROXY needs a reachable local ODP
     * client.
     */
    private ConnectionMode connectionMode = ConnectionMode.DIRECT;
}
