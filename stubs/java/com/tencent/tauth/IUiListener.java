// Stand-in for the Tencent QQ Open SDK interface IUiListener: only the members this app calls.
package com.tencent.tauth;

/**
 * Result of a QQ request. Exactly these three methods, as the app's QQHelper implements them.
 */
public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
