/*
 * Runs a fixed startup sequence for a service. init stores the config, registers the default node
 * and then the service's own node when a hook returns one, and then calls preInit, initialize and
 * postInit in that order. Because init is final, subclasses change behaviour only through these
 * hooks.
 */
package com.zoho.onprem.fw.pc.core.components.general.service;

import com.zoho.onprem.fw.pc.core.service.PCService;
import com.zoho.onprem.fw.pc.deployment.RegisterNode;
import com.zoho.toolkit.conf.Config;

import java.util.Optional;

import javax.annotation.Nonnull;

public abstract class AbstractService implements PCService {

	private Config serviceConfig;

	@Override
	public final void init(Config config) throws Exception {
		this.serviceConfig = config;
		registerDefaultNode().ifPresent(RegisterNode::registerNode);
		registerNode().ifPresent(RegisterNode::registerNode);
		preInit(config);
		initialize(config);
		postInit(config);
	}

	@Nonnull
	protected Optional<RegisterNode> registerDefaultNode() {
		return Optional.empty();
	}
	
	@Nonnull
	protected Optional<RegisterNode> registerNode() {
		return Optional.empty();
	}
	
	protected void preInit(Config config) throws Exception {}

	protected void postInit(Config config) throws Exception {}

	protected abstract void initialize(Config config) throws Exception;
	
	/**
	 * Returns null until init has run.
	 */
	protected Config getServiceConfig() {
		return this.serviceConfig;
	}

}
