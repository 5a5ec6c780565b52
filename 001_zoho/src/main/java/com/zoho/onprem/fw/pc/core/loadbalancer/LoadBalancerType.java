/*
 * Lists the load-balancing strategies that LoadBalancerFactory accepts.
 */
package com.zoho.onprem.fw.pc.core.loadbalancer;

public enum LoadBalancerType {

    ROUND_ROBIN

}
