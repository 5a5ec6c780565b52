/*
 * Logs every line a process writes to standard output and standard error, with a prefix, by
 * reading the two streams on separate threads while the caller blocks until the process exits.
 * Both readers are closed when waitFor returns or throws.
 */
package com.zoho.onprem.fw.process;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultProcessHandler implements OPCommandExecutor.OPProcessHandler {
	private static final Logger LOGGER = Logger.getLogger(DefaultProcessHandler.class.getName());
	private final Logger logger;

	public DefaultProcessHandler(Logger logger) {
		this.logger = logger;
	}

	public void handleProcess(OPProcess localProcess) throws Exception {
		try (final ProcessWriter pw = new ProcessWriter(localProcess.getInputStream(), this.logger);
		final ProcessWriter pw1 = new ProcessWriter(localProcess.getErrorStream(), this.logger)) {
			// Draining both pipes at once keeps the child from blocking on a full output or error
			// buffer.
			pw.start();
			pw1.start();
			localProcess.waitFor();
		}
	}

	static class ProcessWriter extends Thread implements AutoCloseable {
		private final BufferedReader br;
		private final Logger logger;

		ProcessWriter(final InputStream inputStream, final Logger logger) {
			this(new BufferedReader(new InputStreamReader(inputStream)), logger);
		}

		ProcessWriter(final BufferedReader br, final Logger logger) {
			this.br = br;
			this.logger = logger;
		}

		public void run() {
			try {
				String line;
				while ((line = br.readLine()) != null) {
				    line = "[PROCESSOUT]: " + line;
					// A null logger passed to the handler falls back to this class's logger.
					if (this.logger == null) {
						DefaultProcessHandler.LOGGER.info(line);
					} else {
						this.logger.info(line);
					}
				}
			}
			catch (Exception e) {
				DefaultProcessHandler.LOGGER.log(Level.SEVERE, "Error Stream :: ", e);
			}
		}

		@Override
		public void close() throws Exception {
			br.close();
		}
	}
}
