package com.veldevel.ocp.service.odpclient.model;

import lombok.Data;

@Data
public class UpdateProxyroPasswdResult {
}
