/*
 * Serves as the servlet container's error page: every request forwarded to /error is logged with
 * its original URI, method, client address and trace id, then answered with status 200 and the
 * shared index view from Views. Client-side routes that have no server mapping therefore still
 * load the front-end app. Any error forwarded here gets the same log message and page, whatever
 * its original status.
 */
package com.veldevel.ocp.server.common.controller.web;

import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.core.common.annotation.AuditIgnore;
import com.veldevel.ocp.core.security.authorization.PermitAll;
import com.veldevel.ocp.core.security.util.WebRequestUtils;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;

@Slf4j
@Controller
@AuditIgnore
public class CustomErrorController implements ErrorController {

    @Autowired
    private Views views;

    /**
     * Handles forwarded errors by answering with status 200 and the index view, so the front-end router can handle
     * the requested route.
     *
     * @param request where request came
     * @return returned index view
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping("/error")
    @PermitAll
    public ModelAndView handleError(HttpServletRequest request) {
        // The forward attribute holds the URI the client first asked for. A direct request to
        // /error has no forward, so this is null and is logged as null.
        String originalUrl = (String) request.getAttribute("jakarta.servlet.forward.request_uri");
        log.warn("Requested URL not found: [url={}, method={}, client={}, traceId={}]", originalUrl,
                request.getMethod(), WebRequestUtils.getClientAddress(request), TraceUtils.getTraceId());
        return views.indexView();
    }
}
