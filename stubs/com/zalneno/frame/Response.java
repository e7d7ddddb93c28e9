/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame;

import com.zalneno.frame.message.MessageObject;

import lombok.Data;

@Data
public class Response {
	private boolean success = true;
	private Object responseData;

	public Response(Object data) {
		this.responseData = data instanceof MessageObject ? ((MessageObject) data).getObject() : data;
	}
}
