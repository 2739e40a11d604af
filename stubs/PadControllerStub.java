/*
 * Stand-in for the card payment terminal (the "PAD controller"), a device this machine does not have.
 * It listens on 127.0.0.1:8082 and serves one request per connection until stopped, as TCPIPforECR
 * opens one connection per request. Each reply is computed from the request it answers.
 *
 * Start it before the program with: java stubs/PadControllerStub.java
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class PadControllerStub {

	public static Logger LOGGER = Logger.getLogger(PadControllerStub.class.getName());

	private int iLastApprovalCode = 0;
	private int iLastInvoiceNumber = 0;
	private int iBatchID = 1;
	// Invoices of the open batch with their signed amounts; a settlement closes the batch.
	private final Map<String, Long> batch = new LinkedHashMap<>();
	// Invoices issued and not voided yet.
	private final Set<String> openInvoices = new HashSet<>();

	public static void main(String[] args) throws IOException {
		PadControllerStub terminal = new PadControllerStub();

		try (ServerSocket server = new ServerSocket(8082, 50, InetAddress.getByName("127.0.0.1"))) {
			LOGGER.info("payment terminal stand-in listening on 127.0.0.1:8082");
			while (true) {
				try (Socket socket = server.accept()) {
					terminal.serve(socket);
				} catch (EOFException e) {
					// A connection check opens and closes the connection without a request.
				} catch (IOException e) {
					LOGGER.warning("connection failed: " + e);
				}
			}
		}
	}

	// Request frame: 0x10 0x00 | function 0x0997 | data length (2 bytes) | CSV | 0xFF
	// Reply frame:   0x10 0x00 | function 0x1997 | error code 0 | data length (2 bytes) | CSV
	private void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[6];
		in.readFully(header);
		byte[] data = new byte[((header[4] & 0xFF) << 8) | (header[5] & 0xFF)];
		in.readFully(data);
		if (header[2] != 0x09 || header[3] != (byte) 0x97 || in.read() != 0xFF) {
			LOGGER.warning("not a billing data request");
			return;
		}

		String strRequest = new String(data, StandardCharsets.ISO_8859_1);
		String strReply = reply(strRequest.split(",", -1));
		LOGGER.info("request: " + strRequest + "\nreply: " + strReply);

		byte[] replyData = strReply.getBytes(StandardCharsets.ISO_8859_1);
		byte[] frame = new byte[8 + replyData.length];
		frame[0] = 0x10;
		frame[2] = 0x19;
		frame[3] = (byte) 0x97;
		frame[6] = (byte) (replyData.length >> 8);
		frame[7] = (byte) replyData.length;
		System.arraycopy(replyData, 0, frame, 8, replyData.length);
		socket.getOutputStream().write(frame);
	}

	// Request fields: type, BRN, amount, bank code, -, -, invoice, print cardholder name, ...
	private String reply(String[] fields) {
		String strBRN = field(fields, 1);

		switch (fields[0]) {
		case "4001":
			return approve(fields, "SALE", 1);
		case "4002":
			return approve(fields, "REFUND", -1);
		case "4007":
			// An authorisation only holds the amount; the sale complete brings it into the batch.
			return approve(fields, "PRE-AUTH", 0);
		case "4008":
			return approve(fields, "SALE COMPLETE", 1);
		case "4015":
			return approve(fields, "TIP ADJUST", 1);
		case "4006":
			String strInvoice = field(fields, 6);
			if (openInvoices.remove(strInvoice)) {
				batch.remove(strInvoice);
				return "Approved," + strBRN + "," + strInvoice + "," + field(fields, 2);
			}
			return "Declined," + strBRN + "," + strInvoice + ",INVALID INVOICE";
		case "6001":
			long lTotal = 0;
			for (long lAmount : batch.values()) {
				lTotal += lAmount;
			}
			String strSettlement = "APPROVED,SETTLEMENT," + strBRN + ",BATCH " + iBatchID
					+ ",COUNT " + batch.size() + ",TOTAL " + lTotal;
			batch.clear();
			iBatchID++;
			return strSettlement;
		case "6002":
			return "APPROVED,ACTIVATION," + strBRN;
		case "6003":
			return "APPROVED,INITIALIZATION," + strBRN;
		case "6004":
			return "APPROVED,CONNECTION CHECK," + strBRN;
		default:
			return "DECLINED,UNKNOWN TRANSACTION TYPE " + fields[0];
		}
	}

	// The 33 reply fields in the order CSVMessage.ParseCSVMessage reads them. The card side is
	// always the same test card.
	private String approve(String[] fields, String strName, int iSign) {
		String strAmount = field(fields, 2);
		String strApprovalCode = String.format("%06d", ++iLastApprovalCode);
		String strInvoice = String.format("%06d", ++iLastInvoiceNumber);
		openInvoices.add(strInvoice);
		if (iSign != 0) {
			batch.put(strInvoice, iSign * (strAmount.matches("-?\\d+") ? Long.parseLong(strAmount) : 0L));
		}
		LocalDateTime now = LocalDateTime.now();

		return String.join(",",
				field(fields, 1), strApprovalCode, "APPROVED", "XXXXXXXXXXXX1111", "XXXX",
				"TEST CARDHOLDER", "VISA", strInvoice, String.valueOf(iBatchID), "STUB0001",
				"0", strName, "STUB ACQUIRER", "MERCHANT0001", strApprovalCode,
				"CHIP", field(fields, 7), "STUB MERCHANT", "\"1, MAIN ROAD\"", "CITY",
				"STUB 1.0", field(fields, 3), "0", "0", "0",
				"0", "0", "", strAmount, "",
				"", now.format(DateTimeFormatter.ofPattern("ddMMyyyy")), now.format(DateTimeFormatter.ofPattern("HHmmss")));
	}

	private static String field(String[] fields, int i) {
		return i < fields.length ? fields[i] : "";
	}
}
