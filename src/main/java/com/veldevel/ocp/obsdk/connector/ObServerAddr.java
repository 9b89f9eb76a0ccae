/*
 * One extra server address and port, appended to the JDBC host list.
 */
package com.veldevel.ocp.obsdk.connector;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ObServerAddr {

    String address;

    Integer port;
}
