/*
 * Asks each cluster for the distinct SQL addresses of servers that hold units of tenants other
 * than tenant 1 and have no stop time, then tries a TCP connect to each and fails the cluster,
 * listing those that refuse or time out.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.operator.ClusterOperator.ServerRow;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/** Fails naming the SQL ports of running servers with user tenants' units that take no connection in 3 s. */
public class CheckContingencyTenantSqlPortListenJob {

    public void run(List<ObClusterOverviewEntity> clusters, int intervalSeconds) {
        SystemRootObOperatorFactory factory = BeanUtils.getBean(SystemRootObOperatorFactory.class);
        ClusterJobs.forEachCluster("tenant SQL port check", clusters, cluster -> {
            List<String> closed = factory.createObOperator(cluster.getId()).query("SELECT DISTINCT s.SVR_IP, "
                    + "s.SQL_PORT FROM DBA_OB_SERVERS s JOIN DBA_OB_UNITS u ON u.SVR_IP = s.SVR_IP AND u.SVR_PORT = "
                    + "s.SVR_PORT WHERE u.TENANT_ID <> 1 AND s.STOP_TIME IS NULL", ServerRow.class).stream()
                    .filter(s -> !listens(s, Math.min(3, intervalSeconds))).map(s -> s.getSvrIp() + ":"
                    + s.getSqlPort()).toList();
            if (!closed.isEmpty()) {
                throw new IllegalStateException("SQL ports " + closed + " take no connections");
            }
        });
    }

    private static boolean listens(ServerRow server, int seconds) {
        try (Socket socket = new Socket()) {
            // A zero timeout, from intervalSeconds 0, makes connect wait without limit.
            socket.connect(new InetSocketAddress(server.getSvrIp(), server.getSqlPort()), seconds * 1000);
            // The socket closes right after connecting; only the connection itself is tested.
            return true;
        } catch (IOException e) {
            // Refused, unreachable and timed-out connects all count as not listening.
            return false;
        }
    }
}
