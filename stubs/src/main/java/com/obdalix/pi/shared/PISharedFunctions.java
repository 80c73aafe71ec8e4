/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.pi.shared;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class PISharedFunctions {

	/** Now, in the given format. */
	public static String getDateStringInGivenFormat(String format) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(format));
	}

	public static String getDateStringFromGivenLocalDateAndFormat(String format, LocalDate date) {
		return date.format(DateTimeFormatter.ofPattern(format));
	}

	/** Null when the value does not match the format. */
	public static Date parseAndGetDateFromGivenStringAndFormat(String value, String format) {
		try {
			return new SimpleDateFormat(format).parse(value);
		} catch (Exception e) {
			return null;
		}
	}
}
