package com.obdalix.fxretailhub.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class MessageUtils {

	/**
	 * Keeps letters, digits, "." and "-" and turns every other character, "_" and "/" among them,
	 * into "-", so the value can stand between the "_" separators of a queued file name.
	 */
	public static String sanitizeName(String value) {
		return String.valueOf(value).replaceAll("[^A-Za-z0-9.-]", "-");
	}

	public static void deleteFileIfExists(Path path) throws IOException {
		Files.deleteIfExists(path);
	}
}
