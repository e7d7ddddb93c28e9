/*
 * Runs one command on a remote host over SSH with JSch. It authenticates with the local user's
 * default private key and known_hosts file. The call blocks until the remote channel closes, then
 * returns everything the command wrote to standard output as text.
 */
package com.zalneno.cptl.utils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

public class SSHExec {
	private static Log log = LogFactory.getLog(SSHExec.class);
	public static String execCommand(String username, String host, int port, String command) throws Exception{
		Assert.hasText(username);
		Assert.hasLength(host);
		Assert.hasLength(command);
		Assert.isTrue(port>0);
		StringBuffer sb = new StringBuffer();
		Session session = null;
		Channel channel = null;
		try {
			JSch jsch = new JSch();
			String userHome = System.getProperty("user.home");
			// id_rsa wins when both keys exist; when neither exists, no identity is added.
			if (new File(userHome + "/.ssh/id_rsa").exists()) {
				jsch.addIdentity(userHome + "/.ssh/id_rsa");
			}else if(new File(userHome + "/.ssh/id_dsa").exists()){
				jsch.addIdentity(userHome + "/.ssh/id_dsa");
			}
			jsch.setKnownHosts(userHome+"/.ssh/known_hosts");
			session = jsch.getSession(username, host, port);
			session.connect();

			channel = session.openChannel("exec");
			((ChannelExec) channel).setCommand(command);
			Reader in = new InputStreamReader(channel.getInputStream(), "utf-8");

			channel.connect();

			int nextChar;
			// Drains whatever output is available and stops once the channel has closed; otherwise
			// it polls again after half a second. The exit status is only logged, so a failing
			// command still returns its output normally.
			while (true) {
				while ((nextChar = in.read()) != -1)
					sb.append((char)nextChar);
				if (channel.isClosed()) {
					log.info("SSH Exec Command ["+command+"] exit status : " + channel.getExitStatus());
					break;
				}
				try {
					Thread.sleep(500);
				} catch (Exception ee) {
					// Restores the interrupt flag before rethrowing, so callers can still see that
					// the thread was interrupted.
					Thread.currentThread().interrupt();
					throw ee;
				}
			}
		} catch (Exception e) {
			log.error("SSH Exec Command Error cause "+e.getMessage());
			throw e;
		} finally {
			// Runs on success and failure alike, so the channel and session are always released.
			if (channel != null)
				channel.disconnect();
			if (session != null)
				session.disconnect();
		}
		return sb.toString();
	}
}
