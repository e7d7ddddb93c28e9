/*
 * Handles requests below version 2.0, the exact complement of the ticket interceptor's version
 * test. It makes sure the context holds a client user, creating a guest when none is set. It then
 * fills a missing user id from the request data's USER_ID value. Requests at 2.0 or above pass
 * unchanged, and each return path gives true.
 */
package com.zalneno.cptl.remote.interceptor;

import com.zalneno.cptl.service.context.ClientUser;
import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.frame.message.ServiceMessage;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackportInterceptor extends AbstractRemoteServiceInterceptor {
	private static final Logger log = LoggerFactory.getLogger(BackportInterceptor.class);
	
	@Override
	public boolean before(ServiceMessage requestMessage, CspServiceContext sc, Object bean, Method method) throws Exception {
		if (versionCheck(requestMessage, "2.0")) {
			return true;
		}
		ClientUser user = sc.getClientUser();
		if (user == null) {
			user = ClientUser.createGuestUser(null);
			sc.setClientUser(user);
		}
		if (user.getUserid() == null) {
			// Any Throwable from reading USER_ID is logged as a warning and swallowed, leaving the
			// user id unset while the call goes on.
			try {
				user.setUserid((String) sc.getRequestData().getValue("USER_ID"));
			} catch (Throwable e) {
				log.warn("USER_ID is not in Message");
			}
		}
		return true;
	}
	
	private static boolean versionCheck(ServiceMessage requestMessage, String availableV) throws Exception {
		String version = (String) requestMessage.getHead().get("version");
		if (StringUtils.isEmpty(version)) {
			version = "1.0";
		}
		double rv = Double.valueOf(version);
		double av = Double.valueOf(availableV);
		return rv >= av;
	}
	
}
