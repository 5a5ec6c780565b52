/*
 * Holds the leader-election tuning settings and resolves each one at run time. Each setting is a
 * pair of an internal lookup key and a dotted property name, and most keys also have a string
 * default. getValue maps a key to its property name through PROP_KEY_MAP and prefers a value
 * present in the PCDBSysConfig store; otherwise it falls back to SYSTEM_DEFAULTS or an empty
 * string. storePropertiesFromFile feeds that same store from a properties file, copying only the
 * property names listed in PROP_KEY_MAP, which are the names getValue checks. isHigherRank fixes
 * the priority ordering used with the two priority constants: a smaller number ranks higher.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

import com.zoho.onprem.fw.pc.common.globalconfig.PCDBSysConfig;

import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

import static java.util.Map.entry;

/**
 * Interface fields are implicitly public static final, and the static methods are called through
 * the interface name, as in LEConstants.getValue(...). Both maps are built when the interface is
 * initialized, and Map.ofEntries throws on a duplicate key, so a repeated key in either map breaks
 * that initialization.
 */
public interface LEConstants {

	/**
	 * In each pair, the bare or *_KEY constant is the lookup key passed to getValue and used in
	 * both maps, and its *_PROP twin is the name stored in the system config and read from files.
	 * Adding a setting takes a new pair plus an entry in PROP_KEY_MAP and, if it needs a fallback,
	 * one in SYSTEM_DEFAULTS.
	 */
	String LEADER_LOCK_WAIT_TIMEOUT_IN_SECONDS_KEY = "LEADER_LOCK_WAIT_TIMEOUT_IN_SECONDS_KEY";
	String LEADER_LOCK_WAIT_TIMEOUT_IN_SECONDS_PROP = "pc.leader.lock.wait.timeout.in.seconds";

	/**
	 * This key is mapped in PROP_KEY_MAP but has no entry in SYSTEM_DEFAULTS, so getValue returns
	 * an empty string for it until its property is set in the store.
	 */
	String LEADER_ELECTION_ENABLED_KEY = "LEADER_ELECTION_ENABLED_KEY";
	String LEADER_ELECTION_ENABLED_PROP = "pc.leader.election.enabled";

	String CANDIDATE_PROMOTION_WAIT_TIMEOUT_IN_SECONDS = "CANDIDATE_PROMOTION_WAIT_TIMEOUT_IN_SECONDS";
	String CANDIDATE_PROMOTION_WAIT_TIMEOUT_IN_SECONDS_PROP = "pc.candidate.promotion.wait.timeout.in.seconds";

	String LEADER_ELECTION_TIMEOUT_MINUTES = "LEADER_ELECTION_TIMEOUT_MINUTES";
	String LEADER_ELECTION_TIMEOUT_MINUTES_PROP = "pc.leader.election.timeout.minutes";

	String SERVER_RESTART_WAIT_TIMEOUT_IN_SECONDS_ON_LEADER_CHANGE = "SERVER_RESTART_WAIT_TIMEOUT_IN_SECONDS_ON_LEADER_CHANGE";
	String SERVER_RESTART_WAIT_TIMEOUT_IN_SECONDS_ON_LEADER_CHANGE_PROP = "pc.server.restart.wait.timeout.in.seconds.on.leader.change";

	String LEADER_HEART_BEAT_MONITORING_INTERVAL_IN_SECONDS = "LEADER_HEART_BEAT_MONITORING_INTERVAL_IN_SECONDS";
	String LEADER_HEART_BEAT_MONITORING_INTERVAL_IN_SECONDS_PROP = "pc.leader.heart.beat.monitoring.interval.in.seconds";

	String LEADER_HEART_BEAT_MONITORING_MAX_RETRY_COUNT = "LEADER_HEART_BEAT_MONITORING_MAX_RETRY_COUNT";
	String LEADER_HEART_BEAT_MONITORING_MAX_RETRY_COUNT_PROP = "pc.leader.heart.beat.monitoring.max.retry.count";

