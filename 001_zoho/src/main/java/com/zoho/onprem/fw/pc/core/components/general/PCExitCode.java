/*
 * Defines exit codes specific to this component on top of the wrapper's exit codes, with instances
 * limited to the constants declared here.
 */
package com.zoho.onprem.fw.pc.core.components.general;

import com.zoho.onprem.fw.util.WrapperUtils;

public class PCExitCode extends WrapperUtils.ExitCode {

	public static final PCExitCode	VERSION_MISMATCH		= new PCExitCode( 1000);
	public static final PCExitCode	NODE_DELETED			= new PCExitCode( 1001);                // Current node is deleted.

	private PCExitCode(int code) {
		super(code);
	}
}
