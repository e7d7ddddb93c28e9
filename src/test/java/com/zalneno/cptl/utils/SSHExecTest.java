/*
 * Starts an embedded SSH server on a free localhost port, with a generated host key, public-key
 * login checked against an authorized_keys file, and commands run as local processes. user.home is
 * pointed at a temp directory holding the client key, and the test checks three cases in order:
 * SSHExec.execCommand fails while the host is unknown, succeeds once known_hosts lists the
 * server's key, and closes its session when the server refuses channels.
 */
package com.zalneno.cptl.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

class SSHExecTest {

	@Test
	void runsTheCommandOnAKnownHost(@TempDir Path home) throws Exception {
		Path ssh = Files.createDirectories(home.resolve(".ssh"));
		// Generates a 2048-bit RSA client key. The private half goes to .ssh/id_rsa, and the
		// public half goes to the authorized_keys file the server reads.
		KeyPair clientKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
		clientKey.writePrivateKey(ssh.resolve("id_rsa").toString());
		clientKey.writePublicKey(home.resolve("authorized_keys").toString(), "test");

		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("localhost");
		// Port 0 asks for any free port, and the real port is read back after start.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("hostkey")));
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(home.resolve("authorized_keys")));
		sshd.setCommandFactory(new ProcessShellCommandFactory());
		sshd.start();
		String userHome = System.getProperty("user.home");
		// user.home is a JVM-wide property, so it is restored in finally; other code running in
		// the same JVM at the same time would see the temp directory.
		System.setProperty("user.home", home.toString());
		try {
			String user = System.getProperty("user.name");
			int port = sshd.getPort();
			// Before known_hosts exists, the server's key cannot be matched, and the call throws
			// JSchException.
			assertThrows(JSchException.class, () -> SSHExec.execCommand(user, "localhost", port, "echo hello"));

			PublicKey hostKey = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
			// A non-default port is written in the "[host]:port" form, followed by the key type
			// and the base64 key.
			Files.writeString(ssh.resolve("known_hosts"), "[localhost]:" + port + " " + PublicKeyEntry.toString(hostKey) + "\n");
			assertEquals("hello\n", SSHExec.execCommand(user, "localhost", port, "echo hello"));

			// With no channel factories, the server refuses to open the exec channel, so the
			// command fails after login succeeds.
			sshd.setChannelFactories(Collections.emptyList());
			assertThrows(JSchException.class, () -> SSHExec.execCommand(user, "localhost", port, "echo hello"));
			// Waits up to 50 × 100 ms, 5 seconds in all, for the server to see the session closed.
			for (int i = 0; i < 50 && !sshd.getActiveSessions().isEmpty(); i++) {
				Thread.sleep(100);
			}
			assertTrue(sshd.getActiveSessions().isEmpty(), "a failed command leaves its session open");
		} finally {
			System.setProperty("user.home", userHome);
			sshd.stop();
		}
	}
}