	String LEADER_HEART_BEAT_COUNTER_UPDATE_INTERVAL_IN_SECONDS = "LEADER_HEART_BEAT_COUNTER_UPDATE_INTERVAL_IN_SECONDS";
	String LEADER_HEART_BEAT_COUNTER_UPDATE_INTERVAL_IN_SECONDS_PROP = "pc.leader.heart.beat.counter.update.interval.in.seconds";

	String LEADER_STARTUP_WAIT_TIMEOUT_IN_SECONDS = "LEADER_STARTUP_WAIT_TIMEOUT_IN_SECONDS";
	String LEADER_STARTUP_WAIT_TIMEOUT_IN_SECONDS_PROP = "pc.leader.startup.wait.timeout.in.seconds";

	String LEADER_STARTUP_MAX_RETRY_COUNT = "LEADER_STARTUP_MAX_RETRY_COUNT";
	String LEADER_STARTUP_MAX_RETRY_COUNT_PROP = "pc.leader.startup.max.retry.count";

	String PRIORITY_NODES_WAIT_TIMEOUT_SECONDS = "PRIORITY_NODES_WAIT_TIMEOUT_SECONDS";
	String PRIORITY_NODES_WAIT_TIMEOUT_SECONDS_PROP = "pc.priority.nodes.wait.timeout.in.seconds";

	String LEADER_APPROVAL_WINDOW_SECONDS = "LEADER_APPROVAL_WINDOW_SECONDS";
	String LEADER_APPROVAL_WINDOW_SECONDS_PROP = "pc.leader.approval.window.in.seconds";

	String REMOTE_CACHE_FALLBACK_ALLOWED = "REMOTE_CACHE_FALLBACK_ALLOWED";
	String REMOTE_CACHE_FALLBACK_ALLOWED_PROP = "pc.remote.cache.allowed.for.node.id";

	/**
	 * Priorities count upward from HIGHEST_PRIORITY_VALUE, the best rank, and a larger number is a
	 * weaker rank, so compare them through isHigherRank rather than by intuition.
	 */
	int HIGHEST_PRIORITY_VALUE = 1;
	int DEFAULT_LEADER_PRIORITY = 100;

	/**
	 * Returns true only when priority is strictly smaller: isHigherRank(1, 100) is true and
	 * isHigherRank(100, 1) is false. Equal priorities give false, so neither of two tied values
	 * outranks the other.
	 */
	static boolean isHigherRank(int priority, int otherPriority) {
		return priority < otherPriority;
	}

	/**
	 * With the defaults, a lease of 45 is renewed every 10, and 10 * 3 failures = 30 stays below
	 * 45, which meets the first relation in the SYSTEM_DEFAULTS javadoc. Changing any of these
	 * three settings should keep that product under the duration.
	 */
	String LEASE_DURATION_SECONDS = "LEASE_DURATION_SECONDS";
	String LEASE_DURATION_SECONDS_PROP = "pc.leader.lease.duration.in.seconds";

	String LEASE_RENEWAL_INTERVAL_SECONDS = "LEASE_RENEWAL_INTERVAL_SECONDS";
	String LEASE_RENEWAL_INTERVAL_SECONDS_PROP = "pc.leader.lease.renewal.interval.in.seconds";

	/**
	 * The default of 5 stays below the lease duration of 45, as the SYSTEM_DEFAULTS javadoc
	 * requires.
	 */
	String PREDECESSOR_WATCH_INTERVAL_SECONDS = "PREDECESSOR_WATCH_INTERVAL_SECONDS";
	String PREDECESSOR_WATCH_INTERVAL_SECONDS_PROP = "pc.predecessor.watch.interval.in.seconds";

