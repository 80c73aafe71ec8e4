/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.pi.services.dto;

import com.obdalix.pi.message.Message;
import com.obdalix.pi.message.shared.MessageStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/** A parsed message, or the reasons it was rejected. */
@Data
public class PIMessageGeneratorDTO {
	private Message message;
	private List<MessageStatus> messageStatus = new ArrayList<>();
}
