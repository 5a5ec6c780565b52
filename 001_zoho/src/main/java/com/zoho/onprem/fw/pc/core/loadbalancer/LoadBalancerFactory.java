/*
 * Creates app-level load balancers by type, handing round robin to AppLevelLBCreator.
 */
package com.zoho.onprem.fw.pc.core.loadbalancer;

import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.pc.common.loadbalancer.LoadBalancer;
import com.zoho.onprem.fw.pc.common.loadbalancer.app.AppLevelLBCreator;

public class LoadBalancerFactory {

    private LoadBalancerFactory() {
    }

    /**
     * Only ROUND_ROBIN is supported; any other value, including null, raises the
     * LB_UNKNOWN_LB_TYPE runtime error.
     */
    public static <T> LoadBalancer<T> createAppLevelLoadBalancer(LoadBalancerType loadBalancerType) {
        if (loadBalancerType == LoadBalancerType.ROUND_ROBIN) {
            return AppLevelLBCreator.createRoundRobinLB();
        } else {
            throw PCCommonErrorCodes.LB_UNKNOWN_LB_TYPE.getRuntimeError("Unsupported Load balancer type");
        }
    }


}
