/*
 * Stand-in for the outside message, certificate and shared-values library that the hub calls;
 * no registry serves the real one. Written from the hub's calls, with only the members it uses.
 */
package com.obdalix.pi.services;

import com.obdalix.api.enumeration.PIHeaderRejectionCode;
import com.obdalix.pi.message.Message;
import com.obdalix.pi.message.ResendAfterTimestampMessage;
import com.obdalix.pi.message.enumeration.PIMessageTypes;
import com.obdalix.pi.message.shared.MessageStatus;
import com.obdalix.pi.message.shared.MessageValues;
import com.obdalix.pi.services.dto.PIMessageGeneratorDTO;
import com.obdalix.pi.shared.IPIBondingChild;
import com.obdalix.pi.shared.PIBondingMethods;
import com.obdalix.pi.shared.PISharedFunctions;
import com.obdalix.pi.shared.PISharedValues;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Key;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads, writes and makes messages. Encrypted, a message travels as JSON with four Base64 fields:
 * "key", a fresh AES key wrapped with the receiver's RSA public key; "iv" and "data", the message
 * under AES-GCM; "signature", SHA256withRSA of the message by the sender's private key.
 */
public class PIMessageGenerationService {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
	private static final String AES = "AES/GCM/NoPadding";
	private static final String SIGNATURE = "SHA256withRSA";

	/** The message, or one or more statuses when it can't be read; never throws for bad input. */
	public PIMessageGeneratorDTO parseAndGetMessage(String source, String messageText, Boolean encrypted) {
		PIMessageGeneratorDTO result = new PIMessageGeneratorDTO();
		JsonNode tree;
		try {
			tree = MAPPER.readTree(encrypted ? open(messageText, source) : messageText);
		} catch (Exception e) {
			return reject(result, encrypted ? PIHeaderRejectionCode.DECRYPTION_OR_VERIFICATION_FAILED : PIHeaderRejectionCode.INVALID_MESSAGE, null);
		}
		Message message = new Message();
		try {
			message.setHeader(MAPPER.treeToValue(tree.get("header"), Message.Header.class));
			String type = message.getHeader().getMessageType();
			JsonNode body = tree.path("body").isObject() ? tree.get("body") : MAPPER.createObjectNode();
			Class<? extends Message.Body> bodyType = PIMessageTypes.AD02.toString().equals(type) ? ResendAfterTimestampMessage.class : Message.Body.class;
			message.setBody(MAPPER.treeToValue(body, bodyType));
		} catch (Exception e) {
			return reject(result, PIHeaderRejectionCode.INVALID_MESSAGE, null);
		}
		String type = message.getHeader().getMessageType();
		String mrn = message.getHeader().getMessageReferenceNo();
		if (Arrays.stream(PIMessageTypes.values()).noneMatch(t -> t.toString().equals(type))) {
			return reject(result, PIHeaderRejectionCode.INVALID_MESSAGE_TYPE, mrn);
		}
		if ((mrn == null || mrn.isEmpty()) && PIBondingMethods.bondingChild.isValidateMRN()) {
			return reject(result, PIHeaderRejectionCode.MRN_NUMBER_MISSING, mrn);
		}
		result.setMessage(message);
		return result;
	}

	public String formAndGetMessage(String destination, Message message, Boolean encrypted) {
		try {
			String text = MAPPER.writeValueAsString(message);
			return encrypted ? seal(text, destination) : text;
		} catch (Exception e) {
			throw new IllegalStateException("Message could not be formed for " + destination, e);
		}
	}

	public Message generateAndGetAckMessage(String messageReferenceNo) {
		Message message = newMessage(PIMessageTypes.AD01);
		addBlock(message, messageReferenceNo);
		return message;
	}

	/** An FX06 with one repeating block for each status. */
	public Message generateAndGetProcessStatusMessage(String businessDate, String membershipId, String rejectionLevel, List<MessageStatus> statuses) {
		Message message = newMessage(PIMessageTypes.FX06);
		message.getBody().put("businessDate", businessDate);
		message.getBody().put("participant", membershipId);
		message.getBody().put("rejectionLevel", rejectionLevel);
		for (MessageStatus status : statuses) {
			Message.Block block = addBlock(message, status.getmRNOfSourceMessage());
			block.put("rejectionCode", status.getRejectionCode());
			block.put("rejectionReason", status.getRejectionReason());
		}
		return message;
	}

