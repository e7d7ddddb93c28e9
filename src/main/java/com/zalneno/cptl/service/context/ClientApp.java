/*
 * Lombok data holder for a client application's appId, with equals, hashCode and toString over it.
 */
package com.zalneno.cptl.service.context;

import lombok.Data;

@Data
public class ClientApp {
	private String appId;
}
