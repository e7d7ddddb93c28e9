/*
 * Serves Spring-managed service methods as a JSON remote-call endpoint. For each request it takes
 * the service name from the last URL path segment and parses the body into a ServiceMessage. It
 * then runs version, signature and ticket checks and fills a CspServiceContextImpl with the
 * request data, client user and app. TranConfigHelper maps the name to "class.method", which is
 * invoked on a bean of that class with the context. The JSON reply is built from the context, or
 * from the exception if anything is thrown, and init must run first to set applicationContext and
 * gson.
 */
package com.zalneno.cptl.web.remote;

import com.zalneno.base.util.DataUtil;
import com.zalneno.cptl.remote.message.MessageHandler;
import com.zalneno.cptl.service.context.ClientApp;
import com.zalneno.cptl.service.context.ClientUser;
import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.cptl.service.context.CspServiceContextImpl;
import com.zalneno.cptl.utils.ClientUtils;
import com.zalneno.frame.exception.BusinessException;
import com.zalneno.frame.message.ServiceContext;
import com.zalneno.frame.message.ServiceMessage;
import com.zalneno.frame.security.AuthUser;
import com.zalneno.frame.utils.TranConfigHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class CspRemoteServiceServlet extends HttpServlet {
	private static final long	serialVersionUID	= -6376091855884122461L;

	private static final Log	log					= LogFactory.getLog(CspRemoteServiceServlet.class);

	/**
	 * Charset used both to decode the raw body bytes in getContent and to encode the JSON
	 * response.
	 */
	private String				charsetEncoding		= "utf-8";

	private ApplicationContext	applicationContext;


	private Gson gson;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		applicationContext = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
		
		GsonBuilder builder = new GsonBuilder();
		// Null fields in the response message appear as JSON null instead of being omitted.
		builder.serializeNulls();
		gson = builder.create();
	}



	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		ServiceMessage resmsg = null;
		
		request.setCharacterEncoding(charsetEncoding);

		String serviceName = parseServiceName(request);

		CspServiceContextImpl sc = new CspServiceContextImpl();
		
		// Every Throwable, Errors included, from parsing, security checks or invocation becomes an
		// exception message, so a JSON reply is written in all cases.
		try {

			parseRequest(request, sc, serviceName);

			invokeService(serviceName, sc);

			resmsg = MessageHandler.createResponseMessage(sc);

		} catch (Throwable e) {
			resmsg = MessageHandler.createExceptionMessage(e);
			
			log.error("Error when call service", e);
		}

		response.setContentType("application/json");
		response.setCharacterEncoding(charsetEncoding);
		gson.toJson(resmsg, response.getWriter());
	}

	
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	
	

	public void invokeService(String serviceName, CspServiceContext sc) throws Exception {
		
		// Example: a configured value "com.x.FooService.query" splits at the last dot into class
		// "com.x.FooService" and method "query"; a value without any dot raises IOException.
		String action = TranConfigHelper.getTranClass(serviceName);

		int dot = action.lastIndexOf('.');
		if (dot < 0) {
			throw new IOException("Cannot parse Service name: " + action);
		}
		String className = action.substring(0, dot);
		String methodName = action.substring(dot + 1);

		Class clazz = this.getClass().getClassLoader().loadClass(className);
		
		Object service = getService(clazz);
		Method method = null;
		
		// The CspServiceContext signature is preferred; the ServiceContext one is looked up only
		// if the first is absent, and if neither exists NoSuchMethodException propagates.
		try {
			method = clazz.getMethod(methodName, CspServiceContext.class);
		} catch (NoSuchMethodException e) {
			method = clazz.getMethod(methodName, ServiceContext.class);
		}
		
		try {
			method.invoke(service, sc);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception)e.getCause();
			}
			else {
				throw new Exception("Error invoke target service cause : " + e.getCause().getMessage(), e.getCause());
			}
		}
	}


	/**
	 * 根据 request url 获得操作名称
	 */
	private String parseServiceName(HttpServletRequest req) {
		// Example: "/app/remote/queryUser/" loses its single trailing slash and yields
		// "queryUser".
		String url = req.getRequestURI();

		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}

		return url.substring(url.lastIndexOf("/") + 1);
	}

	/**
	 * 通过spring容器获取对应的service bean
	 */
	private Object getService(Class clazz) throws Exception {
		Assert.notNull(clazz);
		
		// Subclass beans also match; when several match, the first in the map's iteration order is
		// used.
		Map beans = applicationContext.getBeansOfType(clazz);
		if (beans.isEmpty()) {
			throw new Exception("Cannot find Service " + clazz.getName() + " in ApplicationContext");
		}

		return beans.values().iterator().next();
	}

	/**
	 * 解析HTTP请求，初始化服务上下文
	 */
	private void parseRequest(HttpServletRequest request, CspServiceContext sc, String serviceName) throws Exception {
		String content = this.getContent(request);

		if (log.isDebugEnabled()) {
			log.debug("Remote Call Incomming, request data [" + content + "]");
		}

		// Content is null only when the request declares no positive Content-Length.
		if (content == null) {
			throw new BusinessException("900903", "请求参数为空");
		}

		// The raw text, not the parsed message, is later passed to securityCheck so the signature
		// is verified over the body exactly as received.
		ServiceMessage msg = gson.fromJson(content, ServiceMessage.class);
		sc.setRequestData(msg.getBody());

		//安全检查
		ClientUser user = securityCheck(msg,serviceName,content);

		// A null user comes from the version-check branch of securityCheck; the identity is then
		// taken from the body's USER_ID and LOGIN, and a missing or unreadable USER_ID yields a
		// guest.
		if (user == null) {
			String userid = null;

			try {
				userid = (String) sc.getRequestData().getValue("USER_ID");
			} catch (Throwable e) {
				log.warn("USER_ID is not in Message");
			}

			if (StringUtils.isNotEmpty(userid)) {
				String username = null;
				try {
					username = (String) sc.getRequestData().getValue("LOGIN");

				} catch (Throwable e) {
					log.warn("LOGIN is not in Message");
				}
				user = new ClientUser(userid, username, ClientUtils.getClientIp(request), (String) msg.getHead().get("accessTicket"));
			} else {
				user = ClientUser.createGuestUser(ClientUtils.getClientIp(request));
			}
		} else {
			// securityCheck builds users without an address, so the client IP is filled in here.
			user.setClientAddr(ClientUtils.getClientIp(request));
		}

		sc.setClientUser(user);

		sc.setClientApp(getClientApp(msg));
	}

	private String getContent(HttpServletRequest req) throws Exception {
		int length = req.getContentLength();
		// Loops because read may return fewer bytes than asked; if the stream ends early the rest
		// of the buffer stays zero bytes.
		if (length > 0) {
			InputStream is = req.getInputStream();
			byte[] buffer = new byte[length];
			for (int offset = 0; offset < length; ) {
				int read = is.read(buffer, offset, length - offset);
				if (read < 0) {
					break;
				}
				offset += read;
			}
			return new String(buffer, charsetEncoding);
		}
		return null;
	}

	private ClientApp getClientApp(ServiceMessage msg) {
		ClientApp app = new ClientApp();
		app.setAppId((String)msg.getHead().get("appid"));
		return app;
	}


	/**
	 * A missing version counts as "1.0". If remoteCallVersionCheck against "2.0" is false, a
	 * protected service is rejected with 900902 and any other returns null so parseRequest builds
	 * the user itself. Otherwise the signature over the whole request text is checked with the
	 * appid (900901 on failure). Then an empty ticket gives a guest or 900902 if protected, a
	 * valid ticket gives a user from the AuthUser, and an invalid one gives 900902 if protected or
	 * else a guest.
	 */
	private static ClientUser securityCheck(ServiceMessage msg, String serviceName, String reqText) throws Exception {

		// version check
		String version = (String) msg.getHead().get("version");
		if (StringUtils.isEmpty(version)) {
			version = "1.0";
		}

		// The empty branch falls through to the signature and ticket checks.
		if (DataUtil.remoteCallVersionCheck(version, "2.0")) {
		} else if (TranConfigHelper.isTranProtected(serviceName)) {
			throw new BusinessException("900902", "票据验证失败");
		} else {
			return null;
		}

		// sign check
		String appid = (String) msg.getHead().get("appid");
		String sign = (String) msg.getHead().get("sign");

		if (!DataUtil.checkSign(appid, reqText, sign)) {
            throw new BusinessException("900901", "验签失败");
		}

        // protected check
        boolean isProtected = TranConfigHelper.isTranProtected(serviceName);

		String accessTicket = (String) msg.getHead().get("accessTicket");

        if (StringUtils.isEmpty(accessTicket)){
            // ticket is empty
            if (isProtected) {
                throw new BusinessException("900902", "票据验证失败");
            }
            else {
                return ClientUser.createGuestUser(null);
            }
        }

        // ticket is not empty

		AuthUser auser = DataUtil.checkAccessTicket(accessTicket); //票据检查
		if (auser != null) {
			return new ClientUser(auser);
		}
		else {
			// ticket invalid
			if (isProtected) {
                throw new BusinessException("900902", "票据验证失败");
			}
		}

		return ClientUser.createGuestUser(null);
	}
}
