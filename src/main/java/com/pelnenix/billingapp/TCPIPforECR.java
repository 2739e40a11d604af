package com.pelnenix.billingapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP/IP communication stream
 */
public class TCPIPforECR {

    //Return codes
    public static final int RET_OK = 0;
    public static final int RET_NOK = -1;
    public static final int RET_TIMEOUT = -2;
    public static final int RET_SEND_FAILED = -3;
    public static final int RET_RECEIVE_FAILED = -4;
    public static final int RET_CONNECT_FAILED = -5;

    //Protocol message length
    public static final int MAX_MESSAGE_LENGTH = 2048;

    //Ultra functions
    public static final int PLUTUS_BILLING_DATA_REQ = 0x0997;
    public static final int PLUTUS_BILLING_DATA_RES = 0x1997;

    public Socket mmSocket;

    String m_szHostIP;
    int m_usHostPort;
    boolean m_bConnected;
    public String m_strCSV;

    InputStream mmInputStream;
    OutputStream mmOutputStream;

    public TCPIPforECR() {
        m_szHostIP = "0.0.0.0";
        m_usHostPort = 0;
        m_bConnected = false;
        m_strCSV = "";
    }

    public TCPIPforECR(String hostIP, int hostPort, String strCSV) {
        m_szHostIP = hostIP;
        m_usHostPort = hostPort;
        m_bConnected = false;
        m_strCSV = strCSV;
    }

    /**
     * SendRecieveMessage
     * Send the CSV message to PAD controller, then receive response for it.
     */
    public int SendRecieveMessage(CSVMessage csvMessage) {

        // The request body comes from m_strCSV set at construction. csvMessage only receives the
        // response.
        char[] chCSV = m_strCSV.toCharArray();
        byte[] byteCSV = new byte[MAX_MESSAGE_LENGTH];
        int it = 0;
        for(it = 0; it < chCSV.length; it++) {
            // Each char keeps only its low 8 bits, so characters above 0xFF do not survive. The
            // loop throws if the CSV is longer than MAX_MESSAGE_LENGTH characters.
            byteCSV[it] = (byte)(chCSV[it] & 0xff);
        }
        int dataLength = chCSV.length;


        if (!ConnectPADController())
        {
            //Device is unavailable
            csvMessage.setCSV("");
            return RET_NOK;
        }

        int response;
        try {
            response = SendECRTxn(byteCSV, dataLength, csvMessage);
            PlutusTransport.LOGGER.info("response in TCPIPforECR: " + csvMessage.getCSV());
        } finally {
            // Each transaction opens and closes its own connection.
            DisconnectPADController();
        }
        return response;
    }

    public int CheckConnection() {
        if (!ConnectPADController()) {
            //Device is unavailable
            return RET_NOK;
        }

        DisconnectPADController();
        return RET_OK;
    }

