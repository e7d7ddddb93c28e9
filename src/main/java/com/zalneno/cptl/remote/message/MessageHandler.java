/*
 * Turns a finished service context or a thrown exception into a ServiceMessage whose head carries
 * rtnCode and rtnMsg. createResponseMessage accepts only successful results and throws
 * BusinessException for any other non-empty code. A caller can turn that exception into an error
 * reply with createExceptionMessage. Successful replies get the fixed code 000000 and a body from
 * the response data, with Response objects unwrapped to their responseData property.
 */
package com.zalneno.cptl.remote.message;

import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.frame.exception.BusinessException;
import com.zalneno.frame.exception.ExceptionConstants;
import com.zalneno.frame.exception.SystemException;
import com.zalneno.frame.message.Result;
import com.zalneno.frame.message.ServiceMessage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mvel2.MVEL;

public class MessageHandler {
	private static final Log log = LogFactory.getLog(MessageHandler.class);
	
	private static final String STD_ATTR_RTN_CODE = "rtnCode";
	private static final String STD_ATTR_RTN_MSG = "rtnMsg";
	
	private static final String OLD_ATTR_RESPONSE_DATA = "responseData";

	/**
	 * Compiled once and reused; evaluated against a body, it reads that body's responseData
	 * property.
	 */
	private static final Serializable EXPR_RESPONSE_DATA = MVEL.compileExpression(OLD_ATTR_RESPONSE_DATA);
	
	
	public static ServiceMessage createResponseMessage(CspServiceContext sc) throws BusinessException {
		Object body = sc.getResponseData() == null ? null : sc.getResponseData().getObject(true);
		// 处理 Result
		String errcode = null;
		String errmsg = null;
		Result result = sc.getResult();
		if (result.isSuccessed() || "000000".equals(result.getCode())) {	// 错误码为000000，也代表请求成功
			errcode = result.isSuccessed() ? "000000" : result.getCode();
			errmsg = result.getMessage();
		} else {
			// A failed result always becomes 999999; a result that is neither successful nor
			// failed keeps its own code, which may be empty.
			errcode = result.isFailed() ? "999999" : result.getCode();
			errmsg = result.getMessage();
		}
		// An empty code counts as success here, so such a result still produces a normal reply.
		// Any other code besides 000000 aborts with the result's message, or a default text when
		// that is empty.
		if (StringUtils.isNotEmpty(errcode) && !"000000".equals(errcode)) {
			if (StringUtils.isEmpty(errmsg)) {
				errmsg = "请求过程中产生未知异常.";
			}
			throw new BusinessException(errcode, errmsg);
		}
		// 组装回复消息
		ServiceMessage message = new ServiceMessage();
		if (body == null) {
			message.setBody(new HashMap());
		} else {
			// Matched by exact class name rather than instanceof, so subclasses of Response are
			// passed through unchanged.
			if ("com.zalneno.frame.Response".equals(body.getClass().getName())) {
				message.setBody(MVEL.executeExpression(EXPR_RESPONSE_DATA, body));
			} else {
				message.setBody(body);
			}
		}
		// The head is fixed, so any message carried by a successful result is not sent back.
		Map head = new HashMap();
		// 赋予默认值
		head.put(STD_ATTR_RTN_CODE, "000000");
		head.put(STD_ATTR_RTN_MSG, "本次请求成功!");
		message.setHead(head);
		return message;		
	}

	/**
	 * 创建一个系统级异常的返回消息（<b>不对应任何服务接口信息</b>）.
	 * @param e 错误信息定义
	 */
	public static ServiceMessage createExceptionMessage(Throwable e) {
		String errcode, errmsg;
		if (e instanceof BusinessException) {
			errcode = ((BusinessException)e).getErrCode();
			errmsg = ((BusinessException)e).getErrMsg();
		} else if (e instanceof SystemException) {
			errcode = ((SystemException)e).getErrCode();
			errmsg = ((SystemException)e).getErrMsg();
		} else {
			// Any other Throwable gets the generic 999999 code and the text registered for it in
			// ExceptionConstants.httpMsgMap; its own message is not exposed.
			errcode = "999999";
			errmsg = (String) ExceptionConstants.httpMsgMap.get("999999");
		}
		ServiceMessage message = new ServiceMessage();
		Map headmap = new HashMap();
		headmap.put(STD_ATTR_RTN_CODE, errcode);
		headmap.put(STD_ATTR_RTN_MSG, errmsg);
		message.setHead(headmap);
		message.setBody(new HashMap());
		return message;
	}
	
}
