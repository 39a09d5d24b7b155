/*
 * Pairs a billing response code with an optional message; code 0 counts as success and any other
 * code as failure.
 */
package com.renralia.joshige.chkai.util;

public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message leaves mMessage null, and toString then prints "IabResult:
        // null".
        if (message != null && message.trim().length() != 0) {
            mMessage =  message;
        }
    }
    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == 0; }
    public boolean isFailure() { return !isSuccess(); }
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
