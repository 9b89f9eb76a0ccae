/*
 * Wraps single statements on the cluster: arbitration service, licence and backup storage
 * destinations. Each method is one ObOperator.execute or query call, so failures arrive as
 * OcpException and a 25S03 failure gets its one retry.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obops.cluster.model.ObLicenseInfo;

import java.util.List;

/** The cluster's arbitration service, licence and object-storage paths, read and changed in its sys tenant. */
public class OperationsOperator {

    private final ObOperator operator;

    OperationsOperator(ObOperator operator) {
        this.operator = operator;
    }

    /** The "ip:port" of the cluster's arbitration service, or null when it has none. */
    public String getArbitrationService() {
        // Only the first row counts; an empty view gives null.
        return operator.query("SELECT ARBITRATION_SERVICE FROM DBA_OB_ARBITRATION_SERVICE", String.class)
                .stream().findFirst().orElse(null);
    }

    public void addArbitrationService(String address) {
        operator.execute("ALTER SYSTEM ADD ARBITRATION SERVICE ?", address);
    }

    /**
     * The argument order matters: the address in use first, its replacement second.
     */
    public void replaceArbitrationService(String current, String next) {
        operator.execute("ALTER SYSTEM REPLACE ARBITRATION SERVICE ? WITH ?", current, next);
    }

    public void removeArbitrationService(String address) {
        operator.execute("ALTER SYSTEM REMOVE ARBITRATION SERVICE ?", address);
    }

    public void loadLicense(String content) {
        operator.execute("ALTER SYSTEM LOAD LICENSE ?", content);
    }

    /**
     * BeanPropertyRowMapper fills ObLicenseInfo by column name, e.g. END_USER into endUser; no row
     * gives null.
     */
    public ObLicenseInfo getLicense() {
        return operator.query("SELECT END_USER, LICENSE_ID, LICENSE_TYPE, PRODUCT_TYPE, ISSUANCE_DATE, "
                + "ACTIVATION_TIME, EXPIRED_TIME, NODE_NUM FROM DBA_OB_LICENSE", ObLicenseInfo.class)
                .stream().findFirst().orElse(null);
    }

    /**
     * Each path once and sorted; with no destinations, the list is empty.
     */
    public List<String> listStoragePaths() {
        return operator.query("SELECT DISTINCT PATH FROM CDB_OB_BACKUP_STORAGE_INFO ORDER BY PATH",
                String.class);
    }

    public void changeStorageAccess(String path, String accessId, String accessKey) {
        // The access info is built as one string: access id "a" and key "b" become
        // access_id=a&access_key=b.
        operator.execute("ALTER SYSTEM CHANGE EXTERNAL_STORAGE_DEST PATH = ? SET ACCESS_INFO = ?", path,
                "access_id=" + accessId + "&access_key=" + accessKey);
    }
}
