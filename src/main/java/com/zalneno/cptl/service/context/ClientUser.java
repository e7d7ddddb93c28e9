/*
 * Carries the caller's identity for one service call: user id, login name, client address and
 * access ticket, with Lombok generating the accessors. An empty user id marks a guest.
 */
package com.zalneno.cptl.service.context;

import com.zalneno.frame.security.AuthUser;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

@Data
public class ClientUser extends AuthUser{
	public static final String GUEST_USER_ID = null;
	public static final String GUEST_USER_NAME = "UNKNOWNUSER";
	
	public static ClientUser createGuestUser(String clientAddr){
		return new ClientUser(GUEST_USER_ID, GUEST_USER_NAME, clientAddr, null);
	}
	
	private String userid;

	@Override
	@Deprecated
	public String getLogin() {
        return username;
    }

    private String username;

	private String clientAddr;
	
	private String accessTicket;
	
	public ClientUser(){
		
	}
	
	public ClientUser(String userid, String username, String clientAddr, String accessTicket){
		this.userid =  userid;
		this.username = username;
		this.clientAddr = clientAddr;
		this.accessTicket=accessTicket;
	}
	
	/**
	 * A null user leaves every field null, which counts as a guest. The access ticket is not taken
	 * from the source user.
	 */
	public ClientUser(AuthUser user){
		if(user!=null){
			this.userid = user.getUserid();
            this.username = user.getLogin();
			this.clientAddr = user.getClientAddr();
		}
	}
	/**
	 * Both a null and an empty userid count as a guest, so users made by createGuestUser qualify.
	 */
	public boolean isGuestUser(){
		return StringUtils.isEmpty(userid);
	}
}
