package com.pelnenix.billingapp;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * What the code answers when no terminal listens, or when one sends no usable reply.
 */
public class TerminalFaultTest {

	@Test
	public void noTerminalGivesRetNokAndParsesNothing() {
		CSVMessage message = new CSVMessage();
		message.setCSV("earlier reply");

		assertEquals(TCPIPforECR.RET_NOK, new PlutusTransport().PL_SALE_TXN("1989", 2500L, message));
		assertEquals("", message.getCSV());
		assertEquals("", message.strTrackingID);
		assertEquals("", new BillingAppWrapper().PL_TRIGGER_TRANSACTION(4001, "1989,2500,,,,,TRUE,,,,"));
		assertEquals(TCPIPforECR.RET_NOK, new TCPIPforECR("127.0.0.1", 8082, "").CheckConnection());
	}

	@Test
	public void missingOrEmptyReplyIsAnError() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			CSVMessage message = new CSVMessage();
			assertEquals(TCPIPforECR.RET_RECEIVE_FAILED, exchange(server, new byte[0], message));
			assertEquals("", message.getCSV());
			assertEquals(TCPIPforECR.RET_TIMEOUT, exchange(server, new byte[] { 0x10, 0, 0x19, (byte) 0x97, 0, 0, 0, 0 }, message));
			assertEquals("", message.getCSV());
		}
	}

	// Answers one request with the given bytes, then closes the connection.
	private static int exchange(ServerSocket server, byte[] reply, CSVMessage message) throws Exception {
		Thread terminal = new Thread(() -> {
			try (Socket socket = server.accept()) {
				socket.getInputStream().read(new byte[TCPIPforECR.MAX_MESSAGE_LENGTH]);
				socket.getOutputStream().write(reply);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		terminal.start();
		int iResponse = new TCPIPforECR("127.0.0.1", server.getLocalPort(), "4001,1989,2500").SendRecieveMessage(message);
		terminal.join();
		return iResponse;
	}
}
