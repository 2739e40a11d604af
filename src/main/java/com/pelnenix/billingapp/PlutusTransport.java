/*
 * Builds comma-separated request strings for terminal operations, sends each to a fixed local host
 * and port through TCPIPforECR, and returns the integer code from SendRecieveMessage. Every PL_
 * method follows the same steps: put the numeric operation type first, log the request, create a
 * fresh TCPIPforECR, hand the caller's CSVMessage to SendRecieveMessage, and log the code and that
 * message's text. The sale, refund, preauth, tip adjust, sale complete and void methods then parse
 * the text, but only when the code is 0. main and the do* methods are examples that each run one
 * operation on a new thread and print the outcome.
 */
package com.pelnenix.billingapp;

import java.util.logging.Logger;

public class PlutusTransport {

	/**
	 * Replaced by every PL_ call, so it holds only the latest request's object. The do* helpers
	 * each create their own PlutusTransport inside their threads and so never share this field.
	 */
	private TCPIPforECR objTcpIpECR;


	// Transprot TCPIP parameter will come
	private static final String hostIPAddress = "127.0.0.1";
	/**
	 * Every request in this class goes to this loopback address and port.
	 */
	private static final int hostPort = 8082;

	// Transaction Types
	private static final int SALE_TXN_TYPE = 4001;
	/**
	 * Codes 4001 to 4015 lead the requests whose fields come from the caller; codes 6001 to 6004
	 * lead the fixed requests.
	 */
	private static final int VOID_TXN_TYPE = 4006;
	private static final int REFUND_TXN_TYPE = 4002;
	private static final int PREAUTH_TXN_TYPE = 4007;
	private static final int SALECOMPLETE_TXN_TYPE = 4008;
	private static final int TIPADJUST_TXN_TYPE = 4015;
	private static final int SETTLEMENT_TYPE = 6001;
	private static final int ACTIVATION_TXN_TYPE = 6002;
	private static final int INITIALIZATION_TXN_TYPE = 6003;
	private static final int CONNECTION_CHECK_TXN_TYPE = 6004;
	
	public static Logger LOGGER = Logger.getLogger(PlutusTransport.class.getName());
	
	/**
	 * Starts a sale on a background thread and returns at once; the JVM keeps running until that
	 * non-daemon thread finishes.
	 */
	public static void main(String[] args) {
		PlutusTransport plutusTransport = new PlutusTransport();
		
		plutusTransport.doSaleTransaction();
	}
	
	public void doAnyTriggerTransaction() {
	
		// Sends a hand-written body through PL_TriggerTransaction with the sale type, so the full
		// request becomes 4001,1234,10000,01,,,5678,TRUE,,,,. PL_TriggerTransaction never parses,
		// so only the code and raw text are printed.
		Thread th = new Thread() {
		
			public void run() {
				PlutusTransport plutusTransport = new PlutusTransport();
				
				String strCSV = "1234,10000,01,,,5678,TRUE,"
						  + ",,,";				

				System.out.println("request CSV: " + strCSV);

				CSVMessage message = new CSVMessage();
				message.setCSV(strCSV);
				int iResponse = plutusTransport.PL_TriggerTransaction(PlutusTransport.SALE_TXN_TYPE, message);

				System.out.println("response: "+ iResponse);
				System.out.println("response csvmessage: " + message.getCSV());
			}
		};
		
		th.start();
	}
	
	public void doSaleTransaction() {
		
		// Runs PL_SALE_TXN with fixed values 1989 and 2500, giving the request
		// 4001,1989,2500,,,,,TRUE,,,,. The message starts empty because PL_SALE_TXN does not read
		// its text when building the request.
		Thread th = new Thread() {
			
			public void run() {
				PlutusTransport plutusTransport = new PlutusTransport();
				
				CSVMessage message = new CSVMessage();
				message.setCSV("");
				
				String strBRN = "1989";
				long lAmount = 2500L;
							
				int iResponse = plutusTransport.PL_SALE_TXN(strBRN, lAmount, message);
				
				System.out.println("response: "+ iResponse);
				System.out.println("response csvmessage: " + message.getCSV());
			}
		};
		
		th.start();
	}
	
