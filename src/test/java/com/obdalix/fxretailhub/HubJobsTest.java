/*
 * Tests the hub's message jobs end to end against one hub process shared by every test, with PI
 * and two clients played by plain-JSON peers. Since the hub and peers outlive each test, every
 * test uses its own reference numbers so counts don't mix across tests. The tests cover queue
 * folders, host registration, BIS-to-PI delivery, rule rejections, a client listed under two
 * types, resends, routing of PI messages, and delivery to a client that comes up late.
 */
package com.obdalix.fxretailhub;

import static com.obdalix.fxretailhub.HubTestSupport.await;
import static com.obdalix.fxretailhub.HubTestSupport.clients;
import static com.obdalix.fxretailhub.HubTestSupport.exists;
import static com.obdalix.fxretailhub.HubTestSupport.freePort;
import static com.obdalix.fxretailhub.HubTestSupport.message;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdalix.fxretailhub.HubTestSupport.Hub;
import com.obdalix.fxretailhub.HubTestSupport.Peer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One hub with PI, the Trades client and the SwapQuotes client up; the Limits client is down. */
class HubJobsTest {
	/**
	 * Static so one folder serves as the working directory of the shared hub.
	 */
	@TempDir
	static Path dir;
	static Hub hub;
	static Peer pi, trades, swapQuotes;
	/**
	 * Nothing listens on this port until the last test starts a peer there.
	 */
	static int limitsPort;

	@BeforeAll
	static void start() throws Exception {
		int piPort = freePort(), tradesPort = freePort(), swapQuotesPort = freePort();
		limitsPort = freePort();
		pi = new Peer(piPort, false);
		trades = new Peer(tradesPort, false);
		swapQuotes = new Peer(swapQuotesPort, false);
		// Markup is configured on port 1, where nothing listens. Every client but Trades gets "x"
		// as its certificate folder.
		hub = new Hub(dir, "--ccilfx.hub.pi.port=" + piPort, clients(tradesPort, swapQuotesPort, limitsPort, "x")).started();
	}

	@AfterAll
	static void stop() throws Exception {
		hub.stop();
	}

	String fromTrades(String body) throws Exception {
		// Sends the port the Trades peer really listens on, so the hub's port check passes.
		return hub.fromBis("TRADES", trades.server.getAddress().getPort(), body);
	}

	String fromSwapQuotes(String body) throws Exception {
		return hub.fromBis("SWAPQUOTES", swapQuotes.server.getAddress().getPort(), body);
	}

	@Test
	void startCreatesQueueFoldersForPiAndEachClient() {
		assertTrue(hub.log().contains("Initialise lookup complete"));
		// Markup gets its folders too, although its client is never reachable.
		for (String owner : new String[] { "PI", "TRADES", "SWAPQUOTES", "MARKUP", "LIMITS" }) {
			for (String folder : new String[] { "Outbox", "Acked", "Archived" }) {
				assertTrue(exists(dir, "queue/HUB/" + owner + "/" + folder), owner + "/" + folder);
			}
		}
	}

	@Test
	void registersAClientHostOnce() throws Exception {
		// A second registration of the same host and key still gets HTTP 200, but FAILURE.
		assertEquals("200 SUCCESS", hub.post("/hub/connect", "bis1.local", "APIKEY", "TRADES"));
		assertEquals("200 FAILURE", hub.post("/hub/connect", "bis1.local", "APIKEY", "TRADES"));
	}

	@Test
	void bisMessageIsAckedQueuedAndDeliveredToPi() throws Exception {
		// The reply carries an AD01 ack naming J3A.
		String reply = fromTrades(message("FX01", "J3A", "\"tradeId\":\"T-1\""));
		assertTrue(reply.startsWith("200 ") && reply.contains("AD01") && reply.contains("J3A"), reply);
		pi.await("FX01", "J3A", "T-1");
		await(() -> exists(dir, "queue/HUB/PI/Acked/J3A_20261217120000000.txt"), "J3A in PI/Acked");
		// The client's address is taken from the connection, not from its IP header.
		hub.post("/hub/send", message("FX01", "J3B", ""), "IP", "localhost", "PORT", String.valueOf(trades.server.getAddress().getPort()), "APIKEY", "TRADES");
		pi.await("FX01", "J3B");
	}

	@Test
	void bisMessagesThatBreakARuleAreRejectedToTheirClientAndAcked() throws Exception {
		// Leaving out the PORT header is the one case answered with HTTP 400 rather than an ack.
		assertEquals("400 Required header is missing", hub.post("/hub/send", message("FX01", "R1", ""), "IP", "127.0.0.1", "APIKEY", "TRADES"));
		// Port 1 does not match the port configured for Trades.
		String wrongPort = hub.fromBis("TRADES", 1, message("FX01", "R2", ""));
		// FX02 is configured for SwapQuotes, not Trades.
		String typeNotAllowed = fromTrades(message("FX02", "R3", ""));
		// FX06 is not among the MessageType codes a client may send.
		String notABusinessType = fromTrades(message("FX06", "R4", ""));
		fromTrades(message("FX01", "R5", ""));
		// The second R5 repeats a reference number already processed; R5 itself still reaches PI.
		String repeated = fromTrades(message("FX01", "R5", ""));
		String noMessage = fromTrades("no message");
		for (String reply : new String[] { wrongPort, typeNotAllowed, notABusinessType, repeated, noMessage }) {
			assertTrue(reply.startsWith("200 ") && reply.contains("AD01"), reply);
		}
		// The test expects three H005 rejections, one H004 for the repeat and one H001 for the
		// body that is not a message.
		await(() -> trades.count("FX06", "H005") == 3, "three H005 rejections");
		trades.await("FX06", "H004");
		trades.await("FX06", "H001");
		pi.await("R5");
		assertEquals(0, pi.count("R2") + pi.count("R3") + pi.count("R4"));
		// An AD03 is answered with status 200 and an empty body.
		assertEquals("200 ", fromTrades(message("AD03", "R6", "")));
	}

