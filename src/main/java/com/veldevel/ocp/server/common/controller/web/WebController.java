/*
 * Maps the front-end entry routes (root, login, pre-login loading) to the shared index view from
 * Views, and maps the statistics paths under /app/stats to fixed templates that get no model data.
 * Routes declared with RequestMapping and no method accept any HTTP method, while the favicon and
 * statistics routes accept only GET.
 */
package com.veldevel.ocp.server.common.controller.web;

import com.veldevel.ocp.core.common.annotation.AuditIgnore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@AuditIgnore
public class WebController {

    @Autowired
    private Views views;

    /**
     * Serves the front-end app page.
     *
     * @return vue app page
     */
    @RequestMapping("/")
    public ModelAndView index() {
        // Delegating to Views keeps every entry route and the error controller rendering the same
        // page with the same model, so a new front-end entry route should call indexView too.
        return views.indexView();
    }

    // answers favicon requests with an empty response
    @GetMapping("/favicon.ico")
    @ResponseBody
    public void dummyFavicon() {}

    /**
     * Serves the front-end app page for the login route.
     *
     * @return index page
     */
    @RequestMapping("/login")
    public ModelAndView login() {
        return views.indexView();
    }

    @RequestMapping("/pre_login_loading")
    public ModelAndView preLoginLoading() {
        return views.indexView();
    }

    /**
     * Statistics overview page.
     *
     * @return statistics page
     */
    @GetMapping("/app/stats")
    public ModelAndView statsOverview() {
        // Each statistics handler from here down names a template and adds nothing to the model,
        // so any data those pages show does not come from these handlers.
        return new ModelAndView("stats");
    }

    @GetMapping("/app/stats/obsdk")
    public ModelAndView statsObSdk() {
        return new ModelAndView("stats-obsdk");
    }

    @GetMapping("/app/stats/thread-pool")
    public ModelAndView statsThreadPool() {
        return new ModelAndView("stats-thread-pool");
    }

    @GetMapping("/app/stats/connection-pool")
    public ModelAndView statsConnectionPool() {
        return new ModelAndView("stats-connection-pool");
    }

    @GetMapping("/app/stats/scheduled-job")
    public ModelAndView statsScheduledJob() {
        return new ModelAndView("stats-scheduled-job");
    }

    @GetMapping("/app/stats/inner-task")
    public ModelAndView statsInnerTask() {
        return new ModelAndView("stats-inner-task");
    }

    @GetMapping("/app/stats/table-health")
    public ModelAndView statsTableHealth() {
        return new ModelAndView("stats-table-health");
    }

}
