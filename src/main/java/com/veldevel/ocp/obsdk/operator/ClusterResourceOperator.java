package com.veldevel.ocp.obsdk.operator;

/** Statements of a cluster's resources and layout that ClusterOperator lacks. */
public class ClusterResourceOperator {

    private final ObOperator operator;

    ClusterResourceOperator(ObOperator operator) {
        this.operator = operator;
    }

    /** DYNAMIC_EFFECTIVE or STATIC_EFFECTIVE for a cluster parameter. */
    public String getParameterEditLevel(String name) {
        // Null for an unknown name, as in ClusterOperator.getParameter; LIMIT 1 takes a single
        // server's row.
        return operator.query("SELECT EDIT_LEVEL FROM GV$OB_PARAMETERS WHERE NAME = ? AND SCOPE = 'CLUSTER' "
                + "LIMIT 1", String.class, name).stream().findFirst().orElse(null);
    }

    public void startZone(String zone) {
        operator.execute("ALTER SYSTEM START ZONE ?", zone);
    }
}
