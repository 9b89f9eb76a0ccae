/*
 * On WebServerInitializedEvent, reaches into the embedded Tomcat's first connector and takes the
 * executor its protocol handler runs requests on. When that executor is Tomcat's own
 * ThreadPoolExecutor, it is registered in TomcatExecutorHolder so TomcatExecutorStatsSupplierImpl
 * can report on it later.
 */
package com.veldevel.ocp.server.common.listener.tomcat;

import java.util.concurrent.Executor;

import lombok.extern.slf4j.Slf4j;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.ProtocolHandler;
import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.server.WebServer;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TomcatExecutorExposer implements ApplicationListener<WebServerInitializedEvent> {

    private final TomcatExecutorHolder holder;

    public TomcatExecutorExposer(TomcatExecutorHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        WebServer server = event.getWebServer();
        if (server == null) {
            log.warn("WebServer is null in WebServerInitializedEvent, cannot expose Tomcat executor");
            return;
        }

        TomcatWebServer tomcatWebServer = (TomcatWebServer) server;
        // Only the first connector found is inspected; executors of any further connectors are not
        // registered.
        Connector connector = tomcatWebServer.getTomcat().getService().findConnectors()[0];
        ProtocolHandler protocolHandler = connector.getProtocolHandler();
        Executor executor = protocolHandler.getExecutor();

        if (executor == null) {
            log.warn("Tomcat HTTP connector executor is null, cannot be used for thread pool stats");
            return;
        }

        // Other Executor types are ignored without a log line, leaving the holder empty so stats
        // calls return empty.
        if (executor instanceof ThreadPoolExecutor) {
            holder.setExecutor((ThreadPoolExecutor) executor);
        }
    }
}
