/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.message;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mvel2.MVEL;

import com.google.gson.Gson;

public class MessageObject {
	public enum ObjectType {
		MAP, BEAN
	}

	private static final Gson gson = new Gson();

	private final Object object;

	public MessageObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public Object getObject(boolean original) {
		return object;
	}

	/**
	 * 读取为指定类型：本身即是该类型时原样返回；Map 读取为 HashMap 时复制为保持顺序的 LinkedHashMap；其余经 Gson 转换
	 */
	public <T> T getObject(Class<T> clazz) {
		if (object == null || clazz.isInstance(object)) {
			return clazz.cast(object);
		}
		if (object instanceof Map && clazz.isAssignableFrom(LinkedHashMap.class)) {
			return clazz.cast(new LinkedHashMap((Map) object));
		}
		return gson.fromJson(gson.toJsonTree(object), clazz);
	}

	public Object getValue(String name) {
		return MVEL.eval(name, object);
	}

	public ObjectType getObjectType() {
		return object instanceof Map ? ObjectType.MAP : ObjectType.BEAN;
	}
}
