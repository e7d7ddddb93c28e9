package com.zalneno.example;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.zalneno.frame.exception.BusinessException;
import com.zalneno.frame.message.ServiceContext;

/**
 * GreetingService 的校验类：每个服务方法对应一个"方法名+Validate"方法
 */
public class GreetingValidator {

	public void helloValidate(ServiceContext sc) throws BusinessException {
		Map data = sc.getRequestData(Map.class);
		Object name = data == null ? null : data.get("name");
		if (name == null || StringUtils.isBlank(name.toString())) {
			throw new BusinessException("100002", "姓名不能为空");
		}
	}

	public void profileValidate(ServiceContext sc) {
		// 无参数需校验
	}

	public void byeValidate(ServiceContext sc) {
		// 无参数需校验
	}
}
