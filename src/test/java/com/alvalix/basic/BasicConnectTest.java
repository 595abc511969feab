/*
 * Checks BasicConnect against a local AdServer that is started once for the class and stopped
 * after it. get returns a file's bytes, and post returns the server's reply as text. On failure,
 * get gives an empty array and post gives the text "null".
 */
package com.alvalix.basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AdServer;

public class BasicConnectTest {

	private static AdServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which base() then reports.
		server = new AdServer(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void getReturnsTheBody() throws Exception {
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/files/splash.png")), BasicConnect.get(server.base() + "/files/splash.png"));
	}

	@Test
	public void postSendsDataAndReturnsTheAnswer() {
		assertEquals("{\"code\": 204, \"imp\": []}\n", BasicConnect.post(server.base() + "/ad", "{\"adspotId\":\"failing\"}"));
	}

	@Test
	public void errorsGiveEmptyResults() {
		assertEquals(0, BasicConnect.get("not a url").length);
		assertEquals(0, BasicConnect.get(server.base() + "/files/lost.png").length);
		// An unknown adspot gets a 404, which post turns into "null".
		assertEquals("null", BasicConnect.post(server.base() + "/ad", "{\"adspotId\":\"unknown\"}"));
		// The tracking path answers 200 with no body, yet post still returns "null", so an empty
		// reply counts like a failure.
		assertEquals("null", BasicConnect.post(server.base() + "/track/imp", ""));
	}

	@Test
	public void showHexStringPrintsBytes() {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// System.err is swapped for a buffer and restored in finally, so a failing call never
		// leaves later tests writing into it.
		System.setErr(new PrintStream(out, true));
		try {
			BasicConnect.showHexString(new byte[] {0x01, (byte) 0xAB});
		} finally {
			System.setErr(err);
		}
		// Each byte prints as 0x and two upper-case hex digits followed by a comma and space, then
		// one line ends.
		assertEquals("showHexString=0x01, 0xAB, " + System.lineSeparator(), out.toString());
	}
}
