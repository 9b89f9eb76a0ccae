package com.veldevel.ocp.obsdk.operator;

/** The platform's own settings inside a cluster's sys tenant. */
public class OpsConfigOperator {

    private final ObOperator operator;

    OpsConfigOperator(ObOperator operator) {
        this.operator = operator;
    }

    /** Makes the proxyro user, which proxies sign in as to read the cluster's routes, sign in with the password. */
    public void setProxyroPasswd(String password) {
        // Create or change the user first, because the grant that follows needs the user to exist.
        operator.user().createOrAlterUser("proxyro", password);
        operator.execute("GRANT SELECT ON *.* TO proxyro");
    }
}