    /**
     * ConnectPADController
     * Connect PAD controller
     */
    public boolean ConnectPADController() {
        boolean result = true;

        // If already connected this returns true without opening a new socket.
        if (m_bConnected == false) {
            try {
                InetAddress serverAddr = InetAddress.getByName(m_szHostIP);
                mmSocket = new Socket(serverAddr, m_usHostPort);
                mmSocket.setReceiveBufferSize(6000);
                // Reads block at most 180000 ms, then throw SocketTimeoutException, which the
                // callers map to RET_TIMEOUT. The Socket constructor's connect has no timeout set
                // here.
                mmSocket.setSoTimeout(180000); //3 minutes time out

                if (mmSocket.isConnected()) {
                    mmInputStream = mmSocket.getInputStream();
                    mmOutputStream = mmSocket.getOutputStream();

                    m_bConnected = true;
                }
            } catch (NullPointerException e) {
                result = false;
                e.printStackTrace();
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * DisconnectPADController
     * Disconnect PAD controller
     */
    public boolean DisconnectPADController() {
        // This returns false when there was no open connection.
        boolean result = false;

        try {
            if (m_bConnected) {
                if (null != mmSocket) {
                    // Closing the socket also closes its streams, so the later close calls are
                    // repeats.
                    mmSocket.close();
                }
                if (null != mmInputStream) {
                    mmInputStream.close();
                }
                if (null != mmOutputStream) {
                    mmOutputStream.close();
                }
                m_bConnected = false;
                result = true;
            }
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * sendDataToPADController
     * Send data to PAD
     */
    public int sendDataToPADController(byte[] dataBuffer, int dataLength) {
        int result = RET_NOK;

        // ConnectPADController must have succeeded first, otherwise this returns RET_NOK without
        // writing.
        if (m_bConnected == false) {
            return result;
        }

        try {
            mmOutputStream.write(dataBuffer, 0, dataLength);
            mmOutputStream.flush();

            result = RET_OK;
        } catch (SocketTimeoutException soe) {
            soe.printStackTrace();
            result = RET_TIMEOUT;
        } catch (IOException e) {
            result = RET_NOK;
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            result = RET_NOK;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * receiveDataFromPADController
     * Receive data from PAD controller
     */
    public int receiveDataFromPADController(byte[] dataBuffer, int[] dataLength) {
        int result = RET_NOK;


        if (m_bConnected == false) {
            return result;
        }

        try {
            // The response may come in pieces, so reading goes on until the 8-byte header and the
            // data length it declares are in, or the buffer is full. End of stream before that
            // returns -1, which becomes RET_NOK.
            dataLength[0] = mmInputStream.read(dataBuffer);
            int nRead = dataLength[0];
            while (nRead > 0 && dataLength[0] < dataBuffer.length && (dataLength[0] < 8
                    || dataLength[0] < 8 + (((dataBuffer[6] & 0xFF) << 8) | (dataBuffer[7] & 0xFF)))) {
                nRead = mmInputStream.read(dataBuffer, dataLength[0], dataBuffer.length - dataLength[0]);
                dataLength[0] += Math.max(nRead, 0);
            }
            result = (nRead > 0 ? RET_OK : RET_NOK);
        } catch (SocketTimeoutException soe) {
            soe.printStackTrace();
            result = RET_TIMEOUT;
        } catch (IOException e) {
            result = RET_NOK;
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            result = RET_NOK;
            e.printStackTrace();
        }
        return result;
    }


    /**
     * SendECRTxn
     * Send command to PAD controller, then receive response for it.
     * <p>
     * Request structure
     * +--------------------------------------------------------------+
     * | 0x10 0x00 | Function | Data Length | Data          |  0xFF   |
     * +--------------------------------------------------------------+
     * <p>
     * Response structure
     * +--------------------------------------------------------------+
     * | Header | Function | Error Code | Data Length | Data          |
     * +--------------------------------------------------------------+
     * <p>
     * Header (2bytes)
     * Function (2bytes): Function code
     * Error Code (2bytes): Error from controller
     * Data Length (2bytes): Length of data field
     * Data : CSV format
     */
    public int SendECRTxn(byte[] byteCSV, int nDataLength, CSVMessage csvMessage) {
        int nResult;
        int nFuncCode = 0;    //< Function code in the protocol
        int nErrCode = 0;    //< Error code in the protocol
        String strResponse = ""; //< Response data
        byte[] chResponse = new byte[MAX_MESSAGE_LENGTH];
        byte chBuffer[] = new byte[MAX_MESSAGE_LENGTH];
        int nOffset = 0;

        if (nDataLength > MAX_MESSAGE_LENGTH - 7) {
            //Frame would exceed the protocol message length
            csvMessage.setCSV("");
            return RET_SEND_FAILED;
        }

        //Header
        chBuffer[nOffset++] = 0x10;
        chBuffer[nOffset++] = 0x00;
        //Function
        chBuffer[nOffset++] = (byte) ((PLUTUS_BILLING_DATA_REQ >> 8) & 0xFF);
        chBuffer[nOffset++] = (byte) (PLUTUS_BILLING_DATA_REQ & 0xFF);
        //DataLength
        chBuffer[nOffset++] = (byte) ((nDataLength >> 8) & 0xFF);
        chBuffer[nOffset++] = (byte) (nDataLength & 0xFF);
        //Copy data part
        for (int i = 0; i < nDataLength; ++i) {
            chBuffer[nOffset + i] = byteCSV[i];
        }
        nOffset += nDataLength;
        //ETX
        chBuffer[nOffset++] = (byte) 0xFF;

        nResult = sendDataToPADController(chBuffer, nOffset);

        if (nResult != RET_OK) {
            //Failed to send data
            csvMessage.setCSV("");
            return RET_SEND_FAILED;
        }

        // Out-parameter for the byte count read.
        int[] dataLength = new int[1];

        nResult = receiveDataFromPADController(chResponse, dataLength);

        if (nResult != RET_OK) {
            //Failed to receive data
            csvMessage.setCSV("");
            return RET_RECEIVE_FAILED;
        }

        // Response fields are big-endian pairs at fixed offsets: function 2-3, error code 4-5,
        // data length 6-7. Header bytes 0-1 are not inspected.
        nFuncCode = (chResponse[2] & 0xFF) << 8;
        nFuncCode = nFuncCode | (chResponse[3] & 0xFF);
        nErrCode = (chResponse[4] & 0xFF) << 8;
        nErrCode = nErrCode | (chResponse[5] & 0xFF);
        nDataLength = (chResponse[6] & 0xFF) << 8;
        nDataLength = nDataLength | (chResponse[7] & 0xFF);

        if (nFuncCode != PLUTUS_BILLING_DATA_RES || nErrCode != 0) {
            //Controller reported an error, or answered another function
            csvMessage.setCSV("");
            return RET_NOK;
        }

        // The declared length must fit after the 8-byte header, so it can be at most 2040 here.
        if (nDataLength > chResponse.length - 8) {
            //Data length exceeds the response buffer
            csvMessage.setCSV("");
            return RET_RECEIVE_FAILED;
        }

        if (nDataLength > 0) {
            for (int i = 0; i < nDataLength; ++i) {
                char chData = (char) (chResponse[i + 8] & 0xFF);
                // A space is inserted before every comma, e.g. "a,b" becomes "a ,b".
                if (chData == ',') {
                    strResponse = strResponse + " ";
                }
                strResponse = strResponse + chData;
            }
            csvMessage.setCSV(strResponse);

        } else {
            //Data is unavailable
            csvMessage.setCSV("");
            // An empty data field is reported as RET_TIMEOUT, not RET_OK.
            return RET_TIMEOUT;
        }

        return RET_OK;
    }
}
