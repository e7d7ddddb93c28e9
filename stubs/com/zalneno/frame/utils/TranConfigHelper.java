/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 交易配置：读取 tran.xml 中的 &lt;tran name="..." servicePath="类.方法" protected="true"/&gt;
 */
public class TranConfigHelper {
	private static final String[] LOCATIONS = { "classpath*:tran.xml", "classpath*:META-INF/tran.xml",
			"classpath*:META-INF/tran/**/*.xml" };

	private static Map<String, Element> trans;

	public static String getTranClass(String name) {
		return getTran(name).attributeValue("servicePath");
	}

	public static boolean isTranProtected(String name) {
		return Boolean.parseBoolean(getTran(name).attributeValue("protected"));
	}

	private static synchronized Element getTran(String name) {
		if (trans == null) {
			trans = load();
		}
		Element tran = trans.get(name);
		if (tran == null) {
			throw new IllegalArgumentException("未配置的交易: " + name);
		}
		return tran;
	}

	private static Map<String, Element> load() {
		Map<String, Element> found = new HashMap<String, Element>();
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		try {
			for (String location : LOCATIONS) {
				for (Resource file : resolver.getResources(location)) {
					try (InputStream in = file.getInputStream()) {
						collect(new SAXReader().read(in).getRootElement(), found);
					}
				}
			}
		} catch (IOException | DocumentException e) {
			throw new IllegalStateException("无法读取交易配置", e);
		}
		return found;
	}

	private static void collect(Element element, Map<String, Element> found) {
		if ("tran".equalsIgnoreCase(element.getName())) {
			found.put(element.attributeValue("name"), element);
		}
		for (Element child : element.elements()) {
			collect(child, found);
		}
	}
}
