/*
 * Checks return codes and the cleared message when nothing listens on 8082, or when a local
 * ServerSocket acting as the terminal sends a bad or fragmented reply. Each exchange call sends
 * one request, answers it from a thread, then waits for that thread before returning, so calls on
 * one server run in turn.
 */
package com.pelnenix.billingapp;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * What the code answers when no terminal listens, or when one sends no usable reply.
 */
public class TerminalFaultTest {

	@Test
	public void noTerminalGivesRetNokAndParsesNothing() {
		CSVMessage message = new CSVMessage();
		message.setCSV("earlier reply");

		// Passes only while no stub is listening on 8082. The earlier reply text must be cleared
		// even though the call fails.
		assertEquals(TCPIPforECR.RET_NOK, new PlutusTransport().PL_SALE_TXN("1989", 2500L, message));
		assertEquals("", message.getCSV());
		assertEquals("", message.strTrackingID);
		assertEquals("", new BillingAppWrapper().PL_TRIGGER_TRANSACTION(4001, "1989,2500,,,,,TRUE,,,,"));
		assertEquals(TCPIPforECR.RET_NOK, new TCPIPforECR("127.0.0.1", 8082, "").CheckConnection());
	}

	// A reply frame with the 13 data bytes "APPROVED,1234".
	private static final byte[] FRAME = "\020\000\031\227\000\000\000\015APPROVED,1234".getBytes(StandardCharsets.ISO_8859_1);

	@Test
	public void missingOrEmptyReplyIsAnError() throws Exception {
		// Port 0 takes a free port, so these cases never clash with 8082.
		try (ServerSocket server = new ServerSocket(0)) {
			CSVMessage message = new CSVMessage();
			assertEquals(TCPIPforECR.RET_RECEIVE_FAILED, exchange(server, message, new byte[0]));
			assertEquals("", message.getCSV());
			// An 8-byte header that declares zero data bytes is a timeout, not a receive failure.
			// The reused message stays empty.
			assertEquals(TCPIPforECR.RET_TIMEOUT, exchange(server, message, new byte[] { 0x10, 0, 0x19, (byte) 0x97, 0, 0, 0, 0 }));
			assertEquals("", message.getCSV());
			// The terminal closes before all the data it declared has come.
			assertEquals(TCPIPforECR.RET_RECEIVE_FAILED, exchange(server, message, Arrays.copyOf(FRAME, 12)));
			assertEquals("", message.getCSV());
		}
	}

	@Test
	public void replyInPiecesIsReadWhole() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			CSVMessage message = new CSVMessage();
			// The cuts at byte 5 and byte 12 split both the header and the data, sent 200 ms
			// apart.
			assertEquals(TCPIPforECR.RET_OK, exchange(server, message, Arrays.copyOf(FRAME, 5),
					Arrays.copyOfRange(FRAME, 5, 12), Arrays.copyOfRange(FRAME, 12, FRAME.length)));
			// Parsing turns each comma into " ,".
			assertEquals("APPROVED ,1234", message.getCSV());
		}
	}

	// Answers one request with the given pieces, a moment apart, then closes the connection.
	private static int exchange(ServerSocket server, CSVMessage message, byte[]... reply) throws Exception {
		Thread terminal = new Thread(() -> {
			try (Socket socket = server.accept()) {
				// One read takes the request before any reply is sent.
				socket.getInputStream().read(new byte[TCPIPforECR.MAX_MESSAGE_LENGTH]);
				for (byte[] piece : reply) {
					socket.getOutputStream().write(piece);
					// The pause lets each piece arrive as a separate read.
					Thread.sleep(200);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		terminal.start();
		int iResponse = new TCPIPforECR("127.0.0.1", server.getLocalPort(), "4001,1989,2500").SendRecieveMessage(message);
		// Joining keeps the next exchange from accepting while this one still writes.
		terminal.join();
		return iResponse;
	}
}
