// Stand-in for the EspTouch SmartConfig library interface IEsptouchResult: only the members this app calls.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

/**
 * Outcome of IEsptouchTask.executeForResult.
 */
public interface IEsptouchResult {
    /** True when a device answered with its address. */
    boolean isSuc();

    /** The device's address when isSuc(), else null. */
    InetAddress getInetAddress();

    /** True when the waiting thread was interrupted before an answer came. */
    boolean isCancelled();
}
