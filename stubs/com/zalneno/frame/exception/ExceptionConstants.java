/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.exception;

import java.util.HashMap;
import java.util.Map;

public class ExceptionConstants {
	public static final Map<String, String> httpMsgMap = new HashMap<String, String>();
	static {
		httpMsgMap.put("999999", "系统异常，请稍后再试");
	}
}
