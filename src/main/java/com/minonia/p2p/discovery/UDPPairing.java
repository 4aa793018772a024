package com.minonia.p2p.discovery;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.Set;

/**
 * UDP pairing: the source announces its Identity once a second to an address (a broadcast
 * address on a phone, 127.0.0.1 on one machine) on the pairing port; the target listens on that
 * address and port and reports each other phone it hears once.
 */
public class UDPPairing {

    /** The UDP port announcements go to. */
    public static final int PORT = 47800;

    /** Told of a phone found by discover(). */
    public interface DiscoveryCallback {

        void discovered(Identity identity);
    }

    private volatile boolean stopped;
    private volatile DatagramSocket listening;

    /**
     * Announces the identity to the address's host on the pairing port for the given seconds,
     * on a thread of its own.
     */
    public void broadcast(final InetSocketAddress address, final Identity identity, final int timeToLiveSeconds) {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    byte[] data = identity.toJson().toString().getBytes("UTF-8");
                    long end = System.currentTimeMillis() + timeToLiveSeconds * 1000L;
                    while (!stopped && System.currentTimeMillis() < end) {
                        socket.send(new DatagramPacket(data, data.length, address.getAddress(), PORT));
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // the announcement ends
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }, "UDPPairing.broadcast").start();
    }

    /**
     * Listens for the given seconds, on a thread of its own, on the own identity's switch address
     * and reports each other phone heard.
     */
    public void discover(final Identity own, final int timeToLiveSeconds, final DiscoveryCallback callback) {
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<String> found = new HashSet<String>();
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket(new InetSocketAddress(own.getSwitchName(), PORT));
                    listening = socket;
                    socket.setSoTimeout(1000);
                    byte[] buffer = new byte[4096];
                    long end = System.currentTimeMillis() + timeToLiveSeconds * 1000L;
                    while (!stopped && System.currentTimeMillis() < end) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            continue;
                        }
                        Identity identity;
                        try {
                            identity = new Identity(new JSONObject(
                                    new String(packet.getData(), 0, packet.getLength(), "UTF-8")));
                        } catch (JSONException e) {
                            continue;
                        }
                        String uuid = identity.getUuid();
                        if (uuid != null && !uuid.equals(own.getUuid()) && found.add(uuid)) {
                            callback.discovered(identity);
                        }
                    }
                } catch (Exception e) {
                    // listening ends
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }, "UDPPairing.discover").start();
    }

    /** Ends announcing and listening. */
    public void stop() {
        stopped = true;
        DatagramSocket socket = listening;
        if (socket != null) {
            socket.close();
        }
    }
}
