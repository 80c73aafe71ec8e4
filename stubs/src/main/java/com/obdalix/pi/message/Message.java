/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.pi.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A message on the wire is the JSON of this class. A field without a member here is kept as it
 * arrived and written out again, so a forwarded message leaves with the content it came with.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
	private Header header = new Header();
	private Body body = new Body();

	public static class Fields {
		private final Map<String, Object> otherFields = new LinkedHashMap<>();

		@JsonAnyGetter
		public Map<String, Object> getOtherFields() {
			return otherFields;
		}

		@JsonAnySetter
		public void put(String name, Object value) {
			otherFields.put(name, value);
		}
	}

	@Getter
	@Setter
	public static class Header extends Fields {
		private String messageType;
		private String messageReferenceNo;
		private String originatingTimestamp;
	}

	@Getter
	@Setter
	public static class Body extends Fields {
		private Boolean isRepeatingBlock = false;
		private List<Block> repeativeBlocks = new ArrayList<>();
	}

	@Getter
	@Setter
	public static class Block extends Fields {
		private String sourceMessageReferenceNumber;
	}
}
