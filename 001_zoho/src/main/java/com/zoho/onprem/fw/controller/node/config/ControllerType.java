/*
 * Maps the numeric controller type to an enum: getControllerType gives PRIMARY_NODE for 1,
 * SECONDARY_NODE otherwise.
 */
package com.zoho.onprem.fw.controller.node.config;

@SuppressWarnings("unused")
public enum ControllerType {
	PRIMARY_NODE(1),
	SECONDARY_NODE(2);

	private final int type;

	ControllerType(int type) {
		this.type = type;
	}

	public static ControllerType getControllerType(int type) {
		if (type == 1) {
			return PRIMARY_NODE;
		} else {
			return SECONDARY_NODE;
		}
	}

	public int getType() {
		return type;
	}
}
