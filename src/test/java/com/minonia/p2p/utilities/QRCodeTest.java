package com.minonia.p2p.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The text of the source's QR code reads back to the same connection details and name. */
public class QRCodeTest {

    @Test
    public void qrCodeRoundTrip() {
        QRCode written = new QRCode(QRCode.Os.android, "127.0.0.1", 9999, "DIRECT-xy-Phone",
                "k3y", "p@ir;code", "Pixel 8");

        QRCode read = new QRCode(written.toString());

        assertEquals(QRCode.Os.android, read.getOs());
        assertEquals("127.0.0.1", read.getIp());
        assertEquals(9999, read.getPort());
        assertEquals("DIRECT-xy-Phone", read.getSsid());
        assertEquals("k3y", read.getSourceKey());
        assertEquals("p@ir;code", read.getPairingInfo());
        assertEquals("Pixel 8", read.getSourceName());
        // a launcher's pair string names no source phone
        assertEquals("", new QRCode("a,127.0.0.1,9999,Sapience,,14.3.0.0|ee76-4b").getSourceName());
    }
}
