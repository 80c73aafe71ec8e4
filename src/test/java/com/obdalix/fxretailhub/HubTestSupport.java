/*
 * Runs the hub as a separate java process and plays PI and the BIS clients in this JVM. Hub
 * launches FxRetailHubApplication with the test class path, logs to hub.log in its own folder and
 * sends requests to it. Peer is an HttpServer that records each delivered message and acks it.
 * message() builds JSON with a fixed originating timestamp, so queued files have predictable names
 * such as J3A_20261217120000000.txt. await polls any condition for up to about 30 seconds.
 */
package com.obdalix.fxretailhub;

import static org.junit.jupiter.api.Assertions.fail;

import com.obdalix.peer.PeerStandIn;
import com.obdalix.pi.message.Message;
import com.obdalix.pi.services.PIMessageGenerationService;
import com.obdalix.pi.services.dto.PIMessageGeneratorDTO;
import com.obdalix.pi.shared.PIBondingMethods;
import com.obdalix.pi.shared.PISharedValues;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the hub as its users do, as a process of its own, with PI and BIS clients on 127.0.0.1. */
class HubTestSupport {
	/**
	 * One generator, shared by the tests and by every Peer.
	 */
	static final PIMessageGenerationService MESSAGES = new PIMessageGenerationService();

	static {
		// This JVM plays PI and the BIS clients: one identity, "PEER", for all of them
		PISharedValues.p_Source = "PEER";
		// Sets PeerStandIn as the bonding implementation the message library uses in this JVM.
		PIBondingMethods.bondingChild = new PeerStandIn();
	}

	static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port, which is closed again before it is
		// returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static String clients(int trades, int swapQuotes, int limits, String cerDirectory) {
		// Each entry is type#APIKEY#address#port#certificate folder, with entries joined by ";".
		// SWAPQUOTES appears under both SwapQuotes and CustomerApproval on the same port, and
		// Markup always uses port 1.
		return "--ccilfx.hub.bis.CBSConnectivityDetails=Trades#TRADES#127.0.0.1#" + trades + "#" + cerDirectory
				+ ";SwapQuotes#SWAPQUOTES#127.0.0.1#" + swapQuotes + "#x;Markup#MARKUP#127.0.0.1#1#x;Limits#LIMITS#127.0.0.1#" + limits
				+ "#x;CustomerApproval#SWAPQUOTES#127.0.0.1#" + swapQuotes + "#x";
	}

	static String message(String type, String mrn, String body) {
		// The timestamp is fixed, so every test can name the queue file a message will have.
		return "{\"header\":{\"messageType\":\"" + type + "\",\"messageReferenceNo\":\"" + mrn
				+ "\",\"originatingTimestamp\":\"20261217120000000\"},\"body\":{" + body + "}}";
	}

	static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// 300 tries at 100 ms each, about 30 seconds, before the test fails.
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("Timed out waiting for " + what);
	}

	static boolean exists(Path dir, String relative) {
		return Files.exists(dir.resolve(relative));
	}

	static class Hub {
		final Path dir;
		final int port;
		final Process process;

		Hub(Path dir, String... settings) throws Exception {
			this.dir = dir;
			this.port = freePort();
			// --ccilfx.hub.port is the port post() uses; server.port=0 lets Spring pick any port
			// for its own server. The 100 ms ack interval shortens the hub's waits.
			List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
					System.getProperty("java.class.path"), FxRetailHubApplication.class.getName(), "--ccilfx.hub.port=" + port,
					"--server.port=0", "--ccilfx.hub.ackCheckIntevalInMilliSec=100"));
			// The caller's settings come after the defaults.
			command.addAll(Arrays.asList(settings));
			// Standard output and error both go to hub.log in the hub's folder, where log() reads
			// them.
			process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
					.redirectOutput(dir.resolve("hub.log").toFile()).start();
		}

		Hub started() throws Exception {
			// Ready when the log shows the start line or the process has died, so a hub that fails
			// on bad settings does not use up the full wait.
			await(() -> log().contains("Initialise HUB as") || !process.isAlive(), "the hub to start");
			return this;
		}

		String log() {
			try {
				// ISO_8859_1 decodes any byte sequence. A log that cannot be read gives "".
				return Files.readString(dir.resolve("hub.log"), StandardCharsets.ISO_8859_1);
			} catch (IOException e) {
				return "";
			}
		}

		/** Headers as name, value pairs; returns status and body. */
		String post(String path, String body, String... headers) throws Exception {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
			// Headers come in name, value pairs; an odd count throws on the last name.
			for (int i = 0; i < headers.length; i += 2) {
				request.header(headers[i], headers[i + 1]);
			}
			HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
			// For example "200 SUCCESS"; an empty body gives "200 ".
			return response.statusCode() + " " + response.body();
		}

		String fromBis(String apiKey, int clientPort, String body) throws Exception {
			// The IP and PORT headers say which client is sending.
			return post("/hub/send", body, "IP", "127.0.0.1", "PORT", String.valueOf(clientPort), "APIKEY", apiKey);
		}

		void stop() throws InterruptedException {
			// Waits for the process to end after destroying it.
			process.destroy();
			process.waitFor();
		}
	}

	/** A PI or BIS client: keeps every message the hub delivers, as plain JSON, and acks it. */
	static class Peer {
		/**
		 * CopyOnWriteArrayList, because the server thread adds messages while the test thread
		 * reads them.
		 */
		final List<String> received = new CopyOnWriteArrayList<>();
		final HttpServer server;

		Peer(int port, boolean encrypted) throws IOException {
			// Listens on the loopback address only.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", exchange -> {
				// Parsed with the peer's encryption flag, as the hub sends it.
				PIMessageGeneratorDTO in = MESSAGES.parseAndGetMessage("HUB", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), encrypted);
				Message message = in.getMessage();
				// Stored in plain form whether or not it arrived encrypted, so tests can search
				// the text.
				received.add(MESSAGES.formAndGetMessage("HUB", message, false));
				// The ack names the received reference number and is encrypted when the peer is.
				byte[] ack = MESSAGES.formAndGetMessage("HUB", MESSAGES.generateAndGetAckMessage(message.getHeader().getMessageReferenceNo()), encrypted)
						.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, ack.length);
				exchange.getResponseBody().write(ack);
				exchange.close();
			});
			server.start();
		}

		long count(String... parts) {
			// Counts received messages that contain every given part.
			return received.stream().filter(text -> Arrays.stream(parts).allMatch(text::contains)).count();
		}

		void await(String... parts) throws InterruptedException {
			// On timeout the failure message lists everything received.
			HubTestSupport.await(() -> count(parts) > 0, String.join(" ", parts) + " in " + received);
		}
	}
}
