/*
 * Routes the MariaDB driver's sockets through a SOCKS proxy. The driver calls setConfiguration
 * first, which reads socksProxyHost and socksProxyPort from the URL's non-mapped options; every
 * createSocket variant then makes a socket on that proxy. Host names go to the proxy unresolved,
 * and local bind addresses are ignored.
 */
package com.veldevel.ocp.obsdk.connector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.mariadb.jdbc.Configuration;
import org.mariadb.jdbc.util.ConfigurableSocketFactory;

/** The driver's sockets through the SOCKS proxy named in the URL. */
public class SocksSocketFactory extends ConfigurableSocketFactory {

    /**
     * Set in setConfiguration, which must run before any createSocket, since new Socket with a
     * null proxy throws IllegalArgumentException.
     */
    private Proxy proxy;

    @Override
    public void setConfiguration(Configuration conf, String host) {
        // A missing or non-numeric socksProxyPort makes parseInt throw NumberFormatException; the
        // host argument is unused because each createSocket call brings its own target.
        proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(conf.nonMappedOptions().getProperty("socksProxyHost"),
                Integer.parseInt(conf.nonMappedOptions().getProperty("socksProxyPort"))));
    }

    @Override
    public Socket createSocket() {
        // Unconnected and bound to the proxy, for callers that connect the socket themselves.
        return new Socket(proxy);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket socket = createSocket();
        // createUnresolved leaves the name for the SOCKS proxy to resolve, so names known only on
        // the proxy's network still work.
        socket.connect(InetSocketAddress.createUnresolved(host, port));
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        // The local address and port are ignored; the system picks where the proxy connection
        // binds.
        return createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        // The address becomes its literal text, so no lookup happens here.
        return createSocket(host.getHostAddress(), port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        // Same as above: the literal address is used and the local binding is ignored.
        return createSocket(address.getHostAddress(), port);
    }
}
