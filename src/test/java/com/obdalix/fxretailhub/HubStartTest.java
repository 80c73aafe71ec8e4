/*
 * Checks how the hub starts. Each bad setting must end the process with a non-zero exit and log a
 * named error, while protocol NONE keeps it running with communication disabled. A second test
 * checks that the scheduled archive moves files from Acked but not from Outbox, and that a
 * reference counter file from an earlier date is replaced by today's, starting again at 000001.
 */
package com.obdalix.fxretailhub;

import static com.obdalix.fxretailhub.HubTestSupport.await;
import static com.obdalix.fxretailhub.HubTestSupport.clients;
import static com.obdalix.fxretailhub.HubTestSupport.exists;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdalix.fxretailhub.HubTestSupport.Hub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HubStartTest {
	@TempDir
	Path dir;

	@Test
	void invalidSettingsEndTheHubAndNoneStartsItWithCommunicationDisabled() throws Exception {
		// The second case gives a single client; the third renames Limits to Bonds, which is not a
		// MessageType.
		String[][] cases = { { "--ccilfx.hub.protocol=BAD", "Invalid HUB protocol" },
				{ "--ccilfx.hub.bis.CBSConnectivityDetails=Trades#TRADES#127.0.0.1#1#x", "Invalid CBS Connectivity Details" },
				{ clients(1, 2, 3, "x").replace("Limits#", "Bonds#"), "Invalid CBS Message Type Connectivity Details" } };
		for (String[] setting : cases) {
			// Each case gets its own folder, so logs do not mix.
			Hub hub = new Hub(Files.createTempDirectory(dir, "bad"), setting[0]);
			// Waits up to 60 seconds for the process to end.
			assertTrue(hub.process.waitFor(60, TimeUnit.SECONDS));
			assertNotEquals(0, hub.process.exitValue());
			assertTrue(hub.log().contains(setting[1]), setting[1]);
		}
		Hub none = new Hub(Files.createTempDirectory(dir, "none"), "--ccilfx.hub.protocol=NONE");
		await(() -> none.log().contains("Communication to PI and BIS is disabled"), "communication disabled");
		assertTrue(none.process.isAlive());
		none.stop();
	}

	@Test
	void archiveMovesOnlyAckedFilesAndANewDayRestartsTheMrnCounter() throws Exception {
		Files.createDirectories(dir.resolve("queue/HUB/TRADES/Acked"));
		Files.createDirectories(dir.resolve("queue/HUB/TRADES/Outbox"));
		Files.writeString(dir.resolve("queue/HUB/TRADES/Acked/A1_1.txt"), "acked");
		Files.writeString(dir.resolve("queue/HUB/TRADES/Outbox/O1_1.txt"), "waiting");
		// A counter file dated 2020 holding 500.
		Files.writeString(dir.resolve("20200101_HUB01_MRN_PIToBIS.txt"), "500");
		// A six-field Spring cron that runs the archive every second.
		Hub hub = new Hub(dir, "--ccilfx.hub.processedQueueMessageArchiveTime=* * * * * *", clients(1, 2, 3, "x")).started();
		await(() -> exists(dir, "queue/HUB/TRADES/Archived/A1_1.txt"), "A1 archived");
		assertFalse(exists(dir, "queue/HUB/TRADES/Acked/A1_1.txt"));
		assertTrue(exists(dir, "queue/HUB/TRADES/Outbox/O1_1.txt"));
		String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		String reply = hub.post("/hub/message-from-pi", HubTestSupport.message("AD03", "H1", ""));
		// The hub is stopped before its files are checked.
		hub.stop();
		// The first reference today is 000001, not 501.
		assertTrue(reply.contains("\"HUB01H" + today + "000001\""), reply);
		assertFalse(exists(dir, "20200101_HUB01_MRN_PIToBIS.txt"));
		assertTrue(exists(dir, today + "_HUB01_MRN_PIToBIS.txt"));
	}
}
