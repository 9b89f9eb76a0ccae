/*
 * The host and port of a SOCKS proxy that JDBC connections go through.
 */
package com.veldevel.ocp.obsdk.connector;

import lombok.Value;

@Value
public class JdbcSocksProxy {

    String host;

    Integer port;
}
