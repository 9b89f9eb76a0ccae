package com.veldevel.ocp.obsdk.connector;

import lombok.Builder;
import lombok.Value;

/** A server's SQL address. */
@Value
@Builder
public class ObServerAddr {

    String address;

    Integer port;
}
