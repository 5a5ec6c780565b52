/*
 * Chooses a plain bundled deploy, or REMOTE with its remote checks and extra tasks.
 */
package com.zoho.onprem.fw.deployment;

public enum ControllerType {
	BUNDLED, REMOTE;
}
