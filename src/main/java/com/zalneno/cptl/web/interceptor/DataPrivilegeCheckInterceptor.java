/*
 * Rejects a request whose data carries a USERID that differs from the client user already set on
 * the service context.
 */
package com.zalneno.cptl.web.interceptor;

import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.frame.exception.SystemException;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 如果传递USERID作为数据交互报文中的一个域的话，本拦截器检查发送的USERID与登录的用户是否一致，如果不一致，则禁止访问. 如果不传递USERID这个数据项则不进行验证
 * 
 */
@Deprecated
public class DataPrivilegeCheckInterceptor extends AbstractWebServiceInterceptor {

	@Override
	public boolean before(HttpServletRequest request, HttpServletResponse response, CspServiceContext sc, Object bean,
			Method method) throws Exception {
		String userid = null;

		try {
			// Any failure reading USERID, including a value that is not a String, leaves userid
			// null, so the check is skipped.
			userid = (String) sc.getRequestData().getValue("USERID");
		} catch (Exception e) {
			// ignore exception
		}

		// For example, USERID "u1" with client user "u2" throws SystemException 999999.
		if (userid != null && !userid.equals(sc.getClientUser().getUserid())) {
			throw new SystemException("999999", "用户无权访问数据");
		}

		return true;
	}

}
