package com.veldevel.ocp.service.odpclient;

/** Checks the local ODP client of PROXY mode; a deployment with that client hands in the bean. */
public interface OdpClientChecker {

    /**
     * Returns nothing, so a failed check can only surface as an exception.
     */
    void checkConnectable();
}
