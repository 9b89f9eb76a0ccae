/*
 * Opens SSH sessions to hosts and wraps each one in a RemoteExecutor. create connects, adds either
 * key pairs parsed from the private key text or the password, and signs in, all bounded by one
 * timeout; on any failure it closes the half-open session and throws an OcpException. All sessions
 * share one SshClient that is started on first use. Each execute call opens its own exec channel
 * on the session, gathers stdout and stderr in memory and waits for the channel to close.
 */
package com.veldevel.ocp.compute.host.executor;

import com.veldevel.ocp.compute.host.RemoteExecutor;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.model.ExecuteResult;
import com.veldevel.ocp.compute.host.model.ExecutorProperties;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

/** Runs commands on hosts over SSH (Apache MINA SSHD client). */
@Slf4j
public class RemoteExecutorFactoryImpl implements RemoteExecutorFactory {

    /**
     * Used when the properties carry no timeout.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    /**
     * Created on first use by client() and then shared by every session.
     */
    private SshClient client;

    @Override
    public RemoteExecutor create(ExecutorProperties properties) {
        // One duration bounds connect, sign-in, and later each channel open and each wait for a
        // command to end.
        Duration timeout = Duration.ofSeconds(properties.getTimeoutSeconds() == null ? DEFAULT_TIMEOUT_SECONDS
                : properties.getTimeoutSeconds());
        // Declared outside the try so the catch can close a session that connected but failed to
        // sign in; it is still null if the connect itself failed.
        ClientSession session = null;
        try {
            session = client().connect(properties.getUsername(), properties.getAddress(), properties.getPort())
                    .verify(timeout).getSession();
            // A non-empty private key selects key sign-in and no password is offered; otherwise
            // only the password is.
            if (StringUtils.isNotEmpty(properties.getPrivateKey())) {
                for (KeyPair pair : loadKeys(properties.getPrivateKey(), properties.getPassphrase())) {
                    session.addPublicKeyIdentity(pair);
                }
            } else {
                session.addPasswordIdentity(properties.getPassword());
            }
            session.auth().verify(timeout);
            return new SshRemoteExecutor(session, timeout);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            closeQuietly(session);
            log.info("SSH sign-in to {}:{} as {} failed: {}", properties.getAddress(), properties.getPort(),
                    properties.getUsername(), e.getMessage());
            throw new OcpException(ErrorCodes.HOST_SSH_CONNECT_FAILED, properties.getAddress(),
                    String.valueOf(properties.getPort()), e.getMessage());
        }
    }

    private static Iterable<KeyPair> loadKeys(String privateKey, String passphrase)
            throws IOException, GeneralSecurityException {
        // The key text is read from memory as UTF-8 bytes under the resource name credential, and
        // the passphrase is handed over for encrypted keys.
        return SecurityUtils.loadKeyPairIdentities(null, NamedResource.ofName("credential"),
                new ByteArrayInputStream(privateKey.getBytes(StandardCharsets.UTF_8)),
                FilePasswordProvider.of(passphrase));
    }

    /**
     * synchronized so that concurrent first calls create and start only one client.
     */
    private synchronized SshClient client() {
        if (client == null) {
            client = SshClient.setUpDefaultClient();
            // Any server host key is accepted, so hosts need no known-hosts entry.
            client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
            // Empty default identities, so a session offers only what create added to it.
            client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
            client.start();
        }
        return client;
    }

    private static void closeQuietly(ClientSession session) {
        if (session != null) {
            try {
                // Close failures are only logged at debug, so cleanup never hides the error that
                // caused it.
                session.close();
            } catch (IOException e) {
                log.debug("closing SSH session failed: {}", e.getMessage());
            }
        }
    }

    /** A signed-in session; each command gets its own exec channel and must end within the timeout. */
    private static final class SshRemoteExecutor implements RemoteExecutor {

        private final ClientSession session;
        private final Duration timeout;

        SshRemoteExecutor(ClientSession session, Duration timeout) {
            this.session = session;
            this.timeout = timeout;
        }

        @Override
        public ExecuteResult execute(String command) {
            // Output is buffered whole in memory and decoded as UTF-8 once the channel ends.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            // Try-with-resources closes the channel on leaving, but the session stays open for
            // later commands until close().
            try (ChannelExec channel = session.createExecChannel(command)) {
                channel.setOut(out);
                channel.setErr(err);
                channel.open().verify(timeout);
                // Waits for CLOSED; the returned set contains TIMEOUT if the timeout ran out
                // first.
                Set<ClientChannelEvent> events = channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), timeout);
                // A channel that closed without an exit status is treated like a timeout, since
                // ExecuteResult needs an int exit code.
                if (events.contains(ClientChannelEvent.TIMEOUT) || channel.getExitStatus() == null) {
                    throw new OcpException(ErrorCodes.HOST_SSH_EXECUTE_FAILED, command,
                            "no exit status within " + timeout.toSeconds() + " s");
                }
                return new ExecuteResult(channel.getExitStatus(), out.toString(StandardCharsets.UTF_8),
                        err.toString(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new OcpException(ErrorCodes.HOST_SSH_EXECUTE_FAILED, command, e.getMessage());
            }
        }

        @Override
        public void close() {
            closeQuietly(session);
        }
    }
}
