/*
 * Checks that the VPC connection job reaches a host in a VPC through a SOCKS proxy run on the IC
 * host, and records a failure once that host is stopped. The test imports the VPC host and runs
 * the job directly. It reads the outcome from the job's stats records rather than from the call,
 * since the job may throw or find its lock taken. The host row is removed in a finally block
 * whatever the outcome.
 */
package com.veldevel.ocp.server.compute;

import com.veldevel.ocp.core.distributed.lock.LockNotAcquiredException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostRepository;
import com.veldevel.ocp.server.common.scheduled.VpcSchedules;
import com.veldevel.ocp.service.app.model.ScheduledJobInfo;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord;
import com.veldevel.ocp.service.app.provider.ScheduledJobStatsProvider;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus.FAILED;
import static com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus.SKIPPED;
import static com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The VPC connection check: a host in a VPC is reached through the SOCKS proxy of the IC host. */
class VpcConnectTest extends ComputeTestBase {

    /**
     * The host that runs the SOCKS proxy, and the host imported into the VPC.
     */
    private static final String IC_HOST = "127.0.6.1";
    private static final String VPC_HOST = "127.0.6.2";

    @Autowired
    private VpcSchedules vpcSchedules;
    @Autowired
    private ScheduledJobStatsProvider statsProvider;
    @Autowired
    private HostRepository hostRepository;

    @Test
    void hostsInAVpcAreCheckedThroughTheIcHostsSocksProxy() throws Exception {
        // Both addresses start here because this class has no @BeforeEach; the proxy listens on
        // port 24080 of the IC host.
        startHosts(IC_HOST, VPC_HOST);
        hosts.startSocksProxy(IC_HOST, 24080);
        long[] idcAndType = idcAndType();
        long vpc = create("/api/v2/compute/vpcs", "{\"name\":\"vpc-" + UUID.randomUUID() + "\"}");
        long host = create("/api/v2/compute/hosts/import", importBody(VPC_HOST, idcAndType, credential())
                .replace("}", ",\"vpcId\":" + vpc + "}"));
        try {
            assertEquals(SUCCESS, check().getStatus());

            hosts.stop(IC_HOST);
            // With the IC host stopped, the check must fail, and its exec info must name the VPC
            // host followed by a colon.
            ScheduledJobRecord failed = check();
            assertEquals(FAILED, failed.getStatus());
            assertTrue(failed.getExecInfo().contains(VPC_HOST + ":"), failed.getExecInfo());
        } finally {
            hostRepository.deleteById(host);
        }
    }

    /**
     * Runs the VPC check and returns its latest recorded outcome. If the lock is taken it sleeps a
     * second and retries, up to 10 tries. Any other runtime exception is swallowed because the
     * record holds the failure. The job id is built from the class's simple name and the method
     * name, and reduce((a, b) -> b) keeps the last non-SKIPPED record in list order.
     */
    private ScheduledJobRecord check() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            try {
                vpcSchedules.checkVpcConnect();
            } catch (LockNotAcquiredException e) {
                Thread.sleep(1000);
                continue;
            } catch (RuntimeException e) {
                // a failed check: its record says why
            }
            String jobId = ScheduledJobInfo.generateJobId(VpcSchedules.class.getSimpleName(), "checkVpcConnect");
            List<ScheduledJobRecord> records = statsProvider.getAllJobStats().stream()
                    .filter(s -> s.getJobId().equals(jobId)).findFirst().orElseThrow().getRecordList();
            return records.stream().filter(r -> r.getStatus() != SKIPPED).reduce((a, b) -> b).orElseThrow();
        }
        // Reached only when all ten tries found the lock taken.
        throw new AssertionError("the VPC check lock stayed taken");
    }
}
