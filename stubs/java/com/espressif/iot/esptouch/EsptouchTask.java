// Stand-in for the EspTouch SmartConfig library class EsptouchTask: only the members this app calls.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends the SSID, BSSID and password in one UDP datagram to targetHost:7001, as UTF-8 text of three
 * lines "ssid\nbssid\npassword" (a null value is sent as an empty line; the password is everything
 * after the second newline). Then it waits up to 60 s on the same socket for the device's answer:
 * one datagram holding the device's IP address as text. An interrupt of the waiting thread (as
 * AsyncTask.cancel(true) does) ends the wait with a cancelled result.
 */
public class EsptouchTask implements IEsptouchTask {

    /** Where the datagram goes; tests point it at 127.0.0.1. */
    public static String targetHost = "255.255.255.255";

    private static final int PORT = 7001;
    private static final int WAIT_MS = 60000;
    private static final int SLICE_MS = 500;

    private final String mApSsid;
    private final String mApBssid;
    private final String mApPassword;

    /**
     * isSsidHidden and context are not needed by this protocol.
     */
    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        mApSsid = apSsid;
        mApBssid = apBssid;
        mApPassword = apPassword;
    }

    @Override
    public IEsptouchResult executeForResult() {
        DatagramSocket socket = null;
        try {
            byte[] data = (text(mApSsid) + "\n" + text(mApBssid) + "\n" + text(mApPassword)).getBytes("UTF-8");
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(targetHost), PORT));

            // Waits in short slices so that an interrupt is seen within SLICE_MS.
            socket.setSoTimeout(SLICE_MS);
            byte[] buffer = new byte[256];
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            long end = System.currentTimeMillis() + WAIT_MS;
            while (true) {
                if (Thread.currentThread().isInterrupted()) {
                    return new Result(null, true);
                }
                try {
                    socket.receive(answer);
                    break;
                } catch (InterruptedIOException e) {
                    if (System.currentTimeMillis() >= end) {
                        return new Result(null, false);
                    }
                }
            }
            String ip = new String(answer.getData(), answer.getOffset(), answer.getLength(), "UTF-8").trim();
            return new Result(InetAddress.getByName(ip), false);
        } catch (IOException e) {
            return new Result(null, Thread.currentThread().isInterrupted());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static class Result implements IEsptouchResult {
        private final InetAddress mInetAddress;
        private final boolean mCancelled;

        Result(InetAddress inetAddress, boolean cancelled) {
            mInetAddress = inetAddress;
            mCancelled = cancelled;
        }

        @Override
        public boolean isSuc() {
            return mInetAddress != null;
        }

        @Override
        public InetAddress getInetAddress() {
            return mInetAddress;
        }

        @Override
        public boolean isCancelled() {
            return mCancelled;
        }
    }
}
