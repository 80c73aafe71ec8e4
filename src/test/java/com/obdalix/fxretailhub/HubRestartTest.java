/*
 * Queues two SwapQuotes messages for PI while nothing listens on PI's port, then stops the hub and
 * starts it again in the same folder. The tests check three things: the unsent messages are
 * reloaded and delivered in order with a later one; the hub's reference counter continues across
 * the restart; and reference numbers processed before the restart still count.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two SwapQuotes messages wait for PI, which is down, while the hub is stopped and started again. */
class HubRestartTest {
	@TempDir
	static Path dir;
	static Hub hub;
	static Peer swapQuotes;
	static int piPort;
	static long lastMrnBeforeRestart, firstMrnAfterRestart;

	static String[] settings() {
		// Only the SwapQuotes port has a listener; Trades and Limits get ports 1 and 3.
		return new String[] { "--ccilfx.hub.pi.port=" + piPort, clients(1, swapQuotes.server.getAddress().getPort(), 3, "x") };
	}

	static String fromSwapQuotes(String type, String mrn, String body) throws Exception {
		return hub.fromBis("SWAPQUOTES", swapQuotes.server.getAddress().getPort(), message(type, mrn, body));
	}

	static long mrnSequence(String reply) {
		// Reads the last six digits of a hub reference, HUB01H followed by an eight-digit date and
		// a six-digit sequence. HUB01H20261217000042 gives 42.
		Matcher mrn = Pattern.compile("\"messageReferenceNo\":\"HUB01H\\d{8}(\\d{6})\"").matcher(reply);
		assertTrue(mrn.find(), reply);
		return Long.parseLong(mrn.group(1));
	}

	@BeforeAll
	static void queueThenRestart() throws Exception {
		piPort = freePort();
		swapQuotes = new Peer(freePort(), false);
		hub = new Hub(dir, settings()).started();
		fromSwapQuotes("FX02", "M1", "");
		lastMrnBeforeRestart = mrnSequence(fromSwapQuotes("FX02", "M2", ""));
		// Gives the hub time to try PI and fail; both files are then expected to be still in the
		// outbox.
		Thread.sleep(1000);
		assertTrue(exists(dir, "queue/HUB/PI/Outbox/M1_20261217120000000.txt") && exists(dir, "queue/HUB/PI/Outbox/M2_20261217120000000.txt"));
		hub.stop();
		hub = new Hub(dir, settings()).started();
		// The AD02 is used only for its reply, which carries the first reference the restarted hub
		// issues.
		firstMrnAfterRestart = mrnSequence(fromSwapQuotes("AD02", "M4", "\"timestamp\":\"20991231000000000\""));
	}

	@AfterAll
	static void stop() throws Exception {
		hub.stop();
	}

	@Test
	void unsentPiMessagesAreReloadedAndDeliveredInOrderOncePiIsUp() throws Exception {
		fromSwapQuotes("FX02", "M3", "");
		Thread.sleep(1000);
		// PI comes up only now, with M3 queued behind M1 and M2.
		Peer pi = new Peer(piPort, false);
		await(() -> exists(dir, "queue/HUB/PI/Acked/M3_20261217120000000.txt"), "M3 in PI/Acked");
		// Exactly three messages, received as M1, M2, M3 in that order.
		assertEquals(3, pi.received.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(pi.received.get(i).contains("\"M" + (i + 1) + "\""), pi.received.toString());
		}
	}

	@Test
	void mrnCounterContinuesAfterARestart() {
		assertEquals(lastMrnBeforeRestart + 1, firstMrnAfterRestart);
	}

	@Test
	void processedBisMrnsSurviveARestart() throws Exception {
		// M1, processed before the restart, is rejected as a repeat with H004.
		fromSwapQuotes("FX02", "M1", "");
		swapQuotes.await("FX06", "H004");
		// P1 refers to M2 from before the restart and is still routed to SwapQuotes.
		hub.post("/hub/message-from-pi", message("FX06", "P1", "\"isRepeatingBlock\":true,\"repeativeBlocks\":[{\"sourceMessageReferenceNumber\":\"M2\"}]"));
		swapQuotes.await("FX06", "P1");
	}
}
