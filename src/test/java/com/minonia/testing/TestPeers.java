package com.minonia.testing;

import static org.junit.Assert.assertTrue;

import com.minonia.p2p.Client;
import com.minonia.p2p.Server;
import com.minonia.p2p.callbacks.IPrepareCallback;
import com.minonia.p2p.common.P2PException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A source Server and a target Client on 127.0.0.1 for p2p tests, set up as the transfer
 * service's startServer and prepareTransfer do.
 */
public class TestPeers {

    /** A source in secure mode, paired with the key, on a free port. */
    public static Server startSource(FakeServerCallbacks source, String key) throws P2PException {
        FakeConfiguration configuration = new FakeConfiguration(true, key);
        Server server = new Server(configuration, configuration);
        server.start(0, source);
        return server;
    }

    /** A target prepared for the server, holding the key. */
    public static Client prepareTarget(final Server server, String key) throws InterruptedException {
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
                return server.getPort();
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
