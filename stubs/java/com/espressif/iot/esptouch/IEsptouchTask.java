// Stand-in for the EspTouch SmartConfig library interface IEsptouchTask: only the members this app calls.
package com.espressif.iot.esptouch;

/**
 * Hands the router's Wi-Fi details to a device and waits for its answer. Blocks: call it off the
 * main thread.
 */
public interface IEsptouchTask {
    IEsptouchResult executeForResult();
}
