/*
 * Stand-in for the maker's base library (com.zalneno.base) and the sign-in and app-key service
 * behind it, which no registry serves. App secrets and access tickets come from sso.properties:
 * app.<appid>=<secret>, ticket.<ticket>=<userid>,<login>.
 */
package com.zalneno.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.util.DigestUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.zalneno.frame.security.AuthUser;

public class DataUtil {
	private static final Properties sso = new Properties();
	static {
		try (InputStream in = DataUtil.class.getResourceAsStream("/sso.properties")) {
			if (in != null) {
				sso.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("无法读取 sso.properties", e);
		}
	}

	public static boolean remoteCallVersionCheck(String version, String available) {
		return Double.parseDouble(version) >= Double.parseDouble(available);
	}

	/**
	 * sign 为请求 body 的紧凑 JSON 加上应用密钥后的小写 MD5
	 */
	public static boolean checkSign(String appid, String reqText, String sign) {
		String secret = sso.getProperty("app." + appid);
		if (secret == null || sign == null) {
			return false;
		}
		String body = new Gson().toJson(JsonParser.parseString(reqText).getAsJsonObject().get("body"));
		return sign.equals(DigestUtils.md5DigestAsHex((body + secret).getBytes(StandardCharsets.UTF_8)));
	}

	public static AuthUser checkAccessTicket(String ticket) {
		String user = sso.getProperty("ticket." + ticket);
		if (user == null) {
			return null;
		}
		String[] fields = user.split(",", 2);
		AuthUser auser = new AuthUser();
		auser.setUserid(fields[0]);
		auser.setLogin(fields.length > 1 ? fields[1] : null);
		return auser;
	}
}
