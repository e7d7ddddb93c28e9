/*
 * Dispatches HTTP requests to service beans by URL. A path such as /a/b/user.save.json is turned
 * into a class name, the matching bean is fetched from the Spring context, and its public method
 * taking a service context is invoked reflectively. invokeService builds a fresh context from the
 * request parameters and wraps the call in the configured interceptors. The .json handler returns
 * the result as a Response (or a JSONP string), while the .do handler puts it into the model and
 * picks a view name. Checked exceptions are wrapped into AJAX or HTTP exception wrappers, and
 * runtime exceptions pass through unchanged.
 */
package com.zalneno.cptl.web.controller;

import com.zalneno.cptl.service.context.CspServiceContext;
import com.zalneno.cptl.service.context.CspServiceContextImpl;
import com.zalneno.cptl.web.interceptor.WebServiceInterceptor;
import com.zalneno.frame.Response;
import com.zalneno.frame.exception.AjaxExceptionWrapper;
import com.zalneno.frame.exception.BusinessException;
import com.zalneno.frame.exception.ExceptionWrapper;
import com.zalneno.frame.exception.HttpExceptionWrapper;
import com.zalneno.frame.exception.SystemException;
import com.zalneno.frame.message.MessageObject;
import com.zalneno.frame.message.ServiceContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CspServiceController implements ApplicationContextAware,
	                                         InitializingBean {
	    private static final Logger log = LoggerFactory.getLogger(CspServiceController.class);

	    public static final String DEFAULT_COMMAND_NAME = "command";

	    public static final String DEFAULT_PACKAGE_PREFIX = "com.zalneno";

	    public static final String DEFAULT_SERVICE_SUFFIX = "Service";

	    public static final String DEFAULT_JSONPCALLBACK_PARAM = "jsoncallback" ;

	    /**
	     * Built once in the static block. serializeNulls makes null fields appear as null in JSONP
	     * output instead of being dropped.
	     */
	    private static Gson gson;

	    /**
	     * Keys are compared case-sensitively to the service name as written in the URL, and a hit
	     * replaces packagePrefix. For example, /Dictionary.list.json maps to
	     * com.zalneno.base.dictionary.service.DictionaryService.
	     */
	    public static final Map<String,String> basePathMap = new HashMap<String,String>(){
	        {
	            put("Dictionary", "com.zalneno.base.dictionary.service");
	        }
	    };
	    static {
	        GsonBuilder builder = new GsonBuilder();
	        builder.serializeNulls();
	        gson = builder.create();
	    }
	    protected ApplicationContext applicationContext;
	    /**
	     * These defaults can be replaced by the setters below; afterPropertiesSet rejects an empty
	     * commandName or jsonpcallback.
	     */
	    protected String commandName = DEFAULT_COMMAND_NAME;
	    protected String packagePrefix = DEFAULT_PACKAGE_PREFIX;
	    protected String serviceSuffix = DEFAULT_SERVICE_SUFFIX;
	    protected String jsonpcallback = DEFAULT_JSONPCALLBACK_PARAM;
	    /**
	     * Called in array order before the service and in reverse order after it. Null or empty
	     * means no interception.
	     */
	    protected WebServiceInterceptor[] interceptors;

	    /**
	     * <p><b>!!!ajax请求入口</b></p>
	     * <p>处理ajax请求，内容为json</p>
	     * <p>请求url路径映射到Service的class名称：包前缀 + 路径 + 首字母大写的service名称 + Service；如果在basePathMap中找到对应service的配置串，则使用其所对应的包路径替换包前缀</p>
	     * <p>请求url格式为 service.method.json，service为服务名称，method为该服务中以ServiceContext为参数的方法名</p>
	     * <p>请求中带有jsonp回调参数时，返回jsonp格式</p>
	     * 
	     * @param request
	     * @param response
	     * @param service
	     * @param method
	     * @return service成功调用后返回结果(含结果属性和是否成功)	 
	     * @throws ExceptionWrapper 
	     */
	    @RequestMapping("/**/{service}.{method}.json")
	    public
	    @ResponseBody
	    Object execute(HttpServletRequest request, HttpServletResponse response,
	                    @PathVariable String service, @PathVariable String method) throws ExceptionWrapper {
	    	Object retobj = null;
	        try {
	            String path = getServicePath(request, service + "." + method + ".json");
	            ServiceContext sc = invokeService(request, response, path, service, method);
	            // No context, or no response data, gives an empty response body.
	            if (sc == null || sc.getResponseData()==null) {// empty response!
	                return null;
	            }else if(sc.getResponseData().getObject(true) instanceof Response){
	                retobj = sc.getResponseData().getObject();
	            }else if(sc.getResponseData().getObjectType().equals(MessageObject.ObjectType.MAP)){
	            	retobj =new Response(sc.getResponseData(HashMap.class));
	            }else{
	            	retobj =new Response(sc.getResponseData());
	            }
	            return handlerReturnMsg(request,retobj);
	        }catch(RuntimeException re){
	            throw re;
	        }catch (Throwable e) {
	            throw ajaxExceptionHandle(e);
	        }
	    }

	    /**
	     * <p>处理form表单提交请求</p>
	     *
	     * @param request
	     * @param response
	     * @param service
	     * @param method
	     * @param model
	     * @param requestedWith
	     * @return 返回界面视图
	     */
	    @RequestMapping("/**/{service}.{method}.do")
	    public String execute(HttpServletRequest request, HttpServletResponse response,
	                          @PathVariable String service, @PathVariable String method,Model model,
	                          @RequestHeader(value = "X-Requested-With", required = false) String requestedWith)  throws ExceptionWrapper {
	        try {
	            String path = getServicePath(request, service + "." + method + ".do");
	            ServiceContext sc = invokeService(request, response, path, service, method);
	            // A String result starting with redirect: becomes the view name directly. Any
	            // other result is exposed to the view under commandName.
	            if((sc.getResponseData()!= null)&&(sc.getResponseData().getObject()!=null)){
	                Object responseData = sc.getResponseData().getObject();
	                if(responseData instanceof String && ((String) responseData).startsWith("redirect:")) {
	                	return (String)responseData;
	                }
	                model.addAttribute(commandName,responseData);
	            }
	            // A redirect forward set on the context result wins over the default view.
	            // Forwards that are not redirects are ignored here.
	            if((sc.getResult()!=null) && (sc.getResult().getForward()!=null) && (sc.getResult().getForward().startsWith("redirect:"))){
	            	return sc.getResult().getForward();
	            }
	            // The default view is the URL path plus service_method; for example,
	            // a/b/user.save.do gives a/b/user_save.
	            return path + service  + "_" + method;
	        }catch(RuntimeException re){
	            throw re;
	        }catch (Throwable e) {
	            throw httpExceptionHandle(e);
	        }
	    }

	    /**
	     * 调用目标service,获取ServiceContext
	     * @param request
	     * @param response
	     * @param path
	     * @param serviceName
	     * @param methodName
	     * @return 调用后的ServiceContext
	     * @throws NoSuchMethodException
	     * @throws Exception
	     */
	    protected ServiceContext invokeService(HttpServletRequest request, HttpServletResponse response,
	                                           String path, String serviceName, String methodName) throws Exception {
	        // Builds the fully qualified class name. For example, packagePrefix com.zalneno, path
	        // a/b/ and service user give com.zalneno.a.b.UserService. An empty packagePrefix makes
	        // the name start at the path.
	        StringBuffer sb = new StringBuffer();
	        if(basePathMap.containsKey(serviceName)) {
	            sb.append(basePathMap.get(serviceName)).append(".");
	        }else if(StringUtils.isNotEmpty(packagePrefix)) {
	        	sb.append(packagePrefix).append(".");
	        }
	        sb.append(path.replaceAll("/", ".")).
	                   append(serviceName.substring(0, 1).toUpperCase()).
	                   append(serviceName.substring(1)).append(serviceSuffix);
	        // Uses the controller's own class loader. A missing class raises
	        // ClassNotFoundException, which is checked, so the callers wrap it.
	        Class clazz = this.getClass().getClassLoader().loadClass(sb.toString());
	        Object bean = getService(clazz);
	        Method method = null;
	        try {
	            // An overload taking CspServiceContext is preferred. getMethod finds only public
	            // methods, and if neither signature exists the second NoSuchMethodException
	            // propagates.
	            method = clazz.getMethod(methodName, CspServiceContext.class);
	        }catch (NoSuchMethodException e) {
	            method = clazz.getMethod(methodName, ServiceContext.class);
	        }

	        // A new context for each call, filled with the flattened request parameters before any
	        // interceptor sees it.
	        CspServiceContext sc = new CspServiceContextImpl();
	        sc.setRequestData(getRequestParameters(request));
	        if(interceptors != null && interceptors.length>0){
	        	for(int i=0;i<interceptors.length;i++){
		        	// A false from before stops the chain and returns the context without invoking
		        	// the service or any after hook.
		        	if(!interceptors[i].before(request,response,sc,bean,method)){
		        		return sc;
		        	}
		        }
	        }
	        try {
	        	method.invoke(bean, sc);
			} catch (InvocationTargetException e) {
				// Unwraps the reflection wrapper so callers see the service's own exception.
				// Causes that are not Exceptions, such as Errors, are wrapped in a plain
				// Exception.
				if(e.getCause() instanceof Exception){
					throw (Exception)e.getCause();
				}else{
					throw new Exception("Error invoke target service cause : " + e.getCause().getMessage() , e.getCause());
				}
			}
	        if(interceptors != null && interceptors.length>0){
	        	// After hooks run last to first, mirroring the before order. A false skips the
	        	// remaining, earlier interceptors.
	        	for(int i=interceptors.length;i>0;i--){
		        	if(!interceptors[i-1].after(request,response,sc,bean,method)){
		        		return sc;
		        	}
		        }
	        }

	        return sc;
	    }

	    /**
	     * Returns the servlet path up to the first occurrence of suffix, without the leading
	     * slash. For example, /a/b/user.save.json with suffix user.save.json gives a/b/, and a
	     * request at the root gives an empty string. The suffix must occur in the path, because a
	     * negative index makes substring throw.
	     */
	    protected String getServicePath(HttpServletRequest request, String suffix) {
	        String svpath = request.getServletPath();
	        int p = svpath.indexOf(suffix);
	        String path = svpath.substring(0, p);
	        if (path == null) {
	            return "";
	        }
	        if (path.startsWith("/")) {
	            return path.substring(1);
	        }
	        return path;
	    }

	    /**
	     * 根据class类型从ApplicationContext中获取对应的service实现
	     * 当前上下文中找不到时再从父上下文中查找
	     * @param clazz
	     * @return 找到的第一个service bean
	     * @throws Exception
	     */
	    private Object getService(Class clazz) throws Exception {
	        Assert.notNull(clazz);
	        // Searches the current context first; the parent is consulted only when nothing
	        // matched here.
	        Map beans = applicationContext.getBeansOfType(clazz);
	        if (beans.isEmpty()) {
	            if (applicationContext.getParent() != null) {
	                beans = applicationContext.getParent().getBeansOfType(clazz);
	            }
	            if (beans.isEmpty()) {
	                throw new Exception("Cannot find Service "
	                        + clazz.getName() + " in ApplicationContext");
	            }
	        }
	        // With several matching beans, the first one in the returned map is used.
	        return beans.values().iterator().next();
	    }

	    private Map getRequestParameters(HttpServletRequest request){

	        // Single-valued parameters become plain Strings and repeated ones stay arrays. For
	        // example, ?id=5&tag=a&tag=b gives id="5" and tag=[a, b].
	        Map map = request.getParameterMap();
	        Map resultMap = new HashMap();
	        Iterator it = map.keySet().iterator();
	        while(it.hasNext()){
	            String key = (String)it.next();
	            String[] values = (String[])map.get(key);
	            // values should not be null
	            if(values != null){
	                if(values.length == 1){
	                    resultMap.put(key,values[0]);
	                }else {
	                    resultMap.put(key, values);
	                }
	            }
	        }
	        return resultMap;
	    }
	    /**
	     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	     */
	    public void afterPropertiesSet() throws Exception {
	        // Runs once after Spring has applied the setters and fails startup if either name is
	        // empty.
	        Assert.hasLength(commandName);
	        Assert.hasLength(jsonpcallback);
	    }

	    /**
	     * BusinessException and SystemException are wrapped as they are, with the false flag.
	     * Anything else is first wrapped in a new SystemException.
	     */
	    private ExceptionWrapper ajaxExceptionHandle(Throwable e){
	        if ( (e instanceof BusinessException)
	                   || (e instanceof SystemException)) {
	            return new AjaxExceptionWrapper(e, false);
	        } else {
	            return new AjaxExceptionWrapper(new SystemException(e));
	        }
	    }

	    /**
	     * Same classification as ajaxExceptionHandle, producing the wrapper used for form
	     * requests.
	     */
	    private ExceptionWrapper httpExceptionHandle(Throwable e){
	        if ( (e instanceof BusinessException)
	                   || (e instanceof SystemException)) {
	            return new HttpExceptionWrapper(e, false);
	        } else {
	            return new HttpExceptionWrapper(new SystemException(e));
	        }
	    }

	    private Object handlerReturnMsg(HttpServletRequest request, Object obj)
	        throws Exception{
	        // The parameter name comes from jsonpcallback. With a valid name, such as
	        // jsoncallback=cb, the body becomes the string cb({...}) built with the shared Gson.
	        // Otherwise the object is returned for normal response-body conversion.
	        String jsoncallback = request.getParameter(this.jsonpcallback);
	        // only plain identifiers are accepted as jsonp callback names
	        if(jsoncallback != null && !"".equals(jsoncallback) && jsoncallback.matches("[A-Za-z_$][\\w$.]*")){
	            return jsoncallback+"("+gson.toJson(obj)+")";
	        }
	        return obj;
	    }

	    /**
	     * Spring calls this to inject the context that getService searches.
	     */
	    public void setApplicationContext(ApplicationContext applicationContext) {
	        this.applicationContext = applicationContext;
	    }

	    public void setCommandName(String commandName) {
	        this.commandName = commandName;
	    }

	    public void setPackagePrefix(String packagePrefix) {
	        this.packagePrefix = packagePrefix;
	    }

	    public void setServiceSuffix(String serviceSuffix) {
	        this.serviceSuffix = serviceSuffix;
	    }

	    public void setJsonpcallback(String jsonpcallback) {
	        this.jsonpcallback = jsonpcallback;
	    }

	    /**
	     * Order in the array sets the order of before hooks; after hooks run in the reverse order.
	     */
	    public void setInterceptors(WebServiceInterceptor[] interceptors) {
	        this.interceptors = interceptors;
	    }
	}
