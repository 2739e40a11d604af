/*
 * Holds one comma-separated request or reply string and unpacks a reply into public string fields.
 * The text is stored with setCSV (or by whatever else writes strCSV), and both parsers read
 * strCSV, so it must be set before either parser runs. ParseCSVMessage copies pieces 1 to 33 by
 * position into the named fields, while ParseVoidCSVMessage only decides bIsVoidSuccessful from
 * the first piece. Fields keep their previous values when a reply has fewer pieces, and PrintData
 * dumps them to standard output.
 */
package com.pelnenix.billingapp;

public class CSVMessage {
	
	
	// CSV is a generic CSV type message
	private String strCSV = "";
	/**
	 * Filled only by ParseCSVMessage, each from a fixed 1-based position of the reply: this field
	 * takes position 1, the next takes 2, and so on in declaration order up to
	 * strTimeOfTransaction at 33. All start as empty strings.
	 */
	public String strTrackingID = "";
	public String strApprovalCode= "";
	public String strHostResponse = "";
	public String strCardNumber = "";
	public String strExpirationDate = "";
	public String strCardholderName = "";
	public String strCardType = "";
	public String strEDCROC = "";
	public String strEDCBatchID = "";
	public String strTerminalID = "";
	public String strLoyaltyPointsAwarded = "";
	public String strRemark = "";
	public String strTransactionAcquirerName = "";
	public String strMerchantID= "";
	public String strRetrievalReferenceNumber = "";
	public String strCardEntryMode = "";
	public String strPrintCardholderNameOnReceipt = "";
	public String strMerchantName = "";
	public String strMerchantAddress = "";
	public String strMerchantCity = "";
	public String strPlutusVersion = "";
	public String strAcquiringBankCode = "";
	public String strRedeemedAmount = "";
	public String strPaybackRedeemedPoints = "";
	public String strPaybackAvailableAmount = "";
	public String strPaybackAvailablePoints = "";
	public String strPaybackBalancePoints = "";
	public String strRFU1OrCouponCodeOrLoyaltyCardNumber = "";
	public String strAmountProcessedOrAmountLoadedOrAmountVoided = "";
	public String strRFU3 = "";
	public String strRFU4 = "";
	public String strDateOfTransaction = "";
	public String strTimeOfTransaction = "";
	/**
	 * Set only by ParseVoidCSVMessage, and only ever to true, so a reply that is not approved
	 * leaves whatever value the flag already had.
	 */
	public boolean bIsVoidSuccessful = false;		
	
	// Function to set CSV message
	public void setCSV(String sCSV) {
		// Replaces the stored text but does not clear fields parsed from earlier text, so parse
		// again to refresh them.
		strCSV = sCSV;
	}
	
	// Function to get CSV message
	public String getCSV() {
		return strCSV;
	}
	
	// Function to Parse CSV message
	public void ParseVoidCSVMessage() {
		// Spliting: ',' as delimiter and avoiding ',' inside two '"'
		String[] splittedCSV = strCSV.split(",(?=([^\"]|\"[^\"]*\")*$)");
		
		// The lookahead in the split above breaks on a comma only when an even number of quotes
		// follows it, so a,"b,c",d gives three pieces. String.split also drops trailing empty
		// pieces, so Approved,, yields one element. This loop then trims each piece and strips one
		// leading and one trailing quote, turning "b,c" into b,c.
		for (int i=0; i<splittedCSV.length; ++i) {
			// Triming the leading and ending spaces
			splittedCSV[i] = splittedCSV[i].trim(); 
			// Removing starting and ending double quotes from the splittedString
			splittedCSV[i] = splittedCSV[i].replaceAll("^\"|\"$", "");
		}
		
		// The comparison ignores case, so approved or APPROVED also match. An empty strCSV still
		// splits into one empty element, which fails the match instead of causing an index error.
		if (    (splittedCSV.length >= 1) &&
				(splittedCSV[0].compareToIgnoreCase("Approved") == 0) ) {
			
			bIsVoidSuccessful = true;
		}
	}
	
