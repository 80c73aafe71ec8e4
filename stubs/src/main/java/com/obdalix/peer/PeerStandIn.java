/*
 * Stand-in for the PI system and for a BIS client, so the hub can be run and tried on one
 * machine; neither real system can be had here. It is no part of the hub and the hub needs
 * nothing of it. It listens for the hub's posts on 127.0.0.1, prints each message it receives
 * and answers with an AD01 ack that carries a new MRN of its own.
 */
package com.obdalix.peer;

import com.obdalix.api.services.dto.CertificateDTO;
import com.obdalix.pi.message.Message;
import com.obdalix.pi.services.PIMessageGenerationService;
import com.obdalix.pi.services.dto.PIMessageGeneratorDTO;
import com.obdalix.pi.shared.IPIBondingChild;
import com.obdalix.pi.shared.PIBondingMethods;
import com.obdalix.pi.shared.PISharedValues;
import com.obdalix.service.DigitalSignatureService;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PeerStandIn implements IPIBondingChild {
	private static final String HUB = "HUB";
	/** Starts from the clock, so the MRNs stay new when the stand-in is started again. */
	private static long sequence = System.currentTimeMillis();

	/**
	 * NAME PORT [PFX PASSWORD HUB_CER]: listens as NAME (PI, or a client's API key) on PORT; with
	 * the three files, messages each way are encrypted. NAME form PFX PASSWORD HUB_CER: reads a
	 * message from standard input and prints it encrypted for the hub, for posting with curl.
	 */
	public static void main(String[] args) throws Exception {
		PISharedValues.p_Source = args[0];
		PIBondingMethods.bondingChild = new PeerStandIn();
		boolean encrypted = args.length > 2;
		if (encrypted) {
			PISharedValues.certificates.put(args[0], certificate(args[2], args[3]));
			PISharedValues.certificates.put(HUB, certificate(args[4], null));
		}
		PIMessageGenerationService service = new PIMessageGenerationService();
		if (args[1].equals("form")) {
			String text = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(service.formAndGetMessage(HUB, service.parseAndGetMessage(HUB, text, false).getMessage(), true));
			return;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			PIMessageGeneratorDTO received = service.parseAndGetMessage(HUB, text, encrypted);
			String reply = "";
			if (received.getMessageStatus().isEmpty()) {
				Message message = received.getMessage();
				System.out.println(args[0] + " received " + message.getHeader().getMessageType() + " " + message.getHeader().getMessageReferenceNo()
						+ ": " + service.formAndGetMessage(HUB, message, false));
				reply = service.formAndGetMessage(HUB, service.generateAndGetAckMessage(message.getHeader().getMessageReferenceNo()), encrypted);
			} else {
				System.out.println(args[0] + " could not read a message: " + received.getMessageStatus());
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(bytes);
			}
		});
		server.start();
		System.out.println(args[0] + " stand-in listening on 127.0.0.1:" + args[1]);
	}

	public static CertificateDTO certificate(String file, String password) throws Exception {
		byte[] data = Files.readAllBytes(Paths.get(file));
		DigitalSignatureService signatureService = new DigitalSignatureService();
		CertificateDTO certificate = new CertificateDTO();
		certificate.setPrivateKey(signatureService.getPrivateKey(data, password));
		certificate.setPublicKey(signatureService.getPublicKey(data, password));
		return certificate;
	}

	@Override
	public String getBankMembershipID() {
		return PISharedValues.p_Source;
	}

	@Override
	public void logError(Exception ex) {
		ex.printStackTrace();
	}

	@Override
	public String getProcessedMRNFileName() {
		return null;
	}

	@Override
	public Integer getMessageReferenceNoSequenceLength() {
		return 6;
	}

	@Override
	public String getMessageReferenceNoSourceIdentiferTag() {
		return "S";
	}

	@Override
	public Long updateAndGetMRNSequence(String participantCode) {
		return ++sequence;
	}

	@Override
	public Boolean isValidateMRN() {
		return true;
	}
}
