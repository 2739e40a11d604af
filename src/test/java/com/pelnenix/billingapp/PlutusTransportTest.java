/*
 * Starts the PadControllerStub program as a separate JVM once for the class, waits until it
 * accepts connections on port 8082, then drives PlutusTransport, TCPIPforECR and BillingAppWrapper
 * against it and checks the replies. The stub keeps its counters, open invoices and open batch
 * across connections, so all tests share that state: they compare receipt numbers with each other
 * rather than with fixed values, and the settlement test first closes whatever batch is open. The
 * assertions show that replies come back with each comma written as " ,".
 */
package com.pelnenix.billingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every job against the stand-in terminal, started as the README starts it.
 */
public class PlutusTransportTest {

	private static Process terminal;

	@BeforeClass
	public static void startTerminal() throws Exception {
		// The relative source path means the tests must run from the project root. Discarding the
		// output keeps a full pipe from blocking the stub.
		terminal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PadControllerStub.java")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Each probe connects and closes at once, which the stub takes as a connection check and
		// ignores.
		long lDeadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", 8082)) {
				return;
			} catch (IOException e) {
				// Stops waiting early if the stub has exited, for example when the port is taken,
				// and rethrows the last connect error.
				if (!terminal.isAlive() || System.currentTimeMillis() > lDeadline) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stopTerminal() throws Exception {
		terminal.destroy();
		// Waiting for exit frees port 8082, which TerminalFaultTest needs to find closed.
		terminal.waitFor();
	}

	@Test
	public void typedTransactionsParseTheReply() {
		PlutusTransport plutusTransport = new PlutusTransport();
		CSVMessage[] messages = { new CSVMessage(), new CSVMessage(), new CSVMessage(), new CSVMessage(), new CSVMessage() };

		assertEquals(0, plutusTransport.PL_SALE_TXN("1001", 2500L, messages[0]));
		assertEquals(0, plutusTransport.PL_REFUND_TXN("1002", 2600L, messages[1]));
		assertEquals(0, plutusTransport.PL_PREAUTH_TXN("1003", 2700L, messages[2]));
		// Uses the pre-auth's receipt number, so the pre-auth must be parsed first; the tip adjust
		// likewise refers to the sale in messages[0].
		assertEquals(0, plutusTransport.PL_SALECOMPLETE_TXN("1004", 2800L, "01", messages[2].strEDCROC, messages[3]));
		assertEquals(0, plutusTransport.PL_TIPADJUST_TXN("1005", 2900L, "01", messages[0].strEDCROC, messages[4]));

		// Message i carries tracking ID 1001+i and amount 2500+100*i, so message 4 has 1005 and
		// 2900.
		for (int i = 0; i < messages.length; i++) {
			assertEquals(String.valueOf(1001 + i), messages[i].strTrackingID);
			assertEquals("APPROVED", messages[i].strHostResponse);
			// Field 29 stands after a quoted merchant address that holds a comma.
			assertEquals(String.valueOf(2500 + 100 * i), messages[i].strAmountProcessedOrAmountLoadedOrAmountVoided);
			assertFalse(messages[i].strEDCROC.isEmpty());
		}
		// The stub numbers invoices from a counter, so two approvals never share a receipt number.
		assertNotEquals(messages[0].strEDCROC, messages[1].strEDCROC);
	}

	@Test
	public void voidSucceedsOnlyForAnIssuedInvoice() {
		PlutusTransport plutusTransport = new PlutusTransport();
		CSVMessage sale = new CSVMessage();
		plutusTransport.PL_SALE_TXN("2001", 1500L, sale);

		CSVMessage voided = new CSVMessage();
		assertEquals(0, plutusTransport.PL_VOID_TXN("2001", 1500L, "01", sale.strEDCROC, voided));
		assertTrue(voided.getCSV(), voided.bIsVoidSuccessful);

		CSVMessage neverIssued = new CSVMessage();
		// The stub declines any invoice that is not open, and the call still returns 0.
		assertEquals(0, plutusTransport.PL_VOID_TXN("2002", 1500L, "01", "999999", neverIssued));
		assertFalse(neverIssued.getCSV(), neverIssued.bIsVoidSuccessful);
	}

	@Test
	public void mainSellsAndTheVoidHelperVoids() throws Exception {
		CSVMessage sale = new CSVMessage();
		// Makes an open invoice for the void helper to void.
		new PlutusTransport().PL_SALE_TXN("2101", 1200L, sale);

		String strSold = printedReply(() -> PlutusTransport.main(new String[0]));
		assertTrue(strSold, strSold.matches("1989 ,\\d+ ,APPROVED ,.* ,SALE ,.* ,2500 ,.*"));
		// The stub echoes the request's tracking ID and amount, so the helper must have sent 1989
		// and 2500, not the sale's 1200.
		assertEquals("Approved ,1989 ," + sale.strEDCROC + " ,2500", printedReply(() -> new PlutusTransport().doVoidTransaction(sale.strEDCROC)));
	}

	// Runs a helper that prints the reply from its own thread, and returns that reply.
	private static String printedReply(Runnable helper) throws InterruptedException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			helper.run();
			long lDeadline = System.currentTimeMillis() + 10000;
			// The \R requires a complete line, so a reply still being printed is not taken. The
			// wait ends after 10 s.
			while (!printed.toString().matches("(?s).*response csvmessage: .*\\R") && System.currentTimeMillis() < lDeadline) {
				Thread.sleep(50);
			}
		} finally {
			// Restoring in finally keeps a failed helper from leaving System.out redirected.
			System.setOut(out);
		}
		// The greedy match removes everything up to the last marker, so only the final reply is
		// returned.
		return printed.toString().replaceFirst("(?s).*response csvmessage: ", "").trim();
	}

	@Test
	public void triggerSendsTheCallersFieldsAndLeavesTheReplyUnparsed() {
		CSVMessage message = new CSVMessage();
		message.setCSV("3001,4200,01,,,5678,TRUE,,,,");

		// The reply starts with 3001, so the caller's first field is sent as the tracking ID.
		assertEquals(0, new PlutusTransport().PL_TriggerTransaction(4001, message));
		assertTrue(message.getCSV(), message.getCSV().startsWith("3001 ,"));
		assertTrue(message.getCSV(), message.getCSV().contains(" ,4200 ,"));
		assertEquals("", message.strTrackingID);
	}

	@Test
	public void settlementAndTerminalOperationsAnswer() {
		PlutusTransport plutusTransport = new PlutusTransport();
		CSVMessage message = new CSVMessage();
		// Closes whatever batch the other tests left open.
		assertEquals(0, plutusTransport.PL_SETTLEMENT(message));
		plutusTransport.PL_SALE_TXN("5001", 1000L, new CSVMessage());
		plutusTransport.PL_SALE_TXN("5002", 3000L, new CSVMessage());

		// Two sales of 1000 and 3000 give COUNT 2 and TOTAL 4000.
		assertEquals(0, plutusTransport.PL_SETTLEMENT(message));
		assertTrue(message.getCSV(), message.getCSV().contains("COUNT 2 ,TOTAL 4000"));
		assertEquals(0, plutusTransport.PL_ACTIVATION(message));
		// The stub echoes the request's tracking ID, so 1234 is the value these methods send.
		assertEquals("APPROVED ,ACTIVATION ,1234", message.getCSV());
		assertEquals(0, plutusTransport.PL_INITIALIZATION(message));
		assertEquals("APPROVED ,INITIALIZATION ,1234", message.getCSV());
		assertEquals(0, plutusTransport.PL_CONNECTION_CHECK(message));
		assertEquals("APPROVED ,CONNECTION CHECK ,1234", message.getCSV());
		assertEquals(TCPIPforECR.RET_OK, new TCPIPforECR("127.0.0.1", 8082, "").CheckConnection());
	}

	@Test
	public void wrapperReturnsTheTerminalsReply() {
		assertEquals("APPROVED ,CONNECTION CHECK ,7001",
				new BillingAppWrapper().PL_TRIGGER_TRANSACTION(6004, "7001,100,,,,,TRUE,,,,"));
	}
}
