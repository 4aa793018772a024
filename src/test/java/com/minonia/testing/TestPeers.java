package com.minonia.testing;

import static org.junit.Assert.assertTrue;

import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IPrepareCallback;
import com.minonia.p2p.common.P2PException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A target Client for p2p tests, prepared for a source on 127.0.0.1 as the transfer service's
 * prepareTransfer does.
 */
public class TestPeers {

    /** A target prepared for the source listening on the port of 127.0.0.1, holding the key. */
    public static Client prepareTarget(final int port, String key) throws InterruptedException {
        FakeConfiguration configuration = new FakeConfiguration(true, key);
        Client client = new Client(configuration, configuration);
        final CountDownLatch answered = new CountDownLatch(1);
        client.prepare(new IPrepareCallback() {
            @Override
            public String getIpAddress() {
                return "127.0.0.1";
            }

            @Override
            public int getPort() {
                return port;
            }

            @Override
            public void success() {
                answered.countDown();
            }

            @Override
            public void error(P2PException result) {
            }

            @Override
            public void unauthorized() {
            }
        });
        assertTrue("the source answers the ping", answered.await(10, TimeUnit.SECONDS));
        return client;
    }
}
