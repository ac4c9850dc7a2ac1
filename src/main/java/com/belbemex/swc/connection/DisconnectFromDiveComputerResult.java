/*
 * Public-field result of a disconnect attempt, with an error code and message.
 */
package com.belbemex.swc.connection;

public class DisconnectFromDiveComputerResult {

    public boolean Success;

    public int ErrorCode;

    public String ErrorMessage;

    public DisconnectFromDiveComputerResult(){
    }
}