	/**
	 * Prints each parsed reply field on its own line, labelled with the field name; it prints
	 * neither the raw strCSV nor bIsVoidSuccessful.
	 */
	public void PrintData() {
		
		System.out.println("strTrackingID: " + strTrackingID);
		System.out.println("strApprovalCode: " + strApprovalCode);
		System.out.println("strHostResponse: " + strHostResponse);
		System.out.println("strCardNumber: " + strCardNumber);
		System.out.println("strExpirationDate: " + strExpirationDate);
		System.out.println("strCardholderName: " + strCardholderName);
		System.out.println("strCardType: " + strCardType);
		System.out.println("strEDCROC: " + strEDCROC);
		System.out.println("strEDCBatchID: " + strEDCBatchID);
		System.out.println("strTerminalID: " + strTerminalID);
		System.out.println("strLoyaltyPointsAwarded: " + strLoyaltyPointsAwarded);
		System.out.println("strRemark: " + strRemark);
		System.out.println("strTransactionAcquirerName: " + strTransactionAcquirerName);
		System.out.println("strMerchantID: " + strMerchantID);
		System.out.println("strRetrievalReferenceNumber: " + strRetrievalReferenceNumber);
		System.out.println("strCardEntryMode: " + strCardEntryMode);
		System.out.println("strPrintCardholderNameOnReceipt: " + strPrintCardholderNameOnReceipt);
		System.out.println("strMerchantName: " + strMerchantName);
		System.out.println("strMerchantAddress: " + strMerchantAddress);
		System.out.println("strMerchantCity: " + strMerchantCity);
		System.out.println("strPlutusVersion: " + strPlutusVersion);
		System.out.println("strAcquiringBankCode: " + strAcquiringBankCode);
		System.out.println("strRedeemedAmount: " + strRedeemedAmount);
		System.out.println("strPaybackRedeemedPoints: " + strPaybackRedeemedPoints);
		System.out.println("strPaybackAvailableAmount: " + strPaybackAvailableAmount);
		System.out.println("strPaybackAvailablePoints: " + strPaybackAvailablePoints);
		System.out.println("strPaybackBalancePoints: " + strPaybackBalancePoints);
		System.out.println("strRFU1OrCouponCodeOrLoyaltyCardNumber: " + strRFU1OrCouponCodeOrLoyaltyCardNumber);
		System.out.println("strAmountProcessedOrAmountLoadedOrAmountVoided: " + strAmountProcessedOrAmountLoadedOrAmountVoided);
		System.out.println("strRFU3: " + strRFU3);
		System.out.println("strRFU4: " + strRFU4);
		System.out.println("strDateOfTransaction: " + strDateOfTransaction);
		System.out.println("strTimeOfTransaction: " + strTimeOfTransaction);
	}
	
	// Function to Parse CSV message
	public void ParseCSVMessage() {
		// Spliting: ',' as delimiter and avoiding ',' inside two '"'
		String[] splittedCSV = strCSV.split(",(?=([^\"]|\"[^\"]*\")*$)");
		
		// Uses the same split, trim and quote stripping as ParseVoidCSVMessage, then assigns each
		// piece as it goes. Fields past the last piece keep their earlier values, because split
		// drops trailing empties and nothing here resets them.
		for (int i=0; i<splittedCSV.length; ++i) {
			// Triming the leading and ending spaces
			splittedCSV[i] = splittedCSV[i].trim(); 
			// Removing starting and ending double quotes from the splittedString
			splittedCSV[i] = splittedCSV[i].replaceAll("^\"|\"$", "");
			
			// Turns the 0-based index into a 1-based position, so index 0 fills strTrackingID.
			// Pieces beyond position 33 match no case and are ignored.
			switch (i+1) {
			
			case 1: 						
				strTrackingID = splittedCSV[i];
				break;
			case 2:							
				strApprovalCode = splittedCSV[i];
				break;
			case 3:         								
				strHostResponse = splittedCSV[i];
				break;
			case 4: 							
				strCardNumber = splittedCSV[i];
				break;
			case 5: 								
				strExpirationDate = splittedCSV[i];
				break;
			case 6: 								
				strCardholderName = splittedCSV[i];
				break;
			case 7: 								
				strCardType = splittedCSV[i];
				break;
			case 8: 								
				strEDCROC = splittedCSV[i];
				break;
			case 9: 								
				strEDCBatchID = splittedCSV[i];
				break;
			case 10: 								
				strTerminalID = splittedCSV[i];
				break;
			case 11: 								
				strLoyaltyPointsAwarded = splittedCSV[i];
				break;
			case 12: 								
				strRemark = splittedCSV[i];
				break;
			case 13: 								
				strTransactionAcquirerName = splittedCSV[i];
				break;
			case 14: 								
				strMerchantID = splittedCSV[i];
				break;
			case 15: 								
				strRetrievalReferenceNumber = splittedCSV[i];
				break;
			case 16: 								
				strCardEntryMode = splittedCSV[i];
				break;
			case 17: 								
				strPrintCardholderNameOnReceipt = splittedCSV[i];
				break;
			case 18: 								
				strMerchantName = splittedCSV[i];
				break;
			case 19: 								
				strMerchantAddress = splittedCSV[i];
				break;
			case 20: 								
				strMerchantCity = splittedCSV[i];
				break;
			case 21: 								
				strPlutusVersion = splittedCSV[i];
				break;
			case 22: 								
				strAcquiringBankCode = splittedCSV[i];
				break;
			case 23: 								
				strRedeemedAmount = splittedCSV[i];
				break;
			case 24: 								
				strPaybackRedeemedPoints = splittedCSV[i];
				break;
			case 25: 								
				strPaybackAvailableAmount = splittedCSV[i];
				break;
			case 26: 								
				strPaybackAvailablePoints = splittedCSV[i];
				break;
			case 27: 								
				strPaybackBalancePoints = splittedCSV[i];
				break;
			case 28: 								
				strRFU1OrCouponCodeOrLoyaltyCardNumber = splittedCSV[i];
				break;
			case 29: 								
				strAmountProcessedOrAmountLoadedOrAmountVoided = splittedCSV[i];
				break;
			case 30: 								
				strRFU3 = splittedCSV[i];
				break;
			case 31: 								
				strRFU4 = splittedCSV[i];
				break;
			case 32: 								
				strDateOfTransaction = splittedCSV[i];
				break;
			case 33: 								
				strTimeOfTransaction = splittedCSV[i];
				break;
			}
		}
	}

}
