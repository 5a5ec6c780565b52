package com.zoho.onprem.fw.entity;

import com.zoho.ear.StandaloneTestSupport;

import java.util.UUID;

/**
 * Does the host's part for the entity layer in tests: persistence on the local PostgreSQL with the shipped data
 * dictionary. Tests share that database, so each names its rows with a token of its own.
 */
public final class EntityTestSupport {

  private static boolean started;

  private EntityTestSupport() {
  }

  public static synchronized void start() throws Exception {
    if (!started) {
      StandaloneTestSupport.initPersistence();
      started = true;
    }
  }

  /** A name no other run uses. */
  public static String token() {
    return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
  }
}