	/**
	 * The jitter bounds default to 100 and 500, a range 400 wide, and the maximum must stay above
	 * the minimum. The backoff cap defaults to 5000.
	 */
	String ELECTION_JITTER_MIN_MS = "ELECTION_JITTER_MIN_MS";
	String ELECTION_JITTER_MIN_MS_PROP = "pc.election.jitter.min.ms";

	String ELECTION_JITTER_MAX_MS = "ELECTION_JITTER_MAX_MS";
	String ELECTION_JITTER_MAX_MS_PROP = "pc.election.jitter.max.ms";

	String ELECTION_BACKOFF_MAX_MS = "ELECTION_BACKOFF_MAX_MS";
	String ELECTION_BACKOFF_MAX_MS_PROP = "pc.election.backoff.max.ms";

	String LEASE_RENEWAL_FAILURE_THRESHOLD = "LEASE_RENEWAL_FAILURE_THRESHOLD";
	String LEASE_RENEWAL_FAILURE_THRESHOLD_PROP = "pc.leader.lease.renewal.failure.threshold";

	String LEADER_RESTART_GRACE_BUFFER_SECONDS = "LEADER_RESTART_GRACE_BUFFER_SECONDS";
	String LEADER_RESTART_GRACE_BUFFER_SECONDS_PROP = "pc.leader.restart.grace.buffer.in.seconds";

	String STEPDOWN_WAIT_TIMEOUT_SECONDS = "STEPDOWN_WAIT_TIMEOUT_SECONDS";
	String STEPDOWN_WAIT_TIMEOUT_SECONDS_PROP = "pc.leader.stepdown.wait.timeout.in.seconds";

	String STEPDOWN_POLL_INTERVAL_MS = "STEPDOWN_POLL_INTERVAL_MS";
	String STEPDOWN_POLL_INTERVAL_MS_PROP = "pc.leader.stepdown.poll.interval.ms";

	String LEADER_DOWN_LEASE_WAIT_TIMEOUT_SECONDS = "LEADER_DOWN_LEASE_WAIT_TIMEOUT_SECONDS";
	String LEADER_DOWN_LEASE_WAIT_TIMEOUT_SECONDS_PROP = "pc.leader.down.lease.wait.timeout.in.seconds";

	/**
	 * Unlike the numeric settings, this one resolves to a name, LEADER_REQ_PROCESSOR by default,
	 * but it is still read through getValue.
	 */
	String LE_GRPC_SERVICE_NAME = "LE_GRPC_SERVICE_NAME";
	String LE_GRPC_SERVICE_NAME_PROP = "pc.leader.election.grpc.service.name";

	String PREFERRED_LEADER_CHECK_INTERVAL_SECONDS = "PREFERRED_LEADER_CHECK_INTERVAL_SECONDS";
	String PREFERRED_LEADER_CHECK_INTERVAL_SECONDS_PROP = "pc.preferred.leader.check.interval.in.seconds";

	String PREFERRED_LEADER_CHECK_INITIAL_DELAY_SECONDS = "PREFERRED_LEADER_CHECK_INITIAL_DELAY_SECONDS";
	String PREFERRED_LEADER_CHECK_INITIAL_DELAY_SECONDS_PROP = "pc.preferred.leader.check.initial.delay.in.seconds";

	String PREFERRED_LEADER_TAKEOVER_GRACE_SECONDS = "PREFERRED_LEADER_TAKEOVER_GRACE_SECONDS";
	String PREFERRED_LEADER_TAKEOVER_GRACE_SECONDS_PROP = "pc.preferred.leader.takeover.grace.in.seconds";

	String FOLLOWER_WAIT_FOR_LEADER_APPEAR_TIMEOUT_SECONDS = "FOLLOWER_WAIT_FOR_LEADER_APPEAR_TIMEOUT_SECONDS";
	String FOLLOWER_WAIT_FOR_LEADER_APPEAR_TIMEOUT_SECONDS_PROP = "pc.follower.wait.for.leader.appear.timeout.in.seconds";

