/*
 * Read outcome that defaults to failure, code -1 and empty data.
 */
package com.belbemex.swc.datalink;

public class DataLinkReadResult {
    public boolean Success = false;
    public int ErrorCode = -1;
    public String ErrorMessage = "";
    public byte[] Data = new byte[0];
}
