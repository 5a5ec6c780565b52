package com.zoho.onprem.fw.customlogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * {@link Handler} that keeps at most {@code maxFiles} log files, each up to
 * {@code maxBytes}. Files are named:
 * <p>
 *   {@code <baseName>.<yyyy-MM-dd>.<seq><ext>}
 * <p>
 * where {@code baseName} and {@code ext} are taken from {@code basePath}, and
 * {@code seq} is a per-date sequence starting at 1. The newest file is always
 * named exactly {@code basePath} so tooling that expects a non-dated log still works.
 * <p>
 * Rotation triggers when either:
 * <ul>
 *   <li>the wall-clock date has changed since the active file's last record, or</li>
 *   <li>writing the next record would push the active file past {@code maxBytes}.</li>
 * </ul>
 * On rotation the active file is renamed to {@code <base>.<date>.<seq><ext>} and a
 * fresh empty {@code basePath} is created. After rotation, files beyond {@code maxFiles}
 * (oldest first by mtime) are deleted.
 * <p>
 * Thread safety: all access is guarded by {@code synchronized}. Suitable for a
 * single JVM using {@link java.util.logging}. Cross-process rotation is not supported.
 */
public class RollingFileHandler extends Handler {

	static final private String DATE_PATTERN = "yyyy-MM-dd";

