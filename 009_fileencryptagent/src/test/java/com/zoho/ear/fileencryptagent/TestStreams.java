package com.zoho.ear.fileencryptagent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

/** The file the tests encrypt, and the reading of the agent's streams. */
final class TestStreams {

  static final byte[] DATA = "Quarterly figures, line after line. ".repeat(40).getBytes(StandardCharsets.UTF_8);

  interface Opener {
    OutputStream open(OutputStream target) throws Exception;
  }

  /** DATA written through the encrypting stream the opener wraps around a buffer. */
  static byte[] seal(Opener opener) throws Exception {
    ByteArrayOutputStream target = new ByteArrayOutputStream();
    try (OutputStream out = opener.open(target)) {
      out.write(DATA);
    }
    return target.toByteArray();
  }

  /** An offset read as the caller does it: the whole stream, less the 16-byte GCM tag when dotrim is set. */
  static byte[] trimmed(JSONObject range) throws Exception {
    byte[] bytes = ((InputStream) range.get("inputstream")).readAllBytes();
    return range.getBoolean("dotrim") ? Arrays.copyOf(bytes, bytes.length - 16) : bytes;
  }

  static byte[] from(int offset) {
    return Arrays.copyOfRange(DATA, offset, DATA.length);
  }
}
