/*
 * Reads a JSON file as plain text and finds one value by key with string searching, converting it
 * to Integer, Long, String or JSONObject as the caller asks. The scalar cases go through getValue;
 * the JSONObject case instead finds the colon after the key and lets JSONTokener parse from there.
 */
package com.zoho.onprem.fw.update.installer.commons;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommonUtils {

	public static <T> T extractValueFromJSON(Path filePath,String key,Class<T> returnType) throws IOException {
		try {
			String json = Files.readString(filePath);
			String value = getValue(key,json);
			if (returnType == Integer.class) {
				return returnType.cast(Integer.parseInt(value));
			}else if (returnType == Long.class) {
				return returnType.cast(Long.parseLong(value));
			} else if (returnType == String.class) {
				// Strips every double quote, so a quoted raw value such as "1.2" comes back as
				// 1.2.
				return returnType.cast(value.replaceAll("\"", ""));
			}
			else if (returnType == JSONObject.class) {
				// Starts searching just past the quoted key (key length plus its two quotes), then
				// hands everything after that colon to JSONTokener, which stops after the first
				// complete object.
				int colonIndex = json.indexOf(':', json.indexOf("\"" + key + "\"") + key.length() + 2);
				return returnType.cast(new JSONObject(new JSONTokener(json.substring(colonIndex + 1))));
			}else {
				throw new UnsupportedOperationException("[PCUPGRADE] Return type "+returnType+" is not supported yet");
			}
		} catch (Exception e) {
			throw e;
		}
	}

	@NotNull
	private static String getValue(String key, String json) {
		String keyPattern = "\"" + key + "\"";
		int keyIndex = json.indexOf(keyPattern);

		if (keyIndex == -1) {
			throw new IllegalArgumentException("[PCUPGRADE] Key " + key + " not found");
		}

		// Example: in {"port": 8080, "x": 1} with key port, the slice up to the next comma is ":
		// 8080", which becomes 8080 once colons, commas and spaces are removed. If a closing brace
		// comes first, or no comma follows, the value ends at that brace.
		int valueStartIndex = keyIndex + keyPattern.length();
		int valueEndIndex = json.indexOf(',', valueStartIndex);

		int braceIndex = json.indexOf('}', valueStartIndex);
		if (valueEndIndex == -1 || (braceIndex != -1 && braceIndex < valueEndIndex)) {
			valueEndIndex = braceIndex;
		}

		return json.substring(valueStartIndex, valueEndIndex).replace(":", "").replace(",", "").trim();
	}

}
