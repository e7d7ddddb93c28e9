/*
 * Receives remote service calls over HTTP at a path naming the service and dispatches each to a
 * Spring bean method that takes a service context. The body is read by its declared length, parsed
 * with a shared Gson, tagged with the caller's IP and passed to invokeService. invokeService
 * resolves the class and method from configuration, finds the bean in the application context or
 * its parent, and runs the interceptors before and after the call. Every outcome, success or
 * failure, is returned as a response message in the body.
 */
package com.zalneno.cptl.remote.controller;

import com.zalneno.cptl.remote.interceptor.RemoteServiceInterceptor;
import com.zalneno.cptl.remote.message.MessageHandler;
import com.zalneno.cptl.remote.message.ServiceMessageExt;
import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.cptl.service.context.CspServiceContextImpl;
import com.zalneno.cptl.utils.ClientUtils;
import com.zalneno.frame.exception.BusinessException;
import com.zalneno.frame.message.ServiceContext;
import com.zalneno.frame.message.ServiceMessage;
import com.zalneno.frame.utils.TranConfigHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CspRemoteServiceController implements ApplicationContextAware {

	private final static Logger log = LoggerFactory
			.getLogger(CspRemoteServiceController.class);

	/**
	 * Charset used to decode the request bytes; it can be changed through its setter.
	 */
	private String charsetEncoding = "utf-8";

	private ApplicationContext applicationContext;

	/**
	 * Hooks called before and after each service call; null or empty means none.
	 */
	protected RemoteServiceInterceptor[] interceptors;

	private static Gson gson;
	static {
		GsonBuilder builder = new GsonBuilder();
		builder.serializeNulls();
		// Untyped JSON numbers become Long when integral and Double otherwise, so 42 stays Long 42
		// rather than Double 42.0.
		builder.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE);
		gson = builder.create();
	}

	@RequestMapping("/{service}")
	@ResponseBody
	public Object execute(HttpServletRequest request,
			HttpServletResponse response, @PathVariable String service)
			throws Exception {
		try {
			String content = getContent(request);

			// Null means no positive Content-Length was sent.
			if (content == null) {
				throw new BusinessException("900903", "请求参数为空");
			}
			if (log.isDebugEnabled()) {
				log.debug("Remote Call Incomming, request data [" + content + "]");
			}
			ServiceMessageExt msg = gson.fromJson(content, ServiceMessageExt.class);
			// The raw JSON text is kept on the message alongside the parsed form.
			msg.setRawMessage(content);
			msg.getHead().put("ClientIP", ClientUtils.getClientIp(request));

			CspServiceContext sc = invokeService(msg, service);
			return MessageHandler.createResponseMessage(sc);
		} catch (Throwable e) {
			log.error("Error when call service", e);
			return MessageHandler.createExceptionMessage(e);
		}
	}

	public CspServiceContext invokeService(ServiceMessage requestMessage,
			String service) throws Exception {
		CspServiceContext sc = new CspServiceContextImpl();
		sc.setRequestData(requestMessage.getBody());

		// The service name maps to a configured "class.method" string, which is split at its last
		// dot.
		String action = TranConfigHelper.getTranClass(service);
		int p = action.lastIndexOf('.');
		if (p < 0) {
			throw new IOException("Cannot parse Service name: " + action);
		}
		String className = action.substring(0, p);
		String methodName = action.substring(p + 1);
		Class clazz = this.getClass().getClassLoader().loadClass(className);
		Object bean = getService(clazz);
		Method method = null;
		// A method taking CspServiceContext is preferred, with one taking ServiceContext as the
		// fallback; if neither exists, NoSuchMethodException propagates.
		try {
			method = clazz.getMethod(methodName, CspServiceContext.class);
		} catch (NoSuchMethodException e) {
			method = clazz.getMethod(methodName, ServiceContext.class);
		}

		// A before hook returning false ends the call early, and neither the service nor the after
		// hooks run.
		if (interceptors != null && interceptors.length > 0) {
			for (int i = 0; i < interceptors.length; i++) {
			    if(!interceptors[i].before(requestMessage, sc, bean,
					method)){
			    	return sc;
			    }
			}
		}

		try {
			method.invoke(bean, sc);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			} else {
				throw new Exception("Error invoke target service cause : "
						+ e.getCause().getMessage(), e.getCause());
			}
		}

		if (interceptors != null && interceptors.length > 0) {
			for (int i = interceptors.length; i > 0; i--) {
				if(!interceptors[i - 1].after(requestMessage, sc, bean,
						method)){
					break;
				}
			}
		}

		return sc;
	}

	/**
	 * Finds beans assignable to the class in this context, and only if there are none, in the
	 * direct parent. With several matches, the first in the returned map is used; with none, an
	 * exception is thrown.
	 */
	protected Object getService(Class clazz) throws Exception {

		Assert.notNull(clazz);

		Map beans = applicationContext.getBeansOfType(clazz);
		if (beans.isEmpty()) {
			if (applicationContext.getParent() != null) {
				beans = applicationContext.getParent().getBeansOfType(clazz);
			}
			if (beans.isEmpty()) {
				throw new Exception("Cannot find Service " + clazz.getName()
						+ " in ApplicationContext");
			}
		}

		return beans.values().iterator().next();

	}

	/**
	 * Reads the declared Content-Length bytes, or fewer if the stream ends early, and decodes them
	 * with charsetEncoding.
	 */
	private String getContent(HttpServletRequest req) throws Exception {

		// getContentLength is -1 when the length is unknown, as with a chunked body, so such
		// requests also take the null branch.
		int length = req.getContentLength();
		if (length > 0) {
			InputStream inputStream = req.getInputStream();
			// The buffer is capped at 8192 bytes, so a 20000-byte body is read in chunks of at
			// most 8192, 8192 and 3616 bytes.
			byte[] buffer = new byte[Math.min(length, 8192)];
			ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
			int offset = 0;
			while (offset < length) {
				int read = inputStream.read(buffer, 0,
						Math.min(buffer.length, length - offset));
				if (read < 0) {
					// stream ended before the declared content length
					break;
				}
				out.write(buffer, 0, read);
				offset += read;
			}
			return new String(out.toByteArray(), charsetEncoding);
		} else {
			return null;
		}
	}

	public void setCharsetEncoding(String charsetEncoding) {
		this.charsetEncoding = charsetEncoding;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;

	}

	/**
	 * @param interceptors the interceptors to set
	 */
	public void setInterceptors(RemoteServiceInterceptor[] interceptors) {
		this.interceptors = interceptors;
	}

}
