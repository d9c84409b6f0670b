// Stand-in for the Tencent QQ Open SDK class UiError: only the members this app calls.
package com.tencent.tauth;

/**
 * What went wrong in a QQ request, handed to IUiListener.onError.
 */
public class UiError {
    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
