/*
 * Registers services declared in XML on the classpath: tran.xml, META-INF/tran.xml and any XML
 * under META-INF/tran. Each tran element anywhere in a document gives a service id and a
 * servicePath of the form class.method. The class is loaded, its Spring bean looked up, and the
 * first public method with that name is bound to the id. Parsing runs with external entities and
 * external DTD loading turned off. A file that fails to parse is printed and skipped, while a
 * failing element is logged and its siblings still load.
 */
package com.zalneno.cptl.remote.registry.loader;

import com.zalneno.cptl.remote.registry.ServiceDescription;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.Assert;
import org.xml.sax.SAXException;

public class TranXmlServiceLoader implements ServiceLoader {
	private static final Logger log = LoggerFactory.getLogger(TranXmlServiceLoader.class);

	private static final String TRANCONFIG_LOCATION = "classpath*:tran.xml,classpath*:META-INF/tran.xml," + "classpath*:META-INF/tran/**/*.xml";
	private static final String TAG_SERVICE = "tran";
	private static final String ATTR_SERVICE_NAME = "name";
	private static final String ATTR_SERVICE_PATH = "servicePath";
	
	/**
	 * Filled by parseConfigResources, which appends to the existing array rather than replacing
	 * it.
	 */
	private Resource configfiles[];


	/**
	 * 解析所有 TRAN XML 配置文件，创建服务 Map
	 */
	@Override
	public Map<String, ServiceDescription> loadServices(ApplicationContext context) {

		Map<String, ServiceDescription> services = new HashMap<String, ServiceDescription>();
		
		parseConfigResources(TRANCONFIG_LOCATION);
		if (configfiles != null && configfiles.length > 0) {
			SAXReader saxreader = new SAXReader();
			// 禁止解析外部实体
			try {
				// If the parser does not support a feature it throws SAXException; that is only
				// logged, and parsing continues with the parser's default entity handling.
				saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				log.warn("Cannot disable external XML entities.", e);
			}
			for (Resource file : configfiles) {
				try (InputStream in = file.getInputStream()) {
					Document doc = saxreader.read(in);
					Element root = doc.getRootElement();
					getTranInfo(context, services, root);
				} catch (DocumentException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		return services;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void getTranInfo(ApplicationContext context, Map<String, ServiceDescription> services, Element root) throws Exception {
		if (root.getName().equalsIgnoreCase(TAG_SERVICE)) {
			String id = root.attributeValue(ATTR_SERVICE_NAME);
			String path = root.attributeValue(ATTR_SERVICE_PATH);
			// Example: servicePath pkg.OrderService.query splits at the last dot into class
			// pkg.OrderService and method query. A path with no dot fails here, and a missing
			// attribute gives a NullPointerException.
			int lastDot = path.lastIndexOf('.');
			if (lastDot < 0)
				throw new IOException("Cannot parse Service name: " + path);
			String className = path.substring(0, lastDot);
			String methodName = path.substring(lastDot+1);
			Class clazz = getClass().getClassLoader().loadClass(className);
			Object bean = getService(context, clazz);
			Method method = null;
			// Only the name is matched, so for an overloaded method the first one in getMethods
			// order is bound, and that order is not specified.
			for (Method m : clazz.getMethods()) {
				if (methodName.equals(m.getName())) {
					method = m;
					break;
				}
			}
			if (method == null)
				throw new NoSuchMethodException("Cannot find Service method: " + path);
			// A later tran with the same id replaces the earlier one, unlike the annotation
			// loader, which keeps the first.
			services.put(id, new ServiceDescription(id, bean, method));
		}
		// Recursion visits every child, so tran elements may sit at any depth. A failure in one
		// subtree is logged with that element's name attribute, and the remaining siblings still
		// load.
		Iterator ite = root.elementIterator();
		while (ite.hasNext()) {
			Element element = (Element) ite.next();
			try {
				getTranInfo(context, services, element);
			} catch (Exception ex) {
				log.error("无法加载TRAN [" + element.attributeValue(ATTR_SERVICE_NAME) + "].", ex);
			}
		}
	}
	
	private void parseConfigResources(String locations) {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		// Locations are split on commas or newlines and trimmed; a location that cannot be
		// resolved is logged and skipped.
		for (String location : locations.split("[\\n,]")) {
			try {
				configfiles = (Resource[]) ArrayUtils.addAll(configfiles, resolver.getResources(location.trim()));
			} catch (IOException e) {
				log.error("无法从 [" + location + "] 解析TRAN配置文件路径.", e);
			}
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Object getService(ApplicationContext context, Class clazz) throws Exception {
		Assert.notNull(clazz);
		Map beans = context.getBeansOfType(clazz);
		if (beans.isEmpty()) {
			if (context.getParent() != null)
				beans = context.getParent().getBeansOfType(clazz);
			if (beans.isEmpty())
				throw new Exception("Cannot find Service " + clazz.getName() + " in ApplicationContext");
		}
		return beans.values().iterator().next();
	}

}
