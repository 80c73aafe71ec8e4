/*
 * Runs the hub end to end with encryption required on both sides. The test makes key pairs with
 * the JDK's keytool in a temporary folder and plays PI and the Trades client as encrypting peers.
 * It checks three things: an encrypted BIS message is acked and delivered to PI; a PI message
 * reaches Trades; and a message whose encrypted data was altered is still acked but answered to
 * Trades with an FX06 H006 and never forwarded to PI.
 */
package com.obdalix.fxretailhub;

import static com.obdalix.fxretailhub.HubTestSupport.MESSAGES;
import static com.obdalix.fxretailhub.HubTestSupport.await;
import static com.obdalix.fxretailhub.HubTestSupport.clients;
import static com.obdalix.fxretailhub.HubTestSupport.exists;
import static com.obdalix.fxretailhub.HubTestSupport.freePort;
import static com.obdalix.fxretailhub.HubTestSupport.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdalix.fxretailhub.HubTestSupport.Hub;
import com.obdalix.fxretailhub.HubTestSupport.Peer;
import com.obdalix.peer.PeerStandIn;
import com.obdalix.pi.message.Message;
import com.obdalix.pi.shared.PISharedValues;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PI's folder holds three certificates: the peer's, valid and issued earliest; one valid but
 * issued later; one issued earlier still but expired. Only the first verifies PI's messages.
 */
class HubEncryptionTest {
	@TempDir
	Path dir;

	/**
	 * Runs keytool from the running JDK with the temporary folder as working directory, so
	 * relative store and certificate paths land there. The exit code must be 0.
	 */
	void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).start().waitFor());
	}

	/**
	 * Creates name.pfx, a PKCS12 store holding an RSA pair whose certificate starts at startDate
	 * relative to now (for example "-2d", two days back) and lasts validity days. The certificate
	 * is then exported to each listed file, creating parent folders first.
	 */
	void keyPair(String name, String startDate, String validity, String... cerFiles) throws Exception {
		keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=" + name, "-startdate", startDate, "-validity", validity,
				"-storetype", "PKCS12", "-keystore", name + ".pfx", "-storepass", "secret123");
		for (String cerFile : cerFiles) {
			Files.createDirectories(dir.resolve(cerFile).getParent());
			keytool("-exportcert", "-alias", name, "-keystore", name + ".pfx", "-storepass", "secret123", "-file", cerFile);
		}
	}

	/**
	 * Parses the plain text and forms the same message again with the encryption flag set, as a
	 * peer sending to the hub would.
	 */
	String encrypted(String text) {
		Message message = MESSAGES.parseAndGetMessage("HUB", text, false).getMessage();
		return MESSAGES.formAndGetMessage("HUB", message, true);
	}

	/**
	 * Drops the first four characters of what Hub.post returns, the three-digit status and its
	 * space, and parses the rest as an encrypted message.
	 */
	Message reply(String statusAndBody) {
		return MESSAGES.parseAndGetMessage("HUB", statusAndBody.substring(4), true).getMessage();
	}

	@Test
	void messagesAreEncryptedEachWayAndOneThatFailsTheCheckGetsAProcessStatus() throws Exception {
		keyPair("hub", "-1d", "30", "hub.cer");
		// The peer's certificate goes both into PI's certificate folder and into the folder
		// configured for the Trades client.
		keyPair("peer", "-2d", "30", "certs/pi/peer.cer", "certs/trades/peer.cer");
		keyPair("later", "-1d", "30", "certs/pi/later.cer");
		// Started ten days back and valid for one day, so it expired nine days ago.
		keyPair("expired", "-10d", "1", "certs/pi/expired.cer");
		Files.createDirectories(dir.resolve("certs/hub"));
		// The hub's key store goes into certs/hub, the folder PFXDirectory names below; hub.cer
		// stays at the top for this JVM.
		Files.move(dir.resolve("hub.pfx"), dir.resolve("certs/hub/hub.pfx"));
		// Registers the peer's key store and the hub's public certificate in this JVM under the
		// two names the message library is called with.
		PISharedValues.certificates.put("PEER", PeerStandIn.certificate(dir.resolve("peer.pfx").toString(), "secret123"));
		PISharedValues.certificates.put("HUB", PeerStandIn.certificate(dir.resolve("hub.cer").toString(), null));
		// The hub is given its store password in this form: "secret123" encrypted with AES/ECB
		// under a fixed key, then Base64 encoded.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("fxretailhub-stub".getBytes(StandardCharsets.US_ASCII), "AES"));
		String password = Base64.getEncoder().encodeToString(cipher.doFinal("secret123".getBytes(StandardCharsets.UTF_8)));

		int piPort = freePort(), tradesPort = freePort();
		Peer pi = new Peer(piPort, true), trades = new Peer(tradesPort, true);
		// Trades looks for its certificate in certs/trades. The SwapQuotes and Limits ports, 2 and
		// 3, have no listener.
		Hub hub = new Hub(dir, "--ccilfx.hub.pi.port=" + piPort, clients(tradesPort, 2, 3, "certs/trades"), "--ccilfx.hub.pi.encryptionRequired=true",
				"--ccilfx.hub.bis.encryptionRequired=true", "--ccilfx.hub.PFXDirectory=certs/hub", "--ccilfx.hub.CERDirectory=certs/pi",
				"--ccilfx.hub.PFXPassword=" + password).started();
		try {
			Message ack = reply(hub.fromBis("TRADES", tradesPort, encrypted(message("FX01", "E1", ""))));
			assertEquals("AD01", ack.getHeader().getMessageType());
			assertEquals("E1", ack.getBody().getRepeativeBlocks().get(0).getSourceMessageReferenceNumber());
			pi.await("FX01", "E1");
			// PI's ack moves the file to PI/Acked. The name is the reference number plus the fixed
			// timestamp from message().
			await(() -> exists(dir, "queue/HUB/PI/Acked/E1_20261217120000000.txt"), "E1 acked by PI");

			assertEquals("AD01", reply(hub.post("/hub/message-from-pi", encrypted(message("FX05", "E2", "")))).getHeader().getMessageType());
			trades.await("FX05", "E2");

			// Four extra characters at the front of the encrypted data make the message fail the
			// hub's check.
			String tampered = encrypted(message("FX01", "E3", "")).replace("\"data\":\"", "\"data\":\"AAAA");
			assertEquals("AD01", reply(hub.fromBis("TRADES", tradesPort, tampered)).getHeader().getMessageType());
			trades.await("FX06", "H006");
			// The altered message never reaches PI.
			assertEquals(0, pi.count("E3"));
		} finally {
			hub.stop();
		}
	}
}
