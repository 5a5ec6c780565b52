/*
 * Per-thread conversion state: a nesting-depth counter raised and lowered around each convert
 * call, and a record of processed joins grouped by join type.
 */
package com.zoho.onprem.fw.entity.converter;

import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class ConversionState {

	private final AtomicInteger cursorPos = new AtomicInteger(0);

	AtomicInteger getCursorPos() {
		return this.cursorPos;
	}

	private final Map<JoinType, Set<Join>> processedJoins = new HashMap<>();

	Map<JoinType, Set<Join>> getProcessedJoins() {
		return this.processedJoins;
	}
}
