/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.message;

import java.util.Map;

import lombok.Data;

@Data
public class ServiceMessage {
	private Map head;
	private Object body;
}