	@Test
	void aClientListedUnderTwoTypesMaySendBoth() throws Exception {
		// SWAPQUOTES is configured under both SwapQuotes (FX02) and CustomerApproval (FX08).
		fromSwapQuotes(message("FX02", "S2", ""));
		fromSwapQuotes(message("FX08", "S8", ""));
		pi.await("FX02", "S2");
		pi.await("FX08", "S8");
	}

	@Test
	void resendRequestSendsAckedMessagesAgain() throws Exception {
		// The test expects an FX05 from PI with no source reference to go to Trades.
		hub.post("/hub/message-from-pi", message("FX05", "J4", ""));
		trades.await("FX05", "J4");
		await(() -> exists(dir, "queue/HUB/TRADES/Acked/J4_20261217120000000.txt"), "J4 in TRADES/Acked");
		// An AD02 from Trades with a timestamp in 2020; J4, already acked, is expected to arrive a
		// second time.
		fromTrades("{\"header\":{\"messageType\":\"AD02\",\"messageReferenceNo\":\"J4R\"},\"body\":{\"timestamp\":\"20200101000000000\"}}");
		await(() -> trades.count("FX05", "J4") == 2, "J4 sent again");
	}

	@Test
	void piMessagesAreAckedAndRoutedToTheirClient() throws Exception {
		fromSwapQuotes(message("FX02", "Q1", ""));
		fromSwapQuotes(message("FX02", "Q2", ""));
		pi.await("Q2");
		String reply = hub.post("/hub/message-from-pi", message("FX05", "P1", ""));
		assertTrue(reply.startsWith("200 ") && reply.contains("AD01") && reply.contains("P1"), reply);
		hub.post("/hub/message-from-pi", message("FX07", "P2", ""));
		// The repeating block names Q1, sent by SwapQuotes, so P3 is expected at SwapQuotes and
		// not at Trades.
		hub.post("/hub/message-from-pi", message("FX06", "P3", "\"isRepeatingBlock\":true,\"repeativeBlocks\":[{\"sourceMessageReferenceNumber\":\"Q1\"}]"));
		// A PI message reusing the reference Q2 of a SwapQuotes message is expected to go to
		// SwapQuotes.
		hub.post("/hub/message-from-pi", message("FX02", "Q2", ""));
		trades.await("FX05", "P1");
		trades.await("FX07", "P2");
		swapQuotes.await("FX06", "P3");
		swapQuotes.await("FX02", "Q2");
		await(() -> exists(dir, "queue/HUB/SWAPQUOTES/Acked/P3_20261217120000000.txt"), "P3 in SWAPQUOTES/Acked");
		// The repeated P1 is still acked, but the count below shows it is not delivered again.
		String repeated = hub.post("/hub/message-from-pi", message("FX05", "P1", ""));
		assertTrue(repeated.contains("AD01") && repeated.contains("P1"), repeated);
		hub.post("/hub/message-from-pi", message("AD03", "P4", ""));
		assertTrue(hub.log().contains("Heart beat message received from PI"));
		// Gives the hub time to deliver anything wrongly before the counts are checked.
		Thread.sleep(1000);
		assertEquals(1, trades.count("P1"));
		assertEquals(0, trades.count("P3") + swapQuotes.count("P1") + swapQuotes.count("P2"));
	}

	@Test
	void messagesForAClientThatIsDownWaitUntilItIsUp() throws Exception {
		hub.fromBis("LIMITS", limitsPort, message("FX04", "L1", ""));
		// P5 refers to L1 from Limits, so it is queued for Limits, whose client is down.
		hub.post("/hub/message-from-pi", message("FX06", "P5", "\"isRepeatingBlock\":true,\"repeativeBlocks\":[{\"sourceMessageReferenceNumber\":\"L1\"}]"));
		await(() -> exists(dir, "queue/HUB/LIMITS/Outbox/P5_20261217120000000.txt"), "P5 in LIMITS/Outbox");
		Thread.sleep(1000);
		// After a second the file is still in the outbox: the message waits.
		assertTrue(exists(dir, "queue/HUB/LIMITS/Outbox/P5_20261217120000000.txt"));
		// Starting a peer on the Limits port lets the waiting message through.
		Peer limits = new Peer(limitsPort, false);
		limits.await("FX06", "P5");
		await(() -> exists(dir, "queue/HUB/LIMITS/Acked/P5_20261217120000000.txt"), "P5 in LIMITS/Acked");
		// Stops the server so it does not outlive the test.
		limits.server.stop(0);
	}
}