	public Boolean isMRNExists(String messageReferenceNo) {
		return PISharedValues.processedMessageReferenceNumbers.contains(messageReferenceNo);
	}

	public void addMRN(String messageReferenceNo) {
		PISharedValues.processedMessageReferenceNumbers.add(messageReferenceNo);
	}

	/** Looks for the line "MRN_APIKEY" in the processed-MRN file. */
	public Boolean isMRNwithAPIKeyExists(String mrnWithApiKey) {
		Path file = Paths.get(PIBondingMethods.bondingChild.getProcessedMRNFileName());
		try {
			return Files.exists(file) && Files.readAllLines(file).contains(mrnWithApiKey);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized void addMRNwithAPIKey(String mrnWithApiKey) {
		try {
			Files.writeString(Paths.get(PIBondingMethods.bondingChild.getProcessedMRNFileName()), mrnWithApiKey + System.lineSeparator(),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static PIMessageGeneratorDTO reject(PIMessageGeneratorDTO result, PIHeaderRejectionCode code, String mrn) {
		MessageStatus status = new MessageStatus(code.getRejectionCode(), code.getRejectionReason());
		status.setMRNOfSourceMessage(mrn);
		result.getMessageStatus().add(status);
		return result;
	}

	private static Message.Block addBlock(Message message, String sourceMessageReferenceNo) {
		Message.Block block = new Message.Block();
		block.setSourceMessageReferenceNumber(sourceMessageReferenceNo);
		message.getBody().setIsRepeatingBlock(true);
		message.getBody().getRepeativeBlocks().add(block);
		return block;
	}

	/** New MRN: membership id, source tag, date, then the sequence padded with zeros. */
	private static synchronized Message newMessage(PIMessageTypes type) {
		IPIBondingChild child = PIBondingMethods.bondingChild;
		String sequence = String.valueOf(child.updateAndGetMRNSequence(child.getBankMembershipID()));
		Message message = new Message();
		message.getHeader().setMessageType(type.toString());
		message.getHeader().setMessageReferenceNo(child.getBankMembershipID() + child.getMessageReferenceNoSourceIdentiferTag()
				+ PISharedFunctions.getDateStringInGivenFormat(MessageValues.sDateFormat)
				+ "0".repeat(Math.max(0, child.getMessageReferenceNoSequenceLength() - sequence.length())) + sequence);
		message.getHeader().setOriginatingTimestamp(PISharedFunctions.getDateStringInGivenFormat(MessageValues.sOriginatingTimeStampFormat));
		return message;
	}

	private static String seal(String text, String destination) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		Signature signer = Signature.getInstance(SIGNATURE);
		signer.initSign(PISharedValues.certificates.get(PISharedValues.p_Source).getPrivateKey());
		signer.update(data);
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(256);
		Key key = generator.generateKey();
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher aes = Cipher.getInstance(AES);
		aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.WRAP_MODE, PISharedValues.certificates.get(destination).getPublicKey());
		Base64.Encoder base64 = Base64.getEncoder();
		Map<String, String> envelope = new LinkedHashMap<>();
		envelope.put("key", base64.encodeToString(rsa.wrap(key)));
		envelope.put("iv", base64.encodeToString(iv));
		envelope.put("data", base64.encodeToString(aes.doFinal(data)));
		envelope.put("signature", base64.encodeToString(signer.sign()));
		return MAPPER.writeValueAsString(envelope);
	}

	private static String open(String text, String source) throws Exception {
		JsonNode envelope = MAPPER.readTree(text);
		Base64.Decoder base64 = Base64.getDecoder();
		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.UNWRAP_MODE, PISharedValues.certificates.get(PISharedValues.p_Source).getPrivateKey());
		Key key = rsa.unwrap(base64.decode(envelope.get("key").asText()), "AES", Cipher.SECRET_KEY);
		Cipher aes = Cipher.getInstance(AES);
		aes.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, base64.decode(envelope.get("iv").asText())));
		byte[] data = aes.doFinal(base64.decode(envelope.get("data").asText()));
		Signature verifier = Signature.getInstance(SIGNATURE);
		verifier.initVerify(PISharedValues.certificates.get(source).getPublicKey());
		verifier.update(data);
		if (!verifier.verify(base64.decode(envelope.get("signature").asText()))) {
			throw new SignatureException("Signature does not match the certificate of " + source);
		}
		return new String(data, StandardCharsets.UTF_8);
	}
}
