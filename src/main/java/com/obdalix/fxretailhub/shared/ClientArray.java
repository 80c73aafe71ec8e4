package com.obdalix.fxretailhub.shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClientArray {
	private static List<String> bisClient = new ArrayList<String>();

	/**
	 * Starts null. checkClientDetail and insertClientDetail throw NullPointerException until
	 * setClientDetail is called.
	 */
	private static HashMap<String, String> clientDetail;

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

	public static boolean checkClientDetail(String message) {
		return (clientDetail.containsKey(message));
	}

	/**
	 * Replaces any earlier apiID stored under the same key.
	 */
	public static void insertClientDetail(String message, String apiID) {
		clientDetail.put(message, apiID);
	}
}
