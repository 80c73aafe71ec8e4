/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.api.shared;

import java.util.HashMap;
import java.util.Map;

public class SharedValues {
	/** The API key of the BIS client that sent each processed MRN. */
	public static Map<String, String> processedMessageReferenceNumbersAndAPIKey = new HashMap<>();
}
