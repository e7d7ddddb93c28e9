/*
 * Fills the service context with the calling client app and user, but only for requests whose head
 * declares version 2.0 or higher. The app id comes from the head's appid entry. A non-empty
 * accessTicket that DataUtil.checkAccessTicket accepts yields an authenticated user; otherwise a
 * guest user is set. Older requests pass untouched, and each return path gives true.
 */
package com.zalneno.cptl.remote.interceptor;

import com.zalneno.base.util.DataUtil;
import com.zalneno.cptl.service.context.ClientApp;
import com.zalneno.cptl.service.context.ClientUser;
import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.frame.message.ServiceMessage;
import com.zalneno.frame.security.AuthUser;

import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public class AccessTicketValidationInterceptor extends AbstractRemoteServiceInterceptor {

	@Override
	public boolean before(ServiceMessage requestMessage, CspServiceContext sc, Object bean, Method method) throws Exception {
		if (!versionCheck(requestMessage, "2.0"))
			return true;
		else {
			sc.setClientApp(getClientApp(requestMessage));
			String accessTicket = (String) requestMessage.getHead().get("accessTicket");
			if (StringUtils.isNotEmpty(accessTicket)) {
				AuthUser auser = DataUtil.checkAccessTicket(accessTicket);
				if (auser != null) {
					ClientUser cuser = new ClientUser(auser);
					cuser.setAccessTicket(accessTicket);
					sc.setClientUser(cuser);
					return true;
				}
			}
			// Reached for an empty ticket or for one that checkAccessTicket rejects by returning
			// null.
			sc.setClientUser(ClientUser.createGuestUser(null));
			return true;
		}
	}
	
	private static boolean versionCheck(ServiceMessage requestMessage, String availableV) throws Exception {
		String version = (String) requestMessage.getHead().get("version");
		if (StringUtils.isEmpty(version)) {
			version = "1.0";
		}
		// Versions compare as doubles, and a missing version counts as 1.0, so old clients skip
		// this interceptor. A non-numeric version makes Double.valueOf throw
		// NumberFormatException.
		double rv = Double.valueOf(version);
		double av = Double.valueOf(availableV);
		return rv >= av;
	}
	
	private ClientApp getClientApp(ServiceMessage msg) {
		ClientApp app = new ClientApp();
		app.setAppId((String) msg.getHead().get("appid"));
		return app;
	}

}
