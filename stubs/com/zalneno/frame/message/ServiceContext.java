/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.message;

public interface ServiceContext {
	public MessageObject getRequestData();

	public <T> T getRequestData(Class<T> clazz);

	public void setRequestData(Object data);

	public MessageObject getResponseData();

	public <T> T getResponseData(Class<T> clazz);

	public void setResponseData(Object data);

	public Result getResult();
}
