/*
 * Carries the proxy cluster names the link service returned for the password update.
 */
package com.veldevel.ocp.service.odpclient.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpdateProxyroPasswdResult {

    private List<String> obproxyClusterNames;
}
