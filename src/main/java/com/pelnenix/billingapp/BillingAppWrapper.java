/*
 * Forwards a billing transaction to a fixed local address: the type is put before the caller's
 * CSV, handed to TCPIPforECR, and the reply is read back from the CSVMessage passed to
 * SendRecieveMessage.
 */
package com.pelnenix.billingapp;

import java.util.logging.Logger;

public class BillingAppWrapper {

    private TCPIPforECR objTcpIpECR;
    private final static String hostIPAddress="127.0.0.1";
    private final static int hostPort=8082;
    public static Logger LOGGER=Logger.getLogger(BillingAppWrapper.class.getName());
    public String PL_TRIGGER_TRANSACTION(int iTransactionType, String strCSV){

        // Request is the transaction type followed by the caller's CSV payload
        String finalCSV=iTransactionType + "," + strCSV;
        // A new TCPIPforECR replaces the field on every call; for example, type 1 with "100,INR"
        // sends "1,100,INR".
        objTcpIpECR=new TCPIPforECR(hostIPAddress,hostPort,finalCSV);
        CSVMessage csvMessage=new CSVMessage();
        objTcpIpECR.SendRecieveMessage(csvMessage);
        return csvMessage.getCSV();
    }

}
