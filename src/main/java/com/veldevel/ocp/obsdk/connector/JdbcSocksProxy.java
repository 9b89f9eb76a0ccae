package com.veldevel.ocp.obsdk.connector;

import lombok.Value;

/** A SOCKS proxy that the client's connections go through. */
@Value
public class JdbcSocksProxy {

    String host;

    Integer port;
}
