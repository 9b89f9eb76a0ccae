package com.veldevel.ocp.perf.platform.internal;

import com.veldevel.ocp.service.credential.CredentialServiceImpl;

/** Credentials of the oas environment: kept in the metadb, as on the platform. */
public class CredentialServiceOnCloudImpl extends CredentialServiceImpl {
}
