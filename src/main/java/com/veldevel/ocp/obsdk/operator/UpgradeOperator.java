package com.veldevel.ocp.obsdk.operator;

public class UpgradeOperator {

    private final ObOperator operator;

    UpgradeOperator(ObOperator operator) {
        this.operator = operator;
    }

    /** Runs the upgrade job once every server runs the new version. */
    public void runUpgradeJob(String job) {
        // The job name is bound, not written into the statement.
        operator.execute("ALTER SYSTEM RUN UPGRADE JOB ?", job);
    }
}
