/*
 * Static registry shared across the process: a list of names plus a map from client name to API
 * key.
 */
package com.obdalix.fxretailhub.shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClientArray {
	private static List<String> bisClient = new ArrayList<String>();

	/**
	 * Starts null, so setClientDetail must run before checkClientDetail or insertClientDetail, or
	 * they throw NullPointerException.
	 */
	private static HashMap<String, String> clientDetail;

	/**
	 * Returns the shared list itself, so changes made by callers are seen everywhere.
	 */
	public static List<String> getBisClient() {
		return bisClient;
	}

	public static void setBisClient(List<String> bisClient) {
		ClientArray.bisClient = bisClient;
	}

	public static HashMap<String, String> getClientDetail() {
		return clientDetail;
	}

	public static void setClientDetail(HashMap<String, String> clientDetail) {
		ClientArray.clientDetail = clientDetail;
	}

	public static boolean checkClientDetail(String clientName) {
		return clientDetail.containsKey(clientName);
	}

	/**
	 * Replaces any earlier API key stored under the same client name.
	 */
	public static void insertClientDetail(String clientName, String apiKey) {
		clientDetail.put(clientName, apiKey);
	}
}
