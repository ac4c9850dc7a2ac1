/*
 * Status and error codes as plain int constants, grouped by hundreds: general errors in the 50s,
 * connection and adapter codes from 100, receive from 200, send from 300, device listing from 400
 * and request/response codes from 500. No two constants share a value, so one int names one
 * status.
 */
package com.velrevan.unityandroidbluetoothlelib;

public class LinkStatusCode {
	public static final int RESPONSE_TIMEOUT_ERROR = 50;
	public static final int COMMAND_FORMAT_ERROR = 55;
	
	//Connection Messages
	public static final int CONNECTING = 100;
	public static final int CONNECTED_BELBEMEX = 105;
	public static final int CONNECTED_DIVE_CAN = 106;
	public static final int SCANNING = 110;
	public static final int FOUND_DEVICE = 115;
	public static final int CONNECT_DETAILS = 120;
	public static final int CONNECT_PREVIOUS = 125;
	public static final int ALREADY_CONNECTED = 180;
	/**
	 * Values here are out of numeric order: CONNECT_ERROR 160 follows ALREADY_CONNECTED 180, and
	 * SCAN_FOUND_NO_DEVICES_ERROR 175 sits between 170 and 180, so check the whole 100 range
	 * before adding a code.
	 */
	public static final int CONNECT_ERROR = 160;
	public static final int CONNECT_TIMEOUT_ERROR = 170;
	public static final int SCAN_ERROR = 190;
	public static final int SCAN_FOUND_NO_DEVICES_ERROR = 175;
	

	//Bluetooth error
	public static final int NO_IRDA_ADAPTER = 150;
	/**
	 * Both adapter codes, 150 and 151, also fall inside the connection range.
	 */
	public static final int NO_BLUETOOTH_RADIO = 151;

	//Receive Messages
	public static final int RECEIVING = 200;
	public static final int RECEIVE_COMPLETE = 205;
	public static final int RECEIVE_ERROR = 255;
	public static final int RECEIVE_FILE_WRITE_ERROR = 265;
	public static final int RECEIVE_CHECKSUM_ERROR = 270;
	public static final int RECEIVE_TIMEOUT = 275;

	//Send Messages
	public static final int SENDING = 305;
	public static final int SEND_COMPLETE = 310;
	public static final int SEND_SIZE_ERROR = 360;
	public static final int SEND_ERROR = 350;
	public static final int SEND_BEGIN_ERROR = 355;
	public static final int SEND_CRC_ERROR = 365;
	public static final int SEND_FILE_READ_ERROR = 370;
	public static final int SEND_FILE_VERSION_ERROR = 375;
	
	//List device buffer
	public static final int DEVICELISTING = 400;
	public static final int DEVICELIST_RESULT = 405;
	public static final int DEVICELIST_END = 410;
	public static final int DEVICELIST_ERROR = 425;	

	//UDS messages
	public static final int UDS_SENT = 500;
	/**
	 * The three request groups share one layout: x0 sent, x1 response, x5 error, x6 negative
	 * response, as in 500, 501, 505, 506.
	 */
	public static final int UDS_RESPONSE = 501;
	public static final int UDS_ERROR = 505;
	public static final int UDS_NEG_RES_ERROR = 506;
	
	//WDBI messages
	public static final int WDBI_SENT = 510;
	public static final int WDBI_RESPONSE = 511;
	public static final int WDBI_ERROR = 515;
	public static final int WDBI_NEG_RES_ERROR = 516;
	
	//RDBI messages
	public static final int RDBI_SENT = 520;
	public static final int RDBI_RESPONSE = 521;
	public static final int RDBI_ERROR = 525;
	public static final int RDBI_NEG_RES_ERROR = 526;
	
}
