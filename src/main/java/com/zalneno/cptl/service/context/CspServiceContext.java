/*
 * Extends the framework service context with a settable calling user and client application.
 */
package com.zalneno.cptl.service.context;

import com.zalneno.frame.message.ServiceContext;

public interface CspServiceContext extends ServiceContext {
	public ClientUser getClientUser();
	public void setClientUser(ClientUser clientUser);
	public ClientApp getClientApp();
	public void setClientApp(ClientApp clientApp);
}
