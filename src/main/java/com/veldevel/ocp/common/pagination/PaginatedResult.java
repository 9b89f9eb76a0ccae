package com.veldevel.ocp.common.pagination;

import java.util.List;

/** A page of a list; number from 0. */
public record PaginatedResult<T>(List<T> contents, int number, int size, int totalPages, long totalElements) {}
