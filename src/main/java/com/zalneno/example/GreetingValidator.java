/*
 * Checks hello's request data: a missing data map, a missing name or a blank name throws
 * BusinessException with code 100002.
 */
package com.zalneno.example;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.zalneno.frame.exception.BusinessException;
import com.zalneno.frame.message.ServiceContext;

/**
 * GreetingService 的校验类：以"方法名+Validate"方法校验同名服务方法，没有校验方法的服务方法不校验
 */
public class GreetingValidator {

	public void helloValidate(ServiceContext sc) throws BusinessException {
		Map data = sc.getRequestData(Map.class);
		Object name = data == null ? null : data.get("name");
		// toString lets a non-string name such as 5 count as present, while a name of only spaces
		// is still rejected.
		if (name == null || StringUtils.isBlank(name.toString())) {
			throw new BusinessException("100002", "姓名不能为空");
		}
	}
}
