/*
 * Runs PostgreSQL's pg_basebackup as a child process to copy a primary server's data directory
 * into a local folder, and reports the outcome as a Result. A Config, built through its builder,
 * supplies the binary home, target folder, connection fields and options. run() first calls
 * preflight(), then builds the command and starts the process with the password and library path
 * in its environment. A reader thread streams the merged output to the log sink and tracks
 * progress bytes. Success triggers owner-only permissions on the copied files, and every path
 * through run() records the elapsed time.
 */
package com.zoho.onprem.fw.agent.deployment.server.processor.failover.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class PgBaseBackupMigrator {

    /**
     * Holder for the run settings, read directly as public fields by run() and preflight(); the
     * getters return the same fields.
     */
    public static class Config {
        // source side
        public String pgsqlHome;
        public String targetDataDir;
        public String sourceHost;
        public int sourcePort;
        public String replicationUser;
        public String replicationPassword;
        /**
         * This initial value, like the one on timeoutMinutes, is replaced in the constructor by
         * whatever the builder holds, so a builder that never sets it yields null, or 0 for the
         * timeout.
         */
        public String applicationName = "migration_basebackup";

        // options
        public boolean writeRecoveryConf = false;
        public String replicationSlot;  // leave null if none
        /**
         * run() passes this to Process.waitFor in minutes; at 0 the wait returns at once, and a
         * process still running then counts as timed out.
         */
        public long timeoutMinutes = 240;

        Config(String pgsqlHome, String targetDataDir, String sourceHost, int sourcePort, String replicationUser, String replicationPassword, String applicationName, boolean writeRecoveryConf, String replicationSlot, long timeoutMinutes) {
            this.pgsqlHome = pgsqlHome;
            this.targetDataDir = targetDataDir;
            this.sourceHost = sourceHost;
            this.sourcePort = sourcePort;
            this.replicationUser = replicationUser;
            this.replicationPassword = replicationPassword;
            this.applicationName = applicationName;
            this.writeRecoveryConf = writeRecoveryConf;
            this.replicationSlot = replicationSlot;
            this.timeoutMinutes = timeoutMinutes;
        }

        public static ConfigBuilder builder() {
            return new ConfigBuilder();
        }

        public String getPgsqlHome() {
            return this.pgsqlHome;
        }

        public String getTargetDataDir() {
            return this.targetDataDir;
        }

        public String getSourceHost() {
            return this.sourceHost;
        }

        public int getSourcePort() {
            return this.sourcePort;
        }

        public String getReplicationUser() {
            return this.replicationUser;
        }

        public String getReplicationPassword() {
            return this.replicationPassword;
        }

        public String getApplicationName() {
            return this.applicationName;
        }

        public boolean isWriteRecoveryConf() {
            return this.writeRecoveryConf;
        }

        public String getReplicationSlot() {
            return this.replicationSlot;
        }

        public long getTimeoutMinutes() {
            return this.timeoutMinutes;
        }

        /**
         * Builder fields start at Java defaults (null, 0, false); build() copies them all into a
         * new Config unchecked, leaving validation to preflight().
         */
        public static class ConfigBuilder {
            private String pgsqlHome;
            private String targetDataDir;
            private String sourceHost;
            private int sourcePort;
            private String replicationUser;
            private String replicationPassword;
            private String applicationName;
            private boolean writeRecoveryConf;
            private String replicationSlot;
            private long timeoutMinutes;

            ConfigBuilder() {
            }

            public ConfigBuilder pgsqlHome(String pgsqlHome) {
                this.pgsqlHome = pgsqlHome;
                return this;
            }

            public ConfigBuilder targetDataDir(String targetDataDir) {
                this.targetDataDir = targetDataDir;
                return this;
            }

            public ConfigBuilder sourceHost(String sourceHost) {
                this.sourceHost = sourceHost;
                return this;
            }

            public ConfigBuilder sourcePort(int sourcePort) {
                this.sourcePort = sourcePort;
                return this;
            }

            public ConfigBuilder replicationUser(String replicationUser) {
                this.replicationUser = replicationUser;
                return this;
            }

            public ConfigBuilder replicationPassword(String replicationPassword) {
                this.replicationPassword = replicationPassword;
                return this;
            }

            public ConfigBuilder applicationName(String applicationName) {
                this.applicationName = applicationName;
                return this;
            }

            public ConfigBuilder writeRecoveryConf(boolean writeRecoveryConf) {
                this.writeRecoveryConf = writeRecoveryConf;
                return this;
            }

            public ConfigBuilder replicationSlot(String replicationSlot) {
                this.replicationSlot = replicationSlot;
                return this;
            }

            public ConfigBuilder timeoutMinutes(long timeoutMinutes) {
                this.timeoutMinutes = timeoutMinutes;
                return this;
            }

            public Config build() {
                return new Config(this.pgsqlHome, this.targetDataDir, this.sourceHost, this.sourcePort, this.replicationUser, this.replicationPassword, this.applicationName, this.writeRecoveryConf, this.replicationSlot, this.timeoutMinutes);
            }

            public String toString() {
                return "PgBaseBackupMigrator.Config.ConfigBuilder(pgsqlHome=" + this.pgsqlHome + ", targetDataDir=" + this.targetDataDir + ", sourceHost=" + this.sourceHost + ", sourcePort=" + this.sourcePort + ", replicationUser=" + this.replicationUser + ", replicationPassword=" + this.replicationPassword + ", applicationName=" + this.applicationName + ", writeRecoveryConf=" + this.writeRecoveryConf + ", replicationSlot=" + this.replicationSlot + ", timeoutMinutes=" + this.timeoutMinutes + ")";
            }
        }
    }

    /**
     * PRECHECK_FAILED means no process was started; TIMED_OUT means the process was killed after
     * the timeout; FAILED covers a nonzero exit code and any exception.
     */
    public enum Status {OK, FAILED, TIMED_OUT, PRECHECK_FAILED}

    /**
     * Mutable outcome record that run() fills in place; exitCode and bytesTransferred stay 0
     * unless the process exits within the timeout.
     */
    public static class Result {
        public Status status;
        public int exitCode;
        public String message;
        public long bytesTransferred;
        public long durationMillis;

        Result(Status status, int exitCode, String message, long bytesTransferred, long durationMillis) {
            this.status = status;
            this.exitCode = exitCode;
            this.message = message;
            this.bytesTransferred = bytesTransferred;
            this.durationMillis = durationMillis;
        }

        public static ResultBuilder builder() {
            return new ResultBuilder();
        }

        public static class ResultBuilder {
            private Status status;
            private int exitCode;
            private String message;
            private long bytesTransferred;
            private long durationMillis;

            ResultBuilder() {
            }

            public ResultBuilder status(Status status) {
                this.status = status;
                return this;
            }

            public ResultBuilder exitCode(int exitCode) {
                this.exitCode = exitCode;
                return this;
            }

            public ResultBuilder message(String message) {
                this.message = message;
                return this;
            }

            public ResultBuilder bytesTransferred(long bytesTransferred) {
                this.bytesTransferred = bytesTransferred;
                return this;
            }

            public ResultBuilder durationMillis(long durationMillis) {
                this.durationMillis = durationMillis;
                return this;
            }

            public Result build() {
                return new Result(this.status, this.exitCode, this.message, this.bytesTransferred, this.durationMillis);
            }

            public String toString() {
                return "PgBaseBackupMigrator.Result.ResultBuilder(status=" + this.status + ", exitCode=" + this.exitCode + ", message=" + this.message + ", bytesTransferred=" + this.bytesTransferred + ", durationMillis=" + this.durationMillis + ")";
            }
        }
    }

    private Config cfg;
    /**
     * Receives the command line and each output line of pg_basebackup; it is called from both the
     * caller's thread and the reader thread, so it must tolerate calls from two threads.
     */
    private Consumer<String> logSink;

    /**
     * Never throws: every failure becomes a Result status, and the same Result object is returned
     * on every path.
     */
    public Result run() {
        long start = System.currentTimeMillis();
        // Built empty up front so the early returns and the catch block all mutate one object,
        // which the finally block then stamps with the duration.
        Result r = Result.builder().build();
        Process started = null;
        try {
            // ---- preflight ----
            String precheck = preflight();
            if (precheck != null) {
                r.status = Status.PRECHECK_FAILED;
                r.message = precheck;
                return r;
            }

            String exe = Paths.get(cfg.pgsqlHome, "bin", "pg_basebackup").toString();
            List<String> cmd = new ArrayList<>();
            cmd.add(exe);
            cmd.add("-h");
            cmd.add(cfg.sourceHost);
            cmd.add("-p");
            cmd.add(String.valueOf(cfg.sourcePort));
            cmd.add("-U");
            cmd.add(cfg.replicationUser);
            cmd.add("-D");
            cmd.add(cfg.targetDataDir);
            cmd.add("-Fp");   // plain format
            cmd.add("-Xs");   // stream WAL in target
            cmd.add("-c");
            cmd.add("fast");  // immediate checkpoint (use 'spread' for gentler load)
            cmd.add("-P");    // progress
            cmd.add("-v");    // verbose
            // With -w the tool fails instead of prompting for a password, so a missing or wrong
            // PGPASSWORD ends in a nonzero exit rather than a hang.
            cmd.add("-w");    // never prompt
            if (cfg.writeRecoveryConf) cmd.add("-R");  // Create standby.signal + primary_conninfo
            // A null, empty or whitespace-only slot name leaves -S out entirely.
            if (cfg.replicationSlot != null && !cfg.replicationSlot.isBlank()) {
                cmd.add("-S");
                cmd.add(cfg.replicationSlot);
            }

            logSink.accept("Executing: " + String.join(" ", maskPassword(cmd)));

            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Merging stderr into stdout lets the one reader thread see all output, including the
            // progress lines, and keeps an unread pipe from filling and stalling the child.
            pb.redirectErrorStream(true);
            Map<String, String> env = pb.environment();
            // The password travels only in the child's environment, not in the command line that
            // is logged above.
            env.put("PGPASSWORD", cfg.replicationPassword);

            // library path for the bundled binaries
            String lib = Paths.get(cfg.pgsqlHome, "lib").toString();
            // Prepends the bundled lib folder: an existing /usr/lib becomes
            // <pgsqlHome>/lib:/usr/lib, and an unset variable becomes just the lib folder, so the
            // bundled libraries are found first.
            env.merge("LD_LIBRARY_PATH", lib, (oldValue, newValue) -> newValue + ":" + oldValue);

            Process p = pb.start();
            started = p;

            // Written by the reader thread and read by run() after the join, so an atomic carries
            // the last progress value across threads.
            AtomicLong bytesSeen = new AtomicLong();
            Thread reader = new Thread(() -> {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        logSink.accept(line);
                        // Parse the progress line
                        long b = parseBytes(line);
                        // Lines that yield 0 are skipped, so the value keeps the latest nonzero
                        // progress figure.
                        if (b > 0) bytesSeen.set(b);
                    }
                } catch (IOException ignored) {
                }
            }, "pg_basebackup-reader");
            // A daemon thread cannot keep the JVM alive if run() returns while output is still
            // being read, as on a timeout.
            reader.setDaemon(true);
            reader.start();

            boolean finished = p.waitFor(cfg.timeoutMinutes, TimeUnit.MINUTES);
            if (!finished) {
                p.destroyForcibly();
                r.status = Status.TIMED_OUT;
                r.message = "pg_basebackup exceeded " + cfg.timeoutMinutes + " min";
                return r;
            }
            // Waits up to five seconds for the reader to drain the remaining output so bytesSeen
            // holds the final progress line; if the reader is still running, the current value is
            // used.
            reader.join(5000);

            r.exitCode = p.exitValue();
            r.bytesTransferred = bytesSeen.get();
            r.status = (r.exitCode == 0) ? Status.OK : Status.FAILED;
            r.message = (r.exitCode == 0) ? "Base backup complete" : ("pg_basebackup exited with code " + r.exitCode);

            if (r.status == Status.OK) {
                // Per-file permission errors are swallowed, but if the folder cannot be walked the
                // IOException reaches the catch below and turns the result into FAILED even though
                // the copy finished.
                fixDataDirPermissions(Paths.get(cfg.targetDataDir));
            }
            return r;
        } catch (Exception e) {
            // On interrupt, the child is killed and the thread's interrupt flag is restored so
            // callers can still see it.
            if (e instanceof InterruptedException) {
                if (started != null) started.destroyForcibly();
                Thread.currentThread().interrupt();
            }
            r.status = Status.FAILED;
            r.message = "Exception: " + e.getMessage();
            return r;
        } finally {
            // This runs after the return value is chosen but still changes it, since r refers to
            // the same object; e.g. a 90-second run returns durationMillis 90000.
            r.durationMillis = System.currentTimeMillis() - start;
        }
    }

    /**
     * Returns null when the run may go ahead, otherwise a message for the first problem found;
     * checks run in the order binary, target folder, connection fields.
     */
    private String preflight() {
        Path exe = Paths.get(cfg.pgsqlHome, "bin", "pg_basebackup");
        if (!Files.isExecutable(exe)) {
            return "pg_basebackup binary missing or not executable at " + exe + " (did the gRPC transfer preserve +x?)";
        }
        Path dd = Paths.get(cfg.targetDataDir);
        // An existing folder must be empty, since pg_basebackup will not write into a non-empty
        // one; a missing folder is created here, even if a later check then fails.
        if (Files.exists(dd)) {
            // Allow existing empty dir; disallow if non-empty
            try (Stream<Path> s = Files.list(dd)) {
                if (s.findAny().isPresent())
                    return "Target data dir is not empty: " + dd;
            } catch (IOException e) {
                return "Cannot read target data dir: " + e.getMessage();
            }
        } else {
            try {
                Files.createDirectories(dd);
            } catch (IOException e) {
                return "Cannot create target data dir: " + e.getMessage();
            }
        }

        // A null in any of these fails the check; empty strings pass.
        if (cfg.sourceHost == null || cfg.replicationUser == null || cfg.replicationPassword == null) {
            return "Primary connection fields are incomplete";
        }
        return null;
    }

    /**
     * Sets every directory to 700 and every file to 600, owner only, starting with the root folder
     * itself; on a file system without POSIX attributes it does nothing.
     */
    private void fixDataDirPermissions(Path dd) throws IOException {
        if (!dd.getFileSystem().supportedFileAttributeViews().contains("posix")) return;
        Set<PosixFilePermission> perms = EnumSet.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE
        );
        try (Stream<Path> walk = Files.walk(dd)) {
        walk.forEach(path -> {
            // A path that cannot be changed is skipped so one failure does not stop the walk.
            try {
                if (Files.isDirectory(path)) {
                    Files.setPosixFilePermissions(path, perms);   // 700
                } else {
                    Files.setPosixFilePermissions(path, EnumSet.of(
                            PosixFilePermission.OWNER_READ,
                            PosixFilePermission.OWNER_WRITE
                    )); // 600
                }
            } catch (IOException ignored) {
            }
        });
        }
    }

    /**
     * Reads the number right before the first slash and treats it as kB: for "12345/67890 kB
     * (18%)" it scans back from the slash at index 5, gets 12345 and returns 12641280. No slash, a
     * slash at index 0, or no digits before it (parseLong on an empty string throws) all give 0.
     */
    private long parseBytes(String line) {
        int slash = line.indexOf('/');
        if (slash <= 0) return 0;
        try {
            int i = slash - 1;
            while (i >= 0 && Character.isDigit(line.charAt(i))) i--;
            long kb = Long.parseLong(line.substring(i + 1, slash));
            return kb * 1024L;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private List<String> maskPassword(List<String> cmd) {
        // PGPASSWORD is passed via env; nothing else to mask here
        return cmd;
    }

    /**
     * Package-private; callers outside the package go through builder().
     */
    PgBaseBackupMigrator(Config cfg, Consumer<String> logSink) {
        this.cfg = cfg;
        this.logSink = logSink;
    }

    public static PgBaseBackupMigratorBuilder builder() {
        return new PgBaseBackupMigratorBuilder();
    }

    public Config getCfg() {
        return this.cfg;
    }

    public Consumer<String> getLogSink() {
        return this.logSink;
    }

    /**
     * build() passes cfg and logSink through unchecked; a null cfg, or a null logSink once
     * preflight passes, makes run() return FAILED.
     */
    public static class PgBaseBackupMigratorBuilder {
        private Config cfg;
        private Consumer<String> logSink;

        PgBaseBackupMigratorBuilder() {
        }

        public PgBaseBackupMigratorBuilder cfg(Config cfg) {
            this.cfg = cfg;
            return this;
        }

        public PgBaseBackupMigratorBuilder logSink(Consumer<String> logSink) {
            this.logSink = logSink;
            return this;
        }

        public PgBaseBackupMigrator build() {
            return new PgBaseBackupMigrator(this.cfg, this.logSink);
        }

        public String toString() {
            return "PgBaseBackupMigrator.PgBaseBackupMigratorBuilder(cfg=" + this.cfg + ", logSink=" + this.logSink + ")";
        }
    }
}
