/*
 * Lazily creates and caches one encrypt agent whose class name is read from the
 * "pc.ear.agent.classname" setting, with DefaultEncryptAgent as the default.
 */
package com.zoho.onprem.fw.pc.common.ear;

import com.zoho.onprem.fw.pc.util.PCUtil;

public class PCEarUtil {

	public static final PCEarUtil INSTANCE = new PCEarUtil();
	private static PCEncryptAgent encryptAgent = null;
	
	public PCEncryptAgent getEncryptAgent() {
		if(encryptAgent == null) {
			String className = PCUtil.getConfig().getString("pc.ear.agent.classname", DefaultEncryptAgent.class.getName());
			try {
				// The configured class needs an accessible no-argument constructor. Any failure,
				// including a type mismatch, is caught and wrapped in a RuntimeException.
				if(!(Class.forName(className).newInstance() instanceof PCEncryptAgent)) {
					throw new RuntimeException("Invalid EAR Instance");
				}
				encryptAgent = (PCEncryptAgent) Class.forName(className).newInstance();
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		return encryptAgent;
	}

}
