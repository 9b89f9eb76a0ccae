package com.veldevel.ocp.service.odpclient;

/** Collects the memory of the local ODP client of PROXY mode; a deployment with that client hands in the bean. */
public interface OdpClientMetricCollectService {

    /**
     * Returns nothing; the implementation itself keeps what it collects.
     */
    void collectOdpClientMemory();
}
