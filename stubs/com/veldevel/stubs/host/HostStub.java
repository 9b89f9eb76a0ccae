// Stand-in for the managed hosts, each on its own loopback address with an agent and an SSH server.
package com.veldevel.stubs.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;

public final class HostStub implements AutoCloseable {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final int agentPort;
    private final int sshPort;
    private final Path root;
    private final String[] credentials;
    private final Map<String, HostAgentServer> agents = new HashMap<>();
    private final Map<String, SshHostServer> sshServers = new HashMap<>();
    private final Map<String, SshClient> socksProxies = new HashMap<>();

    private HostStub(int agentPort, int sshPort, Path root, String... credentials) {
        this.agentPort = agentPort;
        this.sshPort = sshPort;
        this.root = root;
        this.credentials = credentials;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 8) {
            System.err.println("usage: HostStub addresses agentPort sshPort rootFolder agentUser agentPassword "
                    + "sshUser sshPassword [socksPort (the first host's SOCKS proxy, as IC host)]");
            System.exit(2);
        }
        List<String> addresses = Arrays.asList(args[0].split(","));
        HostStub stub = start(addresses, Integer.parseInt(args[1]), Integer.parseInt(args[2]), Path.of(args[3]),
                args[4], args[5], args[6], args[7]);
        System.out.println("Hosts " + addresses + ": agent port " + args[1] + ", SSH port " + args[2]);
        if (args.length > 8) {
            stub.startSocksProxy(addresses.get(0), Integer.parseInt(args[8]));
            System.out.println("SOCKS proxy on " + addresses.get(0) + ":" + args[8]);
        }
    }

    /** Starts one host per address; each keeps its files under root/address. */
    public static synchronized HostStub start(List<String> addresses, int agentPort, int sshPort, Path root,
            String agentUser, String agentPassword, String sshUser, String sshPassword) throws IOException {
        HostStub stub = new HostStub(agentPort, sshPort, root.toAbsolutePath(), agentUser, agentPassword, sshUser,
                sshPassword);
        for (String address : addresses) {
            stub.restart(address);
        }
        return stub;
    }

    public Path folder(String address) {
        return root.resolve(address);
    }

    /** Makes the host at address an IC host. */
    public synchronized void startSocksProxy(String address, int socksPort) throws IOException {
        SshClient client = SshClient.setUpDefaultClient();
        // Any host key is accepted because SshHostServer generates a new host key on every start,
        // so a remembered key would not match after a restart.
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
        socksProxies.put(address, client);
        ClientSession session = client.connect(credentials[2], address, sshPort).verify(TIMEOUT).getSession();
        session.addPasswordIdentity(credentials[3]);
        session.auth().verify(TIMEOUT);
        session.startDynamicPortForwarding(new SshdSocketAddress(address, socksPort));
    }

    /** Stops the agent, the SSH server and the SOCKS proxy of one host. */
    public synchronized void stop(String address) {
        SshClient proxy = socksProxies.remove(address);
        if (proxy != null) {
            proxy.stop();
        }
        HostAgentServer agent = agents.remove(address);
        if (agent != null) {
            agent.stop();
        }
        SshHostServer ssh = sshServers.remove(address);
        if (ssh != null) {
            try {
                ssh.stop();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Starts (again) the agent and the SSH server of one host. */
    public synchronized void restart(String address) throws IOException {
        stop(address);
        agents.put(address, HostAgentServer.start(address, agentPort, folder(address), credentials[0],
                credentials[1]));
        sshServers.put(address, SshHostServer.start(address, sshPort, folder(address), credentials[2],
                credentials[3]));
    }

    @Override
    public synchronized void close() {
        for (String address : List.copyOf(agents.keySet())) {
            stop(address);
        }
    }
}
