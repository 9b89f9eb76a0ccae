/*
 * Wraps the template variable list as the data of an OcpDataResponse typed to itself.
 */
package com.veldevel.ocp.alarm.model;

public class OcpTemplateVariableMetasResponse extends
        OcpDataResponse<OcpTemplateVariableMetas, OcpTemplateVariableMetasResponse> {}