	String FOLLOWER_WAIT_FOR_LEADER_APPEAR_POLL_INTERVAL_SECONDS = "FOLLOWER_WAIT_FOR_LEADER_APPEAR_POLL_INTERVAL_SECONDS";
	String FOLLOWER_WAIT_FOR_LEADER_APPEAR_POLL_INTERVAL_SECONDS_PROP = "pc.follower.wait.for.leader.appear.poll.interval.in.seconds";

	String FOLLOWER_WAIT_FOR_LEADER_READY_POLL_INTERVAL_SECONDS = "FOLLOWER_WAIT_FOR_LEADER_READY_POLL_INTERVAL_SECONDS";
	String FOLLOWER_WAIT_FOR_LEADER_READY_POLL_INTERVAL_SECONDS_PROP = "pc.follower.wait.for.leader.ready.poll.interval.in.seconds";

	String FOLLOWER_WAIT_FOR_LEADER_READY_TIMEOUT_SECONDS = "FOLLOWER_WAIT_FOR_LEADER_READY_TIMEOUT_SECONDS";
	String FOLLOWER_WAIT_FOR_LEADER_READY_TIMEOUT_SECONDS_PROP = "pc.follower.wait.for.leader.ready.timeout.in.seconds";

	String LEADER_GRPC_READINESS_POLL_INTERVAL_SECONDS = "LEADER_GRPC_READINESS_POLL_INTERVAL_SECONDS";
	String LEADER_GRPC_READINESS_POLL_INTERVAL_SECONDS_PROP = "pc.leader.grpc.readiness.poll.interval.in.seconds";

	String LEADER_GRPC_READINESS_TIMEOUT_SECONDS = "LEADER_GRPC_READINESS_TIMEOUT_SECONDS";
	String LEADER_GRPC_READINESS_TIMEOUT_SECONDS_PROP = "pc.leader.grpc.readiness.timeout.in.seconds";

	String LEADER_STARTING_WAIT_TIMEOUT_SECONDS = "LEADER_STARTING_WAIT_TIMEOUT_SECONDS";
	String LEADER_STARTING_WAIT_TIMEOUT_SECONDS_PROP = "pc.leader.starting.wait.timeout.in.seconds";

	/**
	 * Property asking the preferred leader node to restart later.
	 */
	String PREFERRED_LEADER_RESTART_LATER_PROP = "pc.leader.preferred.restart.later";

