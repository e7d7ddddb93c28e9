/*
 * Plain holder for the user and application of one service call. The controller creates a new
 * instance for each request, so nothing is shared between requests.
 */
package com.zalneno.cptl.service.context;

import com.zalneno.frame.security.AuthUser;
import com.zalneno.frame.util.CustomServiceContextImpl;

public class CspServiceContextImpl extends CustomServiceContextImpl implements CspServiceContext {
	private ClientUser user;
	private ClientApp app;
	@Override
	public ClientUser getClientUser() {
		return user;
	}

	@Override
	public ClientApp getClientApp() {
		return app;
	}

    /**
     * Returns the same ClientUser object, typed as its AuthUser superclass.
     */
    @Deprecated
    public AuthUser getAuthUser()
    {
        return user;
    }

	@Override
	public void setClientUser(ClientUser clientUser) {
		this.user = clientUser;
	}

	@Override
	public void setClientApp(ClientApp clientApp) {
		this.app = clientApp;
	}

}
