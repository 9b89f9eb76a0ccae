/*
 * Changes users through ObOperator.execute, with the user name and password bound as parameters.
 */
package com.veldevel.ocp.obsdk.operator;

/** Users of the tenant the operator is signed in to. */
public class UserOperator {

    private final ObOperator operator;

    UserOperator(ObOperator operator) {
        this.operator = operator;
    }

    public void changePassword(String username, String password) {
        operator.execute("ALTER USER ? IDENTIFIED BY ?", username, password);
    }

    public void createOrAlterUser(String username, String password) {
        operator.execute("CREATE USER IF NOT EXISTS ? IDENTIFIED BY ?", username, password);
        // CREATE USER IF NOT EXISTS leaves an existing user's password as it was, so this ALTER
        // gives both new and existing users the given password.
        changePassword(username, password);
    }
}
