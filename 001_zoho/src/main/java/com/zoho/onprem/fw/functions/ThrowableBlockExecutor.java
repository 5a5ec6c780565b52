/*
 * A block of code with no arguments and no result that may throw checked exceptions.
 */
package com.zoho.onprem.fw.functions;

@FunctionalInterface 
public interface ThrowableBlockExecutor {

	
	void execute() throws Exception;
}
