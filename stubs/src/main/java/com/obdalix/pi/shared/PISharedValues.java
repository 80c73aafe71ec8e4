/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.pi.shared;

import com.obdalix.api.services.dto.CertificateDTO;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PISharedValues {
	public static String membershipId;
	public static LocalDate businessDate;
	/** This side's name: its own certificate is stored under it. */
	public static String p_Source;
	public static String p_Destination;
	public static String tradeApiKey;
	public static String channel;
	public static Map<String, Long> currentMRN = new HashMap<>();
	/** By owner: this side's .pfx under p_Source, the others' .cer under their names. */
	public static Map<String, CertificateDTO> certificates = new HashMap<>();
	public static List<String> processedMessageReferenceNumbers = new ArrayList<>();
}
