/*
 * Calls plain service methods with ordinary parameters, where the parent controller passes a
 * service context. The configured class and method for the service name are resolved, and the
 * body's entries are bound to the parameters by position, with simple types converted from their
 * string form. The inherited interceptors run around the call. The return value is stored in the
 * context, wrapped in Response unless compatibleV1 is off, and the parent's execute renders that
 * context.
 */
package com.zalneno.cptl.remote.controller;

import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.cptl.service.context.CspServiceContextImpl;
import com.zalneno.frame.Response;
import com.zalneno.frame.message.ServiceMessage;
import com.zalneno.frame.utils.TranConfigHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CspDubboWrapServiceController extends CspRemoteServiceController {

	private final static Logger log = LoggerFactory
			.getLogger(CspDubboWrapServiceController.class);

	/**
	 * When true, a non-null return value is stored wrapped in a Response; when false, it is stored
	 * as is.
	 */
	protected boolean compatibleV1 = true;

	@Override
	@RequestMapping("/{service}")
	@ResponseBody
	public Object execute(HttpServletRequest request,
			HttpServletResponse response, @PathVariable String service)
			throws Exception {
		return super.execute(request, response, service);
	}

	public CspServiceContext invokeService(ServiceMessage requestMessage,
			String service) throws Exception {
		CspServiceContext sc = new CspServiceContextImpl();
		sc.setRequestData(requestMessage.getBody());

		String action = TranConfigHelper.getTranClass(service);
		int p = action.lastIndexOf('.');
		if (p < 0) {
			throw new IOException("Cannot parse Service name: " + action);
		}
		String className = action.substring(0, p);
		String methodName = action.substring(p + 1);
		// The configured value is split at its last dot: "a.b.FooService.query" gives class
		// a.b.FooService and method query.
		Class clazz = this.getClass().getClassLoader().loadClass(className);
		
		Object bean = getService(clazz);
		Method method = null;
		// The first public method whose name matches, inherited ones included, is chosen;
		// parameter types play no part.
		for (Method md : clazz.getMethods()) {
			if (methodName.equals(md.getName())) {
				method = md;
				break;
			}
		}

		// Before hooks run in list order; the first to return false ends the call without invoking
		// the service or any after hook.
		if (interceptors != null && interceptors.length > 0) {
			for (int i = 0; i < interceptors.length; i++) {
			    if(!interceptors[i].before(requestMessage, sc, bean,
					method)){
			    	return sc;
			    }
			}
		}

		try {

			Object ret = null;
			Class[] prmsclazz = method.getParameterTypes();
			if (prmsclazz.length == 0)
				ret = method.invoke(bean);
			else {
				Object[] prms = new Object[prmsclazz.length];
				Map<String,Object> prmsmap = (Map<String, Object>) sc
						.getRequestData(LinkedHashMap.class);

				// The body must hold exactly one entry per parameter; two entries for a
				// three-parameter method throw IllegalArgumentException.
				if (prmsclazz.length != prmsmap.size())
					throw new IllegalArgumentException();
				int i = -1;
				// Arguments are bound by position in the body's order; keys are not matched to
				// parameter names.
				for (Map.Entry<String, Object> entry : prmsmap.entrySet()) {
					i++;
					Object prm = entry.getValue();
					Class prmclazz = prmsclazz[i];
					// Wrapper types are mapped to their primitives, so an Integer parameter is
					// converted the same way as int.
					Class primitive = ClassUtils.wrapperToPrimitive(prmclazz);
					if (primitive != null)
						prmclazz = primitive;
					if(prm==null){
						prms[i]=null;
						continue;
					}
					// Values are parsed from their string form: 12 or "12" becomes Integer 12 for
					// an int, and char takes only the first character.
					if (prmclazz.isPrimitive()) {
						if (prmclazz.getName().equals("boolean")) {
							prms[i] = Boolean.valueOf(prm.toString());
							continue;
						}
						
						if (prmclazz.getName().equals("char")) {
							prms[i] = prm.toString().charAt(0);
							continue;
						}
						
						if (prmclazz.getName().equals("byte")) {
							prms[i] = Byte.valueOf(prm.toString());
							continue;
						}

						if (prmclazz.getName().equals("short")) {
							prms[i] = Short.valueOf(prm.toString());
							continue;
						}

						if (prmclazz.getName().equals("int")) {
							prms[i] = Integer.valueOf(prm.toString());
							continue;
						}

						if (prmclazz.getName().equals("long")) {
							prms[i] = Long.valueOf(prm.toString());
							continue;
						}

						if (prmclazz.getName().equals("float")) {
							prms[i] = Float.valueOf(prm.toString());
							continue;
						}

						if (prmclazz.getName().equals("double")) {
							prms[i] = Double.valueOf(prm.toString());
							continue;
						}
					}else{
					
						if(prmsclazz[i].equals(String.class)){
							prms[i] = prm;
							continue;
						}
						
						// The argument slot is left null for these types.
						if(prmsclazz[i].isArray() 
								|| List.class.isAssignableFrom(prmsclazz[i])){
							//暂不支持
							continue;
						}
						
						if(Map.class.isAssignableFrom(prmsclazz[i])){
							prms[i] = prm;
							continue;
						}
						
						// Any other type is built with its no-argument constructor and filled by
						// copying matching properties from the body value.
						prms[i] = prmsclazz[i].newInstance();
						BeanUtils.copyProperties(prms[i], prm);
					}
				}

				ret = method.invoke(bean, prms);
			}

			// A null return leaves the context's response data unset.
			if (ret != null) {
				if (compatibleV1) {
					sc.setResponseData(new Response(ret));
				} else {
					sc.setResponseData(ret);
				}
			}
		
		} catch (InvocationTargetException e) {
			// The service's own exception is rethrown unwrapped; a non-Exception cause such as an
			// Error is wrapped in a plain Exception.
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			} else {
				throw new Exception("Error invoke target service cause : "
						+ e.getCause().getMessage(), e.getCause());
			}
		}

		// After hooks run in reverse order; one returning false skips the rest, but the context is
		// still returned.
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

	public void setCompatibleV1(boolean compatibleV1) {
		this.compatibleV1 = compatibleV1;
	}

}
