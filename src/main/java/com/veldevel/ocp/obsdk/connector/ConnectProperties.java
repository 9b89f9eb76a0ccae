package com.veldevel.ocp.obsdk.connector;

import java.util.List;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;
import lombok.With;

/** Where and as whom to connect to a tenant of a cluster. */
@Value
@With
@Builder(toBuilder = true)
public class ConnectProperties {

    String address;

    Integer port;

    List<ObServerAddr> obsAddrList;

    String clusterName;

    String tenantName;

    String username;

    /**
     * Kept out of toString so logs omit it; equals and hashCode still include it.
     */
    @ToString.Exclude
    String password;

    String database;

    ConnectionMode connectionMode;

    Long vpcId;

    JdbcSocksProxy proxy;

    /** The user name as the cluster takes it. */
    public String getFullUsername() {
        // User root, tenant sys and cluster c1 give root@sys#c1; a null tenant or cluster drops
        // its part.
        return username + (tenantName == null ? "" : "@" + tenantName) + (clusterName == null ? "" : "#" + clusterName);
    }
}
