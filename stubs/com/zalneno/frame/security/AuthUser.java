/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.security;

import lombok.Data;

@Data
public class AuthUser {
	private String userid;
	private String login;
	private String clientAddr;
}