	/**
	 * Maps each listed lookup key to its property name. getValue reads this map from key to
	 * property, and storePropertiesFromFile walks only its values, so a property name missing
	 * here, such as PREFERRED_LEADER_RESTART_LATER_PROP, is never copied from a file by that
	 * method.
	 */
	Map<String, String> PROP_KEY_MAP = Map.ofEntries(
		entry(LEADER_LOCK_WAIT_TIMEOUT_IN_SECONDS_KEY, LEADER_LOCK_WAIT_TIMEOUT_IN_SECONDS_PROP),
		entry(LEADER_ELECTION_ENABLED_KEY, LEADER_ELECTION_ENABLED_PROP),
		entry(CANDIDATE_PROMOTION_WAIT_TIMEOUT_IN_SECONDS, CANDIDATE_PROMOTION_WAIT_TIMEOUT_IN_SECONDS_PROP),
		entry(LEADER_ELECTION_TIMEOUT_MINUTES, LEADER_ELECTION_TIMEOUT_MINUTES_PROP),
		entry(SERVER_RESTART_WAIT_TIMEOUT_IN_SECONDS_ON_LEADER_CHANGE,
				SERVER_RESTART_WAIT_TIMEOUT_IN_SECONDS_ON_LEADER_CHANGE_PROP),
		entry(LEADER_HEART_BEAT_MONITORING_INTERVAL_IN_SECONDS, LEADER_HEART_BEAT_MONITORING_INTERVAL_IN_SECONDS_PROP),
		entry(LEADER_HEART_BEAT_MONITORING_MAX_RETRY_COUNT, LEADER_HEART_BEAT_MONITORING_MAX_RETRY_COUNT_PROP),
		entry(LEADER_HEART_BEAT_COUNTER_UPDATE_INTERVAL_IN_SECONDS,
				LEADER_HEART_BEAT_COUNTER_UPDATE_INTERVAL_IN_SECONDS_PROP),
		entry(LEADER_STARTUP_WAIT_TIMEOUT_IN_SECONDS, LEADER_STARTUP_WAIT_TIMEOUT_IN_SECONDS_PROP),
		entry(LEADER_STARTUP_MAX_RETRY_COUNT, LEADER_STARTUP_MAX_RETRY_COUNT_PROP),
		entry(PRIORITY_NODES_WAIT_TIMEOUT_SECONDS, PRIORITY_NODES_WAIT_TIMEOUT_SECONDS_PROP),
		entry(LEADER_APPROVAL_WINDOW_SECONDS, LEADER_APPROVAL_WINDOW_SECONDS_PROP),
		entry(LEASE_DURATION_SECONDS, LEASE_DURATION_SECONDS_PROP),
		entry(LEASE_RENEWAL_INTERVAL_SECONDS, LEASE_RENEWAL_INTERVAL_SECONDS_PROP),
		entry(PREDECESSOR_WATCH_INTERVAL_SECONDS, PREDECESSOR_WATCH_INTERVAL_SECONDS_PROP),
		entry(ELECTION_JITTER_MIN_MS, ELECTION_JITTER_MIN_MS_PROP),
		entry(ELECTION_JITTER_MAX_MS, ELECTION_JITTER_MAX_MS_PROP),
		entry(ELECTION_BACKOFF_MAX_MS, ELECTION_BACKOFF_MAX_MS_PROP),
		entry(LEASE_RENEWAL_FAILURE_THRESHOLD, LEASE_RENEWAL_FAILURE_THRESHOLD_PROP),
		entry(LEADER_RESTART_GRACE_BUFFER_SECONDS, LEADER_RESTART_GRACE_BUFFER_SECONDS_PROP),
		entry(STEPDOWN_WAIT_TIMEOUT_SECONDS, STEPDOWN_WAIT_TIMEOUT_SECONDS_PROP),
		entry(STEPDOWN_POLL_INTERVAL_MS, STEPDOWN_POLL_INTERVAL_MS_PROP),
		entry(LEADER_DOWN_LEASE_WAIT_TIMEOUT_SECONDS, LEADER_DOWN_LEASE_WAIT_TIMEOUT_SECONDS_PROP),
		entry(LE_GRPC_SERVICE_NAME, LE_GRPC_SERVICE_NAME_PROP),
		entry(PREFERRED_LEADER_CHECK_INTERVAL_SECONDS, PREFERRED_LEADER_CHECK_INTERVAL_SECONDS_PROP),
		entry(PREFERRED_LEADER_CHECK_INITIAL_DELAY_SECONDS, PREFERRED_LEADER_CHECK_INITIAL_DELAY_SECONDS_PROP),
		entry(PREFERRED_LEADER_TAKEOVER_GRACE_SECONDS, PREFERRED_LEADER_TAKEOVER_GRACE_SECONDS_PROP),
		entry(FOLLOWER_WAIT_FOR_LEADER_APPEAR_TIMEOUT_SECONDS, FOLLOWER_WAIT_FOR_LEADER_APPEAR_TIMEOUT_SECONDS_PROP),
		entry(FOLLOWER_WAIT_FOR_LEADER_APPEAR_POLL_INTERVAL_SECONDS,
				FOLLOWER_WAIT_FOR_LEADER_APPEAR_POLL_INTERVAL_SECONDS_PROP),
		entry(FOLLOWER_WAIT_FOR_LEADER_READY_POLL_INTERVAL_SECONDS,
				FOLLOWER_WAIT_FOR_LEADER_READY_POLL_INTERVAL_SECONDS_PROP),
		entry(FOLLOWER_WAIT_FOR_LEADER_READY_TIMEOUT_SECONDS, FOLLOWER_WAIT_FOR_LEADER_READY_TIMEOUT_SECONDS_PROP),
		entry(LEADER_GRPC_READINESS_POLL_INTERVAL_SECONDS, LEADER_GRPC_READINESS_POLL_INTERVAL_SECONDS_PROP),
		entry(LEADER_GRPC_READINESS_TIMEOUT_SECONDS, LEADER_GRPC_READINESS_TIMEOUT_SECONDS_PROP),
		entry(LEADER_STARTING_WAIT_TIMEOUT_SECONDS, LEADER_STARTING_WAIT_TIMEOUT_SECONDS_PROP));

