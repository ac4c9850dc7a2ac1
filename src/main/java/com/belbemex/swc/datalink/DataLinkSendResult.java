/*
 * Send outcome that defaults to failure with error code -1.
 */
package com.belbemex.swc.datalink;

public class DataLinkSendResult {
    public boolean Success = false;
    public int ErrorCode = -1;
    public String ErrorMessage = "";
}
