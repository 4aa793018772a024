package com.minonia.p2p.utilities;

/**
 * What the source's QR code tells the target: the source's OS, its address and port, the Wi-Fi
 * network it is on with the key, the pairing info and the source phone's name. The text form is
 * the fields joined by commas, the OS as the first letter of its name:
 * {@code a,192.168.1.15,9999,ssid,key,pairinginfo,name} (a pair string without the name has none).
 */
public class QRCode {

    /** The source's operating system; unknown when the code names none of the others. */
    public enum Os {
        android, ios, windows, blackberry, unknown
    }

    private final Os os;
    private final String ip;
    private final int port;
    private final String ssid;
    private final String sourceKey;
    private final String pairingInfo;
    private final String sourceName;

    public QRCode(Os os, String ip, int port, String ssid, String sourceKey, String pairingInfo, String sourceName) {
        this.os = os;
        this.ip = ip;
        this.port = port;
        this.ssid = ssid;
        this.sourceKey = sourceKey;
        this.pairingInfo = pairingInfo;
        this.sourceName = sourceName;
    }

    /** Reads the text form that {@link #toString()} writes. */
    public QRCode(String text) {
        String[] fields = text.split(",", 7);
        Os found = Os.unknown;
        for (Os value : Os.values()) {
            if (value.name().substring(0, 1).equals(fields[0])) {
                found = value;
            }
        }
        os = found;
        ip = fields[1];
        port = Integer.parseInt(fields[2]);
        ssid = fields[3];
        sourceKey = fields[4];
        pairingInfo = fields[5];
        sourceName = fields.length > 6 ? fields[6] : "";
    }

    public Os getOs() {
        return os;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public String getPairingInfo() {
        return pairingInfo;
    }

    public String getSourceName() {
        return sourceName;
    }

    /** The sizes of the pings that measure the Wi-Fi link to the source: one of 2 MB. */
    public int[] getBandwidthParameter() {
        return new int[] { 2 * 1024 * 1024 };
    }

    @Override
    public String toString() {
        return os.name().substring(0, 1) + "," + ip + "," + port + "," + ssid + "," + sourceKey
                + "," + pairingInfo + "," + sourceName;
    }
}
