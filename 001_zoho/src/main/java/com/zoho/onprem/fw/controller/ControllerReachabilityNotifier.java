/*
 * Reachability listener that ControllerService registers on the node reachability checker outside
 * cold starts. When a controller node becomes reachable, it stamps the load balancer's modified
 * time with the current clock. A node becoming unreachable triggers nothing.
 */
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ReachabilityNotifier;

class ControllerReachabilityNotifier implements ReachabilityNotifier<ControllerNode> {

    private static final ControllerReachabilityNotifier INSTANCE = new ControllerReachabilityNotifier();

    @Override
    public void onReachable(ControllerNode instance) {
        setModifiedTime();
    }

    @Override
    public void onNotReachable(ControllerNode instance) { }

    private void setModifiedTime() {
        // The value is wall-clock milliseconds, taken the same way whichever node turned
        // reachable.
        ControllerAPI.INSTANCE().getColDBLoadBalancer().setModifiedTime(System.currentTimeMillis());
    }

    private ControllerReachabilityNotifier() {
    }

    public static ControllerReachabilityNotifier INSTANCE() {
        return INSTANCE;
    }
}
