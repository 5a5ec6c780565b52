/*
 * Single entry point through which the register classes register the current node.
 */
package com.zoho.onprem.fw.pc.deployment;

public interface RegisterNode {

    void registerNode();
}