	/**
	 * strInvoiceNumber must be final to be used inside the anonymous thread class. It fills the
	 * seventh request field, next to the fixed values 1989, 2500 and bank code 01.
	 */
	public void doVoidTransaction(final String strInvoiceNumber) {
		
		Thread th = new Thread()
		{
			public void run()
			{
				PlutusTransport plutusTransport = new PlutusTransport();
				
				CSVMessage message = new CSVMessage();
				message.setCSV("");
				
				String strBRN = "1989";
				long lAmount = 2500L;
				String strBankCode = "01";
					
				int iResponse = plutusTransport.PL_VOID_TXN(strBRN, lAmount, strBankCode, strInvoiceNumber, message);	

				System.out.println("response: "+ iResponse);
				System.out.println("response csvmessage: " + message.getCSV());
			}
		};
		
		th.start();	
	}
	
	// Function to do any of the transaction
	public int PL_TriggerTransaction(long lTransactionType, CSVMessage csvMessage) {
		
		// Trigger: Caliing the PinePG Transaction with socket call
		String finalCSV = "";
		// Puts the type in front of the caller's text, so type 4001 with 1234,100 becomes
		// 4001,1234,100. The same CSVMessage supplies the request body and is then handed to
		// SendRecieveMessage.
		finalCSV = finalCSV + lTransactionType;
		finalCSV = finalCSV + "," + csvMessage.getCSV();

		LOGGER.info("request: " + finalCSV);

		objTcpIpECR = new TCPIPforECR(hostIPAddress, hostPort, finalCSV);

		// The next lines log csvMessage's text as the response string, so callers read the reply
		// from it after this returns. No parse method is called here.
		int response = objTcpIpECR.SendRecieveMessage(csvMessage);

		LOGGER.info("response code: " + response);
		LOGGER.info("response string: " + csvMessage.getCSV());
		
		return response;
	}

	// Function to do Sale Transaction
	public int PL_SALE_TXN(String strBRN, long lAmount, CSVMessage csvMessage) {
		
		// Trigger: Caliing the PinePG Transaction with socket call
		String finalCSV = "";
		// The request has twelve fields: type, BRN, amount, four empty fields, TRUE, then four
		// more empty fields. With BRN 1989 and amount 2500 it reads 4001,1989,2500,,,,,TRUE,,,,.
		// Each empty append still adds a comma, so removing one shifts every later field.
		finalCSV = finalCSV + PlutusTransport.SALE_TXN_TYPE;
		finalCSV = finalCSV + "," + strBRN;		
		finalCSV = finalCSV + "," + lAmount;
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "TRUE";													//PrintCardholderNameOnReceipt
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField1
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField2
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField3
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField4

		LOGGER.info("request: " + finalCSV);

		objTcpIpECR = new TCPIPforECR(hostIPAddress, hostPort, finalCSV);
		int response = objTcpIpECR.SendRecieveMessage(csvMessage);

		LOGGER.info("response code: " + response);
		LOGGER.info("response string: " + csvMessage.getCSV());

		// The reply is parsed into the named fields only on code 0; any other code returns without
		// parsing here.
		if (response == 0) {
			
			csvMessage.ParseCSVMessage();
		}
		
		return response;
	}
	
