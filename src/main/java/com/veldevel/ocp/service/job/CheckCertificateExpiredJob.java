/*
 * Reads a warning window in days from configuration, walks every cluster's SSL certificate group
 * and collects the files whose expiry falls before now plus that window. The job fails once with
 * all such files, or ends quietly when none is near.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateFileEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateFileRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.core.env.Environment;

/** Checks the certificates of the certificate groups that clusters use for SSL. */
public class CheckCertificateExpiredJob implements Runnable {

    @Override
    public void run() {
        // getRequiredProperty throws when the property is unset, so the job cannot run without a
        // window.
        int days = BeanUtils.getBean(Environment.class).getRequiredProperty("ocp.ob.certificate.expire-warning-days",
                Integer.class);
        OffsetDateTime limit = OffsetDateTime.now().plusDays(days);
        CertificateFileRepository fileRepository = BeanUtils.getBean(CertificateFileRepository.class);
        List<String> expiring = new ArrayList<>();
        for (ObClusterEntity cluster : BeanUtils.getBean(ClusterDaoManager.class).allCluster()) {
            Long groupId = cluster.getSslCertificateGroupId();
            // Clusters without a certificate group have nothing to check.
            if (groupId == null) {
                continue;
            }
            for (CertificateFileEntity file : fileRepository.findByGroupIdOrderById(groupId)) {
                // Already expired files match too, since their time is also before the limit;
                // files with no expiry time are skipped. E.g. with 30 days, a file ending in 10
                // days is listed.
                if (file.getExpireTime() != null && file.getExpireTime().isBefore(limit)) {
                    expiring.add(file.getName() + " of group " + groupId + " (cluster " + cluster.getName()
                            + ") ends " + file.getExpireTime());
                }
            }
        }
        if (!expiring.isEmpty()) {
            throw ExceptionUtils.jobFailure(ErrorCodes.OB_SSL_CERTIFICATE_EXPIRING, "within " + days + " days: "
                    + expiring);
        }
    }
}