	/**
	 * Default leader election configuration values.
	 *
	 * <p>Expected relations between the values:</p>
	 * <ul>
	 *   <li>LEASE_RENEWAL_INTERVAL_SECONDS * LEASE_RENEWAL_FAILURE_THRESHOLD &lt; LEASE_DURATION_SECONDS</li>
	 *   <li>ELECTION_JITTER_MAX_MS &gt; ELECTION_JITTER_MIN_MS (to ensure valid jitter range)</li>
	 *   <li>LEASE_RENEWAL_INTERVAL_SECONDS &lt; LEASE_DURATION_SECONDS (must renew before expiry)</li>
	 *   <li>PREDECESSOR_WATCH_INTERVAL_SECONDS &lt; LEASE_DURATION_SECONDS</li>
	 * </ul>
	 */
	Map<String, String> SYSTEM_DEFAULTS = Map.ofEntries(
		entry(LEADER_LOCK_WAIT_TIMEOUT_IN_SECONDS_KEY, "120"),
		entry(CANDIDATE_PROMOTION_WAIT_TIMEOUT_IN_SECONDS, "300"),
		entry(LEADER_ELECTION_TIMEOUT_MINUTES, "5"),
		entry(SERVER_RESTART_WAIT_TIMEOUT_IN_SECONDS_ON_LEADER_CHANGE, "10"),
		entry(LEADER_HEART_BEAT_MONITORING_INTERVAL_IN_SECONDS, "15"),
		entry(LEADER_HEART_BEAT_MONITORING_MAX_RETRY_COUNT, "3"),
		entry(LEADER_HEART_BEAT_COUNTER_UPDATE_INTERVAL_IN_SECONDS, "5"),
		entry(LEADER_STARTUP_WAIT_TIMEOUT_IN_SECONDS, "90"),
		entry(LEADER_STARTUP_MAX_RETRY_COUNT, "15"),
		entry(PRIORITY_NODES_WAIT_TIMEOUT_SECONDS, "30"),
		entry(LEADER_APPROVAL_WINDOW_SECONDS, "20"),
		entry(LEASE_DURATION_SECONDS, "45"),
		entry(LEASE_RENEWAL_INTERVAL_SECONDS, "10"),
		entry(PREDECESSOR_WATCH_INTERVAL_SECONDS, "5"),
		entry(ELECTION_JITTER_MIN_MS, "100"),
		entry(ELECTION_JITTER_MAX_MS, "500"),
		entry(ELECTION_BACKOFF_MAX_MS, "5000"),
		entry(LEASE_RENEWAL_FAILURE_THRESHOLD, "3"),
		entry(LEADER_RESTART_GRACE_BUFFER_SECONDS, "60"),
		entry(STEPDOWN_WAIT_TIMEOUT_SECONDS, "30"),
		entry(STEPDOWN_POLL_INTERVAL_MS, "2000"),
		entry(LEADER_DOWN_LEASE_WAIT_TIMEOUT_SECONDS, "90"),
		entry(LE_GRPC_SERVICE_NAME, "LEADER_REQ_PROCESSOR"),
		entry(PREFERRED_LEADER_CHECK_INTERVAL_SECONDS, "10"),
		entry(PREFERRED_LEADER_CHECK_INITIAL_DELAY_SECONDS, "60"),
		entry(PREFERRED_LEADER_TAKEOVER_GRACE_SECONDS, "45"),
		entry(FOLLOWER_WAIT_FOR_LEADER_APPEAR_TIMEOUT_SECONDS, "60"),
		entry(FOLLOWER_WAIT_FOR_LEADER_APPEAR_POLL_INTERVAL_SECONDS, "3"),
		// FOLLOWER_WAIT_FOR_LEADER_READY_POLL_INTERVAL_SECONDS: How often a follower polls
		// for the leader to become ready
		entry(FOLLOWER_WAIT_FOR_LEADER_READY_POLL_INTERVAL_SECONDS, "5"),
		// FOLLOWER_WAIT_FOR_LEADER_READY_TIMEOUT_SECONDS: Max time to wait for leader to be ready
		entry(FOLLOWER_WAIT_FOR_LEADER_READY_TIMEOUT_SECONDS, "120"),
		// LEADER_GRPC_READINESS_POLL_INTERVAL_SECONDS: How often leader polls to verify gRPC server is ready
		entry(LEADER_GRPC_READINESS_POLL_INTERVAL_SECONDS, "5"),
		// LEADER_GRPC_READINESS_TIMEOUT_SECONDS: Max time to wait for the leader's gRPC server to be ready
		entry(LEADER_GRPC_READINESS_TIMEOUT_SECONDS, "120"),
		// LEADER_STARTING_WAIT_TIMEOUT_SECONDS: Max time to wait for a leader in STARTING state
		entry(LEADER_STARTING_WAIT_TIMEOUT_SECONDS, "120"));

