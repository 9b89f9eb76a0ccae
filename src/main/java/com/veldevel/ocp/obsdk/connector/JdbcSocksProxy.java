package com.veldevel.ocp.obsdk.connector;

import lombok.Value;

/**
 * A SOCKS proxy that the client's connections go through (VPC mode: the IC host's).
 */
@Value
public class JdbcSocksProxy {

    String host;

    Integer port;
}
