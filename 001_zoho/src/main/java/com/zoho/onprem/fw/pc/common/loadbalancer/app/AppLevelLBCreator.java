/*
 * Static factory giving callers a new round-robin LoadBalancer without exposing its
 * package-private class.
 */
package com.zoho.onprem.fw.pc.common.loadbalancer.app;

import com.zoho.onprem.fw.pc.common.loadbalancer.LoadBalancer;

public interface AppLevelLBCreator {

	static <T> LoadBalancer<T> createRoundRobinLB() {
		return RoundRobinLoadBalancer.create();
	}

}
