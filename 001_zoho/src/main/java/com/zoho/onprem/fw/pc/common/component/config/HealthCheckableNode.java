/*
 * Node entity that can report whether its server is reachable, with a metrics hook that returns
 * nothing by default. ping first checks the host with IPUtils.pingIP and then opens and closes a
 * TCP socket to the connection port, and it returns true only when both succeed. The host comes
 * from PCNode.getHost and the port from the joined connection details, so nodeConnDetails must be
 * set before ping is called.
 */
package com.zoho.onprem.fw.pc.common.component.config;

import com.zoho.onprem.fw.pc.common.component.config.entity.PCNode;
import com.zoho.onprem.fw.pc.common.component.task.metrics.MetricsCollectable;
import com.zoho.onprem.fw.util.IPUtils;

import java.net.Socket;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import lombok.experimental.SuperBuilder;

import org.json.JSONObject;

@SuperBuilder
public class HealthCheckableNode extends PCNode implements MetricsCollectable {

	private static final Logger LOGGER = Logger.getLogger(HealthCheckableNode.class.getName());

	@Override
	public boolean ping() {
		final String host = getHost();
		final int port = getNodeConnDetails().getPort();
		if (IPUtils.pingIP(host)) {
			try {
				// The socket only proves that the port accepts a connection; it is closed at once
				// and nothing is sent.
				new Socket(host, port).close();
				return true;
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while connecting the server, ERR : ", e);
				return false;
			}
		}
		LOGGER.log(Level.SEVERE, "[PC] ping failed to host -> {0}", new Object[] {host});
		return false;
	}

	@Override
	@Nonnull
	public final Long getId() {
		// The assert only runs when assertions are enabled with -ea.
		assert super.getId() != null;
		return super.getId();
	}

	@Nonnull
	@Override
	public Optional<JSONObject> fetchMetrics() {
		return Optional.empty();
	}

}
