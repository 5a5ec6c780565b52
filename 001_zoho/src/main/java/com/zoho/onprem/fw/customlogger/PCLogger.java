package com.zoho.onprem.fw.customlogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class PCLogger {

	/**
	 * The environment variable wins over the system property; with neither set this is null and
	 * Paths.get in the constructor throws NullPointerException.
	 */
	private static final String SERVER_HOME = (System.getenv("SERVER_HOME") != null)
			? System.getenv("SERVER_HOME")
			: System.getProperty("server.home");
	private static final String MASK        = "****";
	
	private Logger logger;
	private final String logFile;
	private Integer logSizeInMb = Integer.valueOf(System.getProperty("LOG_SIZE_IN_MB", "5"));
	/**
	 * Computed once from the starting logSizeInMb: 5 gives 1024*1024*5 = 5,242,880 bytes; int
	 * arithmetic, so 2048 or more overflows to a non-positive size.
	 */
	private Integer logSize = 1024*1024*logSizeInMb; // defaults to 5 MB
	private Integer logCount = Integer.valueOf(System.getProperty("LOG_COUNT", "10"));
	private final boolean printInConsole;
	// console and file Handlers are initialised once and shared across all attached loggers
	private Handler consoleHandler;
	private Handler fileHandler;
	/**
	 * Names already wired to this instance's handlers; add returns true only on the first call per
	 * name.
	 */
	private final Set<String> attachedLoggers = ConcurrentHashMap.newKeySet();
	// Concurrent collection of substrings that must be redacted from any
	// message written to the log file. Values are registered via markSensitive.
	// Redaction applies to the file handler only -- the console
	// handler is plain text by design.
	private final Set<String> sensitiveSubstrings = ConcurrentHashMap.newKeySet();

	/**
	 * Sets up the plugin logger.
	 * This will setup a logging file at SERVER_HOME/relativeFilePath with default values (5MB, 10 files, input param printInConsole for print in console)
	 * 
	 * @param logClass logger name
	 * @param relativeFilePath log file path relative to the server home
	 * @param printInConsole whether messages are also printed to the console
	 */
	public PCLogger(@Nonnull final String logClass, @Nonnull final String relativeFilePath, boolean printInConsole)
	{
		
		// Must run before init, which reads logFile.
		this.logFile = Paths.get(PCLogger.SERVER_HOME, relativeFilePath).toString();
		this.printInConsole = printInConsole;
		// Handlers are built before getLogger so they exist when it attaches them; in the other
		// order the first logger would get no handlers.
		init();
		logger = getLogger(logClass);
	}
	
	/**
	 * Returns(creates if not present) an attached logger to be used for logging
	 * 
	 * @param logClass
	 * @return the logger
	 */
	public Logger getLogger(String logClass) {

		// Logger.getLogger returns one shared instance per name in the JVM, so this rewires any
		// existing logger of that name and drops handlers other code added to it.
		Logger l = Logger.getLogger(logClass);
		if (attachedLoggers.add(logClass)) {
			// First time seeing this logger -- wire our handlers and detach parent handlers
			// so that messages are not duplicated by Logger.getGlobal() or root.
			for (Handler h : l.getHandlers()) { l.removeHandler(h); }
			l.setUseParentHandlers(false);
			if (fileHandler != null) { l.addHandler(fileHandler); }
			if (consoleHandler != null) { l.addHandler(consoleHandler); }
			l.setLevel(Level.ALL);
		}
		// Every call makes the returned logger the one used by info, warning, severe and
		// createRecord.
		logger = l;
		return l;
	}

	private void init() {

		try {
			// Size and count are read only here; setLogSize, setLogSizeInMb and setLogCount after
			// construction do not affect this handler.
			fileHandler = new RollingFileHandler(logFile, logSize, logCount);
			fileHandler.setFormatter(new FileLogFormatter(sensitiveSubstrings));
			fileHandler.setLevel(Level.ALL);

			if (printInConsole) {
				consoleHandler = new ConsoleHandler();
				consoleHandler.setFormatter(new ConsoleMessageFormatter());
				consoleHandler.setLevel(Level.ALL);
			}
		} catch (Exception ex) {
			Logger fallback = Logger.getLogger(PCLogger.class.getName());
			fallback.log(Level.SEVERE, "Error setting up PCLogger", ex);
		}
	}

	/**
	 * Registers a substring whose occurrences in any <em>routed file-handler</em>
	 * output must be replaced with {@value #MASK}. Console output is never redacted.
	 * Applies to messages routed via {@link #info}, {@link #warning}, {@link #severe},
	 * and any {@link Logger} returned by {@link #getLogger(String)}.
	 * <p>
	 * Idempotent. Thread-safe. Empty/null values are ignored.
	 *
	 * @param value the literal substring to redact
	 */
	public void markSensitive(String value) {

		// Empty values are refused because String.replace with "" would insert the mask between
		// every character.
		if (value != null && !value.isEmpty()) {
			sensitiveSubstrings.add(value);
		}
	}

	/**
	 * Removes a substring previously registered with {@link #markSensitive(String)}
	 * from the redaction set.
	 *
	 * @param value the literal substring to stop redacting
	 */
	public void unmarkSensitive(String value) {

		if (value != null) {
			sensitiveSubstrings.remove(value);
		}
	}

	/**
	 * Logs an INFO message for plugin developers.
	 * Written to the log file (and the console when enabled).
	 *
	 * @param message Info message to be logged
	 */
	public void info(String message) {
		ensureLogger().log(createRecord(Level.INFO, message));
	}
	
	/**
	 * Logs a WARNING message for plugin developers.
	 * Written to the log file (and the console when enabled).
	 * 
	 * @param message Warning message to be logged
	 */
	public void warning(String message) {
		ensureLogger().log(createRecord(Level.WARNING, message));
	}
	
	/**
	 * Logs a SEVERE message for plugin developers.
	 * Written to the log file (and the console when enabled).
	 * 
	 * @param message Severe message to be logged
	 * @param t of type throwable
	 */
	public void severe(String message, Throwable t) {
		LogRecord r = createRecord(Level.SEVERE, message);
		r.setThrown(t);
		ensureLogger().log(r);
	}

	/**
	 * Writes a message <strong>only</strong> to the console (not to any file).
	 * <p>
	 * Intended for product-controlled user-facing output. Use
	 * {@link ConsoleOut#println}/{@link ConsoleOut#printf}/{@link ConsoleOut#print}
	 * directly (not via {@link PCLogger}) when the text itself should not be emitted by this
	 * logger class.
	 * <p>
	 * This output is never redacted: callers that want a masked console value should
	 * use {@link #sensitiveConsoleVisible(String, String)} or build the masked string
	 * themselves before invoking this method.
	 *
	 * @param message user-facing message shown in the console
	 */
	public void console(String message) {

		if (consoleHandler == null) {
			return;
		}
		// Publishes to the handler directly, bypassing the logger, its level and the file handler.
		LogRecord r = createRecord(Level.INFO, message);
		consoleHandler.publish(r);
		consoleHandler.flush();
	}

	/**
	 * Writes a message <strong>only</strong> to the log file (not to the console).
	 * <p>
	 * Intended for debug detail or trace messages that are useful for offline
	 * diagnostics but should never clutter the operator's terminal. Messages pass
	 * through the file handler's sensitive-substring redaction pipeline.
	 *
	 * @param message debug message routed only to the log file
	 */
	public void fileOnly(String message) {

		if (fileHandler == null) {
			return;
		}
		LogRecord r = createRecord(Level.INFO, message);
		fileHandler.publish(r);
		fileHandler.flush();
	}

	
	/**
	 * Higher-level API for the common console+file paired-line pattern.
	 * <pre>
	 *   pcLogger.sensitiveConsoleVisible("Generated token: ", token);
	 * </pre>
	 * Console receives label + revealedValue; the log file receives label followed
	 * by the {@link #MASK} placeholder in place of revealedValue, preserving label
	 * as diagnostic context.
	 *
	 * @param label static text printed to both console and log file (never redacted)
	 * @param revealedValue dynamic value revealed in the console, masked in the log file
	 */
	public void sensitiveConsoleVisible(String label, String revealedValue) {

		String safeLabel = label == null ? "" : label;
		String safeValue = revealedValue == null ? "" : revealedValue;

		if (consoleHandler != null) {
			LogRecord cr = createRecord(Level.INFO, safeLabel + safeValue);
			consoleHandler.publish(cr);
			consoleHandler.flush();
		}
		if (fileHandler != null) {
			// Only the file line is masked here; revealedValue is not added to
			// sensitiveSubstrings, so it can still appear in other file lines.
			LogRecord fr = createRecord(Level.INFO, safeLabel + MASK);
			fileHandler.publish(fr);
			fileHandler.flush();
		}
	}

	private Logger ensureLogger() {
		// Only reached when setLogger(null) was called; that fallback logger has none of this
		// instance's handlers.
		return (logger != null) ? logger : Logger.getLogger(PCLogger.class.getName());
	}

	private LogRecord createRecord(Level level, String message) {

		LogRecord record = new LogRecord(level, message);
		// Element 0 is Thread.getStackTrace and the next ones are PCLogger methods; the first
		// other frame is taken as the caller.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for (StackTraceElement frame : stack) {
			String cn = frame.getClassName();
			if (cn.equals(Thread.class.getName()) || cn.equals(PCLogger.class.getName())) {
				continue;
			}
			record.setSourceClassName(cn);
			record.setSourceMethodName(frame.getMethodName());
			break;
		}
		// FileLogFormatter falls back to this name when no source class is set.
		if (logger != null) { record.setLoggerName(logger.getName()); }
		return record;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Logger getLogger() {
		return this.logger;
	}
	
	/**
	 * Sets the maximum size (in megabytes) of each log file.
	 * 
	 * @param logSizeInMb Size of the log file in megabytes
	 */
	public void setLogSizeInMb(Integer logSizeInMb) {
		this.logSizeInMb = logSizeInMb;
	}

	public void setLogSize(Integer logSize) {
		this.logSize = logSize;
	}

	/**
	 * Sets the maximum number of rotating log files to keep.
	 * 
	 * @param logCount Total number of log files to be maintained
	 */
	public void setLogCount(Integer logCount) {
		this.logCount = logCount;
	}

	/**
	 * Console formatter: plain text, just the message.
	 * Intentionally no prefix so console output looks native.
	 * Uses {@link java.util.logging.Formatter#formatMessage} so MessageFormat arguments
	 * are substituted.
	 */
	static final class ConsoleMessageFormatter extends Formatter {

		/**
		 * No redaction here; a throwable's stack trace follows the message line.
		 */
		@Override
		public String format(LogRecord record) {
			String msg = formatMessage(record);
			if (record.getThrown() != null) {
				StringWriter sw = new StringWriter();
				record.getThrown().printStackTrace(new PrintWriter(sw));
				return msg + System.lineSeparator() + sw;
			}
			return msg + System.lineSeparator();
		}
	}

	/**
	 * File formatter:
	 * {@code [yyyy-MM-dd HH:mm:ss] [WARNING] [ClassName.methodName] message text}
	 * Uses {@link java.util.logging.Formatter#formatMessage} so MessageFormat arguments
	 * are substituted.
	 * Redaction is computed from the same {@code sensitiveSubstrings} set owned by
	 * {@link PCLogger}.
	 */
	static final class FileLogFormatter extends Formatter {

		private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

		private final Set<String> sensitiveSubstrings;

		FileLogFormatter(Set<String> sensitiveSubstrings) {
			this.sensitiveSubstrings = sensitiveSubstrings;
		}

		@Override
		public synchronized String format(LogRecord record) {
			// A new SimpleDateFormat per call because that class is not thread-safe; the time uses
			// the JVM default time zone.
			String ts = new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date(record.getMillis()));
			String level = record.getLevel().getName();
			String src = record.getSourceClassName();
			String simpleClass;
			if (src != null && !src.isEmpty()) {
				int dot = src.lastIndexOf('.');
				simpleClass = dot >= 0 ? src.substring(dot + 1) : src;
			} else {
				// "a.b.C" gives "C"; a name without a dot gives lastIndexOf -1 + 1 = 0, so the
				// whole name.
				simpleClass = record.getLoggerName() != null
						? record.getLoggerName().substring(record.getLoggerName().lastIndexOf('.') + 1)
						: "?";
			}
			String method = record.getSourceMethodName() != null ? record.getSourceMethodName() : "?";
			String message = formatMessage(record);
			// Values are replaced in the set's unspecified iteration order; if one registered
			// value contains another, e.g. "abc" and "b", the masked text depends on which runs
			// first.
			if (!sensitiveSubstrings.isEmpty() && message != null) {
				for (String sv : sensitiveSubstrings) {
					if (sv != null && !sv.isEmpty()) {
						message = message.replace(sv, MASK);
					}
				}
			}
			StringBuilder sb = new StringBuilder(160);
			sb.append('[').append(ts).append("] ");
			sb.append('[').append(level).append("] ");
			sb.append('[').append(simpleClass).append('.').append(method).append("] ");
			sb.append(message == null ? "" : message);
			sb.append(System.lineSeparator());
			if (record.getThrown() != null) {
				StringWriter sw = new StringWriter();
				record.getThrown().printStackTrace(new PrintWriter(sw));
				String stack = sw.toString();
				// Stack traces are masked too, since exception messages can carry the same values.
				if (!sensitiveSubstrings.isEmpty()) {
					for (String sv : sensitiveSubstrings) {
						if (sv != null && !sv.isEmpty()) {
							stack = stack.replace(sv, MASK);
						}
					}
				}
				sb.append(stack);
			}
			return sb.toString();
		}
	}

}