	// Function to do PinePG "Void Transaction TXN and Parse the response"
	public int PL_VOID_TXN(String strBRN, long lAmount, String strBankCode, String strInvoiceNumber, CSVMessage csvMessage) {
		
		// Trigger: Caliing the PinePG Transaction with socket call
		String finalCSV = "";
		// Unlike the sale layout, the bank code fills field 4 and the invoice number fills field
		// 7. For example, invoice 42 gives 4006,1989,2500,01,,,42,TRUE,,,,.
		finalCSV = finalCSV + PlutusTransport.VOID_TXN_TYPE;
		finalCSV = finalCSV + "," + strBRN;
		finalCSV = finalCSV + "," + lAmount;
		finalCSV = finalCSV + "," + strBankCode;
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + strInvoiceNumber;
		finalCSV = finalCSV + "," + "TRUE";													//PrintCardholderNameOnReceipt
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField1
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField2
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField3
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField4

		LOGGER.info("request: " + finalCSV);

		objTcpIpECR = new TCPIPforECR(hostIPAddress, hostPort, finalCSV);
		int response = objTcpIpECR.SendRecieveMessage(csvMessage);

		LOGGER.info("response code: " + response);
		LOGGER.info("response string: " + csvMessage.getCSV());
		// Void replies go through ParseVoidCSVMessage, which only sets bIsVoidSuccessful from the
		// first field and fills none of the named fields.
		if (response == 0) {
			
			csvMessage.ParseVoidCSVMessage();
		}
		
		return response;
	}

	
	// Function to do Refund Transaction
	public int PL_REFUND_TXN(String strBRN, long lAmount, CSVMessage csvMessage) {
		
		// Trigger: Caliing the PinePG Transaction with socket call
		String finalCSV = "";
		// Uses the same twelve-field layout as PL_SALE_TXN, with type 4002.
		finalCSV = finalCSV + PlutusTransport.REFUND_TXN_TYPE;
		finalCSV = finalCSV + "," + strBRN;
		finalCSV = finalCSV + "," + lAmount;
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "TRUE";													//PrintCardholderNameOnReceipt
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField1
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField2
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField3
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField4

		LOGGER.info("request: " + finalCSV);

		objTcpIpECR = new TCPIPforECR(hostIPAddress, hostPort, finalCSV);
		int response = objTcpIpECR.SendRecieveMessage(csvMessage);

		LOGGER.info("response code: " + response);
		LOGGER.info("response string: " + csvMessage.getCSV());

		if (response == 0) {
			
			csvMessage.ParseCSVMessage();
		}
		
		return response;
	}

	// Function to do TipAdjust Transaction
	public int PL_TIPADJUST_TXN(String strBRN, long lAmount, String strBankCode, String strInvoiceNumber, CSVMessage csvMessage) {
		
		// Trigger: Caliing the PinePG Transaction with socket call
		String finalCSV = "";
		// Uses the same layout as PL_VOID_TXN, with the bank code in field 4 and the invoice in
		// field 7, and type 4015. The reply is parsed with the full ParseCSVMessage instead of the
		// void parser.
		finalCSV = finalCSV + PlutusTransport.TIPADJUST_TXN_TYPE;
		finalCSV = finalCSV + "," + strBRN;
		finalCSV = finalCSV + "," + lAmount;
		finalCSV = finalCSV + "," + strBankCode;
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + strInvoiceNumber;
		finalCSV = finalCSV + "," + "TRUE";													//PrintCardholderNameOnReceipt
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField1
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField2
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField3
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField4

		LOGGER.info("request: " + finalCSV);

		objTcpIpECR = new TCPIPforECR(hostIPAddress, hostPort, finalCSV);
		int response = objTcpIpECR.SendRecieveMessage(csvMessage);

		LOGGER.info("response code: " + response);
		LOGGER.info("response string: " + csvMessage.getCSV());
		
		if (response == 0) {
			
			csvMessage.ParseCSVMessage();
		}
		
		return response;
	}

	// Function to do Preauth Transaction
	public int PL_PREAUTH_TXN(String strBRN, long lAmount, CSVMessage csvMessage) {
		
		// Trigger: Caliing the PinePG Transaction with socket call
		String finalCSV = "";
		// Uses the same layout as PL_SALE_TXN, with type 4007.
		finalCSV = finalCSV + PlutusTransport.PREAUTH_TXN_TYPE;
		finalCSV = finalCSV + "," + strBRN;
		finalCSV = finalCSV + "," + lAmount;
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "TRUE";													//PrintCardholderNameOnReceipt
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField1
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField2
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField3
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField4

		LOGGER.info("request: " + finalCSV);

		objTcpIpECR = new TCPIPforECR(hostIPAddress, hostPort, finalCSV);
		int response = objTcpIpECR.SendRecieveMessage(csvMessage);

		LOGGER.info("response code: " + response);
		LOGGER.info("response string: " + csvMessage.getCSV());
		
		if (response == 0) {
			
			csvMessage.ParseCSVMessage();
		}
		
		return response;
	}

