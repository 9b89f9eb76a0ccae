/*
 * Gets the licence of each RUNNING cluster through its sys operator and lists those expiring
 * before now plus the configured number of days, failing the job with the list. A cluster whose
 * licence cannot be read is logged and skipped, so one unreachable cluster does not hide the
 * others.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ObLicenseInfo;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

/** Reads the licence of each running cluster. */
@Slf4j
public class CheckClusterLicenseExpiredJob implements Runnable {

    @Override
    public void run() {
        int days = BeanUtils.getBean(Environment.class).getRequiredProperty("ocp.ob.license.expire-warning-days",
                Integer.class);
        LocalDateTime limit = LocalDateTime.now().plusDays(days);
        SystemRootObOperatorFactory operatorFactory = BeanUtils.getBean(SystemRootObOperatorFactory.class);
        List<String> expiring = new ArrayList<>();
        for (ObClusterEntity cluster : BeanUtils.getBean(ClusterDaoManager.class).allCluster()) {
            // Clusters in any other status are not queried.
            if (cluster.getStatus() != ObClusterStatus.RUNNING) {
                continue;
            }
            ObLicenseInfo license;
            try {
                license = operatorFactory.createObOperator(cluster.getId()).operations().getLicense();
            } catch (OcpException e) {
                log.warn("licence of cluster {} not read: {}", cluster.getName(), e.getMessage());
                continue;
            }
            // A missing licence or expiry time counts as not expiring.
            if (license != null && license.getExpiredTime() != null && license.getExpiredTime().isBefore(limit)) {
                expiring.add(cluster.getName() + " ends " + license.getExpiredTime());
            }
        }
        if (!expiring.isEmpty()) {
            throw ExceptionUtils.jobFailure(ErrorCodes.OB_LICENSE_EXPIRING, "within " + days + " days: " + expiring);
        }
    }
}
