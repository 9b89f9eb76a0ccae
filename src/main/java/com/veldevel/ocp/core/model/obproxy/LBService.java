package com.veldevel.ocp.core.model.obproxy;

import lombok.Data;

@Data
public class LBService {
}