	// Function to do "Sale Complete Transaction" and Parse the response
	public int PL_SALECOMPLETE_TXN(String strBRN, long lAmount, String strBankCode, String strInvoiceNumber, CSVMessage csvMessage) {
		
		// Trigger: Calling the PinePG Transaction with socket call
		String finalCSV = "";
		// Uses the same layout as PL_VOID_TXN, with type 4008, and the reply is parsed like a
		// sale.
		finalCSV = finalCSV + PlutusTransport.SALECOMPLETE_TXN_TYPE;
		finalCSV = finalCSV + "," + strBRN;
		finalCSV = finalCSV + "," + lAmount;
		finalCSV = finalCSV + "," + strBankCode;
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + "";
		finalCSV = finalCSV + "," + strInvoiceNumber;
		finalCSV = finalCSV + "," + "TRUE";													//PrintCardholderNameOnReceipt
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField1
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField2
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField3
		finalCSV = finalCSV + "," + "";														//strAdditionalTxnField4

		LOGGER.info("request: " + finalCSV);

		objTcpIpECR = new TCPIPforECR(hostIPAddress, hostPort, finalCSV);
		int response = objTcpIpECR.SendRecieveMessage(csvMessage);

		LOGGER.info("response code: " + response);
		LOGGER.info("response string: " + csvMessage.getCSV());
		if (response == 0) {
			
			csvMessage.ParseCSVMessage();
		}
		
		return response;
	}

	// Connection Check

	public int PL_CONNECTION_CHECK(CSVMessage csvMessage)
	{
		// Trigger: Calling the PinePG Transaction with socket call
		String finalCSV = CONNECTION_CHECK_TXN_TYPE + ",1234,100,,,,,TRUE,,,,";

		// The request above is fixed: 6004 followed by 1234, 100 and the same empty and TRUE
		// fields as a sale, so callers cannot vary it. The reply is logged but not parsed, and
		// only the code is returned.
		LOGGER.info("request: " + finalCSV);

        objTcpIpECR = new TCPIPforECR(hostIPAddress, hostPort, finalCSV);
		int response = objTcpIpECR.SendRecieveMessage(csvMessage);
		
		LOGGER.info("response code: " + response);
		LOGGER.info("response string: " + csvMessage.getCSV());
		
		return response;
	}

	// Activation PinePg

	public int PL_ACTIVATION(CSVMessage csvMessage)
	{

		// Trigger: Calling the PinePG Transaction with socket call
		String finalCSV = ACTIVATION_TXN_TYPE + ",1234,100,,,,,TRUE,,,,";

		// Sends the same fixed body as the connection check but with type 6002, and does not parse
		// the reply.
		LOGGER.info("request: " + finalCSV);

        objTcpIpECR = new TCPIPforECR(hostIPAddress, hostPort, finalCSV);
		int response = objTcpIpECR.SendRecieveMessage(csvMessage);
		
		LOGGER.info("response code: " +  response);
		LOGGER.info("response string: " + csvMessage.getCSV());
		
		return response;
	}

	// Initialization PinePG

	public int PL_INITIALIZATION(CSVMessage csvMessage)
	{

		// Trigger: Calling the PinePG Transaction with socket call
		String finalCSV = INITIALIZATION_TXN_TYPE + ",1234,100,,,,,TRUE,,,,";

		// Sends the same fixed body with type 6003, and does not parse the reply.
		LOGGER.info("request: " + finalCSV);

        objTcpIpECR = new TCPIPforECR(hostIPAddress, hostPort, finalCSV);
		int response = objTcpIpECR.SendRecieveMessage(csvMessage);
		
		LOGGER.info("response code: " + response);
		LOGGER.info("response string: " + csvMessage.getCSV());
		
		return response;
	}

	// Initiate a settlement function.

	public int PL_SETTLEMENT(CSVMessage csvMessage)
	{

		// Trigger: Calling the PinePG Transaction with socket call
		String finalCSV = SETTLEMENT_TYPE + ",1234,100,,,,,TRUE,,,,";

		// Sends the same fixed body with type 6001. Nothing is parsed, so the caller must read
		// csvMessage's text or call a parse method itself.
		LOGGER.info("request: " + finalCSV);

        objTcpIpECR = new TCPIPforECR(hostIPAddress, hostPort, finalCSV);

		int response = objTcpIpECR.SendRecieveMessage(csvMessage);
		
		LOGGER.info("response code: " + response);
		LOGGER.info("response string: " + csvMessage.getCSV());
		
		return response;
	}

	
	
}
