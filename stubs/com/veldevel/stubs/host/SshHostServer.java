// Stand-in for the hosts' SSH daemon (Apache MINA SSHD): signs in one user and runs each command in the host's folder.
package com.veldevel.stubs.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

@Slf4j
public final class SshHostServer {

    private final SshServer server;

    private SshHostServer(SshServer server) {
        this.server = server;
    }

    /** Creates the root folder if needed and starts listening on address:port. */
    public static SshHostServer start(String address, int port, Path root, String username, String password)
            throws IOException {
        Files.createDirectories(root);
        AuthorizedKeysAuthenticator keys = new AuthorizedKeysAuthenticator(root.resolve(".ssh/authorized_keys"));
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(address);
        server.setPort(port);
        // With no key file given, the host key is generated and kept only in memory, so it changes
        // on each start, unlike an SSH daemon that keeps its host key.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, pass, session) -> username.equals(user) && password.equals(pass));
        server.setPublickeyAuthenticator((user, key, session) -> username.equals(user)
                && keys.authenticate(user, key, session));
        server.setCommandFactory((channel, command) -> new ShellCommand(command, root));
        // lets HostStub's SOCKS proxy of an IC host forward TCP connections
        server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        server.start();
        log.info("SSH stand-in listening on {}:{}, root {}", address, server.getPort(), root);
        return new SshHostServer(server);
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() throws IOException {
        server.stop(true);
    }

    /** One command: a /bin/sh process whose output streams are copied to the channel until it exits. */
    private static final class ShellCommand implements Command {

        private final String command;
        private final Path root;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback callback;
        private Process process;

        ShellCommand(String command, Path root) {
            this.command = command;
            this.root = root;
        }

        @Override
        public void setInputStream(InputStream in) {
            // commands read no input, as with ssh host cmd < /dev/null
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            this.callback = callback;
        }

        @Override
        public void start(ChannelSession channel, Environment env) throws IOException {
            ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command).directory(root.toFile())
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
            // Only HOME is set to the host folder; every other variable comes from this JVM's
            // environment rather than from the signed-in user's login.
            builder.environment().put("HOME", root.toString());
            process = builder.start();
            Thread errorPump = pump(process.getErrorStream(), err);
            Thread waiter = new Thread(() -> {
                int exitCode = -1;
                try {
                    process.getInputStream().transferTo(out);
                    errorPump.join();
                    exitCode = process.waitFor();
                    out.flush();
                    err.flush();
                } catch (IOException | InterruptedException e) {
                    log.warn("command '{}' interrupted: {}", command, e.getMessage());
                }
                callback.onExit(exitCode);
            }, "ssh-stub-command");
            waiter.setDaemon(true);
            waiter.start();
        }

        private static Thread pump(InputStream from, OutputStream to) {
            Thread thread = new Thread(() -> {
                try {
                    from.transferTo(to);
                } catch (IOException e) {
                    log.debug("stream closed: {}", e.getMessage());
                }
            }, "ssh-stub-stderr");
            thread.setDaemon(true);
            thread.start();
            return thread;
        }

        @Override
        public void destroy(ChannelSession channel) {
            if (process != null) {
                process.destroyForcibly();
            }
        }
    }
}