	/**
	 * Returns the setting as a string for the caller to parse, and a value found in the store
	 * always wins over the default.
	 */
	static String getValue(String key) {
		// A null key makes this Map.ofEntries lookup throw NullPointerException, and a key absent
		// from the map yields a null property name.
		String propKey = PROP_KEY_MAP.get(key);
		// For example, LEASE_DURATION_SECONDS becomes pc.leader.lease.duration.in.seconds. If the
		// store holds that property, its value is returned as stored, with no check against the
		// relations in the SYSTEM_DEFAULTS javadoc.
		if (PCDBSysConfig.getINSTANCE().isSystemConfigKeyExists(propKey)) {
			return PCDBSysConfig.getINSTANCE().getSystemConfigValue(propKey);
		}
		// Otherwise the built-in default is returned, "45" for the example key, or an empty string
		// when no default exists, which a caller parsing a number must handle.
		return SYSTEM_DEFAULTS.getOrDefault(key, "");
	}

	/**
	 * Copies the recognised settings from a java.util.Properties file into the system config under
	 * their dotted names. Other entries in the file are ignored, and a property absent from the
	 * file leaves any stored value untouched.
	 */
	static void storePropertiesFromFile(String fileName) {
		try {
			Properties properties = new Properties();
			// try-with-resources closes the stream even when load throws, before the outer catch
			// wraps the error.
			try (FileInputStream fis = new FileInputStream(fileName)) {
				properties.load(fis);
			}
			// Iterates the property names rather than the lookup keys, because both the file and
			// the store use the dotted names.
			for (String props : PROP_KEY_MAP.values()) {
				if (properties.containsKey(props)) {
					String value = properties.getProperty(props);
					// Each value is stored as read, unparsed, with an empty string as the third
					// argument. Values are written one at a time, so an error partway through
					// leaves the earlier ones already stored.
					PCDBSysConfig.getINSTANCE().setSystemConfigValue(props, value, "");
				}
			}
		} catch (Exception e) {
			// Any exception, such as a missing file, an unreadable file or an error from the
			// store, is rethrown as a RuntimeException with the cause attached. Callers need no
			// throws clause but must expect that RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
