/* Stand-in for the maker's frame library (com.zalneno.frame), which no registry serves. */
package com.zalneno.frame.message;

import lombok.Data;

@Data
public class Result {
	private boolean successed;
	private boolean failed;
	private String code;
	private String message;
	private String forward;
}
