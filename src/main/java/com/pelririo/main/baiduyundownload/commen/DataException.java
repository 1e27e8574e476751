/*
 * Checked exception that carries a message and an integer error code, which defaults to -1. Every
 * construction logs both at debug level.
 */
package com.pelririo.main.baiduyundownload.commen;

public class DataException extends Exception {

    private String message;
    private int errCode = -1;
    public DataException(int errCode, String message) {
        this.message = message;
        this.errCode = errCode;
        LogUtil.logDebug("new DataException", message +"(errCode:"+errCode+")");
    }

    public DataException(String message) {
        this(-1, message);
    }

    public int getErrCode() {
        return errCode;
    }

    /**
     * Returns only the message, without the class-name prefix that Throwable's own toString adds.
     */
    public String toString() {
        return this.message;
    }

    public String getMessage() {
        return this.message;
    }
}
