/*
 * Takes the common integration parameters unchanged, with no fields of its own.
 */
package com.veldevel.ocp.service.integration.param;

public class EsIntegrationParam extends IntegrationParam {}