	private final String basePath;
	private final long maxBytes;
	private final int maxFiles;
	/**
	 * SimpleDateFormat is not thread-safe; it is used only in the constructor and in synchronized
	 * publish.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);

	private OutputStream out;
	private long currentBytes;
	private String currentDate;

	public RollingFileHandler(String basePath, long maxBytes, int maxFiles) throws IOException {
		if (basePath == null || basePath.isEmpty()) {
			throw new IllegalArgumentException("basePath is required");
		}
		if (maxBytes <= 0) {
			throw new IllegalArgumentException("maxBytes must be > 0");
		}
		if (maxFiles <= 0) {
			throw new IllegalArgumentException("maxFiles must be > 0");
		}
		this.basePath = basePath;
		this.maxBytes = maxBytes;
		this.maxFiles = maxFiles;
		this.currentDate = dateFormat.format(new Date());

		File f = new File(basePath);
		File parent = f.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}

		// If a stale active file exists carry its size forward; otherwise start clean.
		if (f.exists() && f.length() > 0) {
			String existingDate = dateFormat.format(new Date(f.lastModified()));
			if (!existingDate.equals(currentDate)) {
				// Active file from a previous day -- roll it over before opening the next day's file.
				rotate(existingDate);
			}
		}

		openCurrent();
	}

	private void openCurrent() throws IOException {
		File f = new File(basePath);
		// Opens in append mode and starts the count at the existing size, so a restart keeps
		// counting towards maxBytes.
		long existing = f.exists() ? f.length() : 0L;
		this.currentBytes = existing;
		this.out = new BufferedOutputStream(new FileOutputStream(f, true));
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		try {
			String formatted = getFormatter() != null
					? getFormatter().format(record)
					: (record.getMessage() == null ? "" : record.getMessage()) + System.lineSeparator();
			byte[] bytes = formatted.getBytes(StandardCharsets.UTF_8);

			String today = dateFormat.format(new Date());
			boolean dateChanged = !today.equals(currentDate);
			// The limit is measured in UTF-8 bytes, not characters.
			boolean sizeOver = currentBytes + bytes.length > maxBytes;

			// The currentBytes > 0 guard writes a record larger than maxBytes into an empty file
			// instead of rotating on every write, so a file can exceed maxBytes by one record.
			if (currentBytes > 0 && (dateChanged || sizeOver)) {
				// Roll the active file before writing this record so it always lands in the new file.
				String archiveDate = dateChanged ? currentDate : today;
				rotate(archiveDate);
				currentDate = today;
				openCurrent();
			} else if (dateChanged) {
				// Empty active file but the day rolled over -- align the active date tag.
				currentDate = today;
			}

			out.write(bytes);
			out.flush();
			currentBytes += bytes.length;
		} catch (Exception ex) {
			reportError("Failed writing log record", ex, ErrorManager.WRITE_FAILURE);
		}
	}

	private void rotate(String archiveDate) throws IOException {
		if (out != null) {
			try {
				out.flush();
				out.close();
			} catch (IOException ignore) {
				// best effort; rename below will surface real failures
			}
			out = null;
		}

		File current = new File(basePath);
		if (!current.exists() || current.length() == 0) {
			// Nothing to archive.
			return;
		}

		String[] split = splitExtension(basePath);
		String prefixPath = split[0];
		String ext = split[1];

		int next = nextSequence(prefixPath, ext, archiveDate);
		File archived = new File(prefixPath + "." + archiveDate + "." + next + ext);
		// renameTo returns false instead of throwing, so the copy-and-truncate path keeps the
		// archive and leaves an empty active file.
		if (!current.renameTo(archived)) {
			// Fall back to copy + truncate if rename cannot complete (e.g. across file systems).
			Files.copy(current.toPath(), archived.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			try (java.io.FileOutputStream truncate = new java.io.FileOutputStream(current)) {
				truncate.getChannel().truncate(0);
			}
		}

		cleanupOldArchives(prefixPath, ext);
		// Keeps the size in step with the now empty active file.
		currentBytes = 0;
	}

	private static String[] splitExtension(String path) {
		int dot = path.lastIndexOf('.');
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		// The dot must follow the last separator: "logs/app.log" gives "logs/app" and ".log",
		// while "/var/log.d/app" keeps the whole path with no extension.
		if (dot > sep) {
			return new String[]{path.substring(0, dot), path.substring(dot)};
		}
		return new String[]{path, ""};
	}

	private int nextSequence(String prefixPath, String ext, String date) {
		File baseFile = new File(prefixPath + ext);
		File parent = baseFile.getParentFile();
		if (parent == null || !parent.exists()) {
			return 1;
		}
		// For app.log this matches app.<date>.1.log, app.<date>.3.log and so on; the highest
		// number plus one is returned, and names without a numeric middle do not count.
		final String prefixName = new File(prefixPath).getName() + "." + date + ".";
		File[] siblings = parent.listFiles((dir, name) ->
				name.startsWith(prefixName) && name.endsWith(ext));
		if (siblings == null) {
			return 1;
		}
		int max = 0;
		for (File f : siblings) {
			String n = f.getName();
			String mid = n.substring(prefixName.length(), n.length() - ext.length());
			try {
				max = Math.max(max, Integer.parseInt(mid));
			} catch (NumberFormatException ignore) {
				// file does not match the seq format -- ignore for sequencing
			}
		}
		return max + 1;
	}

	private void cleanupOldArchives(String prefixPath, String ext) {
		File baseFile = new File(prefixPath + ext);
		File parent = baseFile.getParentFile();
		if (parent == null || !parent.exists()) {
			return;
		}
		final String activeName = baseFile.getName();
		// Matches archives of every date but excludes the active file, so maxFiles archives are
		// kept in addition to it.
		final String prefixName = new File(prefixPath).getName() + ".";
		File[] siblings = parent.listFiles((dir, name) ->
				name.startsWith(prefixName) && name.endsWith(ext) && !name.equals(activeName)
						&& name.length() > prefixName.length() + ext.length()
						&& name.substring(prefixName.length(), name.length() - ext.length())
								.matches("\\p{Nd}{4}-\\p{Nd}{2}-\\p{Nd}{2}\\.\\d+"));
		if (siblings == null || siblings.length <= maxFiles) {
			return;
		}
		// Oldest modification time is deleted first; a failed delete is ignored and the file
		// stays.
		Arrays.sort(siblings, Comparator.comparingLong(File::lastModified));
		int toDelete = siblings.length - maxFiles;
		for (int i = 0; i < toDelete; i++) {
			siblings[i].delete();
		}
	}

	@Override
	public synchronized void flush() {
		try {
			if (out != null) {
				out.flush();
			}
		} catch (IOException ex) {
			reportError("Failed flushing log stream", ex, ErrorManager.FLUSH_FAILURE);
		}
	}

	@Override
	public synchronized void close() throws SecurityException {
		try {
			if (out != null) {
				out.flush();
				out.close();
				out = null;
			}
		} catch (IOException ex) {
			reportError("Failed closing log stream", ex, ErrorManager.CLOSE_FAILURE);
		}
	}
}
