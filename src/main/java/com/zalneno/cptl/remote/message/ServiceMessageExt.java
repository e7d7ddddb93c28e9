/*
 * Service message with one extra raw-text field, which is marked transient so Java serialization
 * leaves it out.
 */
package com.zalneno.cptl.remote.message;

import com.zalneno.frame.message.ServiceMessage;

import lombok.Getter;
import lombok.Setter;

/**
 * 保留请求原文的服务消息
 */
@Getter
@Setter
public class ServiceMessageExt extends ServiceMessage {
	private transient String rawMessage;
}
