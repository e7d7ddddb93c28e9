/*
 * Turns an HttpStatusException thrown by a request handler into a bare HTTP error response that
 * carries the exception's status code, and leaves every other exception alone. As a Spring
 * exception resolver, it writes the error straight to the servlet response.
 */
package com.zalneno.cptl.exception;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/**
 * 处理HttpStatusException </br>
 */
@Controller
public class HttpStatusExceptionHandler extends AbstractHandlerExceptionResolver{
	
	private static final Logger log = LoggerFactory.getLogger(HttpStatusExceptionHandler.class);

	@Override
	protected ModelAndView doResolveException(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex) {
		if (ex instanceof HttpStatusException) {
			int status = ((HttpStatusException) ex).getStatus();
			log.error("Receive HttpStatusException " + status);
			try {
				response.sendError(status);
			} catch (IOException e) {
				log.error("Handle response error", e);
			}
			// An empty ModelAndView tells Spring the exception is handled and no view is rendered.
			return new ModelAndView();
		}
		// Null passes the exception on to the next resolver.
		return null;
	}

}
