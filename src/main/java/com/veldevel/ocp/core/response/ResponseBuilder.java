/*
 * Static factories that wrap results into the uniform answer bodies: single values, lists, pages,
 * empty answers and errors. Each factory creates the response object, whose field initializers
 * stamp time and trace id, then sets the data. Iterable input goes through toList, so list and
 * page data always hold a List, never null.
 */
package com.veldevel.ocp.core.response;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;

public final class ResponseBuilder {

    private ResponseBuilder() {}

    public static <T> SuccessResponse<T> single(T data) {
        SuccessResponse<T> response = new SuccessResponse<>();
        response.setData(data);
        return response;
    }

    public static <T> IterableResponse<T> iterable(Iterable<T> contents) {
        IterableResponse.IterableData<T> data = new IterableResponse.IterableData<>();
        data.setContents(toList(contents));
        IterableResponse<T> response = new IterableResponse<>();
        response.setData(data);
        return response;
    }

    /** Answers a Spring Data page; page numbers in the answer start at 1. */
    public static <T> PaginatedResponse<T> paginated(Page<T> page) {
        // Spring Data numbers pages from 0, so getNumber() 0 becomes page 1; the other three
        // values are copied as they are.
        return paginated(page.getContent(), new CustomPage(page.getNumber() + 1, page.getSize(),
                page.getTotalPages(), page.getTotalElements()));
    }

    public static <T> PaginatedResponse<T> paginated(Iterable<T> contents, CustomPage page) {
        PaginatedResponse.PaginatedData<T> data = new PaginatedResponse.PaginatedData<>();
        data.setContents(toList(contents));
        data.setPage(page);
        PaginatedResponse<T> response = new PaginatedResponse<>();
        response.setData(data);
        return response;
    }

    public static NoDataResponse noData() {
        return new NoDataResponse();
    }

    /** Runs the action, then answers with no data; an exception of the action goes to the caller. */
    public static NoDataResponse invokeThenReturnNoData(Runnable action) {
        // The action runs first, so the empty answer and its timestamp exist only after it
        // returned normally.
        action.run();
        return noData();
    }

    public static ErrorResponse error(HttpStatus status, String code, String message) {
        ErrorResponse response = new ErrorResponse();
        // Only the numeric code is kept, for example 404 for NOT_FOUND.
        response.setStatus(status.value());
        response.getError().setCode(code);
        response.getError().setMessage(message);
        return response;
    }

    private static <T> List<T> toList(Iterable<T> contents) {
        // A List is handed back as is, not copied, so later changes to the caller's list show in
        // the answer.
        if (contents instanceof List) {
            return (List<T>) contents;
        }
        List<T> list = new ArrayList<>();
        // Null contents give an empty list rather than null.
        if (contents != null) {
            contents.forEach(list::add);
        }
        return list;
    }
}
