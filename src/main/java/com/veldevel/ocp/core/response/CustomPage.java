package com.veldevel.ocp.core.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomPage {

    private int number;
    private int size;
    private int totalPages;
    private long totalElements;
}
