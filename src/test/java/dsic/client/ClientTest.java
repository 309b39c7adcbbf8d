/*
 * Runs DsicJsonClient and DsicPayloadClient against loopback peers: a DsicServerStub that echoes
 * each request under its own header, and a one-shot socket that sends a fixed reply and then waits
 * for the client to close. A ServiceMessage exchange turns any failure into an ERROR reply, while
 * raw-byte and packet exchanges throw with a fixed message. A shared semaphore counts the
 * connections the clients have closed.
 */
package dsic.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import dsic.message.BaseMessage;
import dsic.message.ext.ServiceMessage;
import dsic.message.packet.ServicePacket;
import dsic.stub.DsicServerStub;

public class ClientTest {

    static final byte[] DATA = "hello, DSIC".getBytes();

    /** Starts the stand-in of stubs/ on a free loopback port and gives that port. */
    static int stub(String framing) throws Exception {
        // Port 0 lets the system pick a free port; the stub reads the length at the offset its
        // framing names, so the framing must match the header the client writes.
        DsicServerStub stub = new DsicServerStub(0, framing);
        Thread thread = new Thread(stub);
        thread.setDaemon(true);
        thread.start();
        return stub.getPort();
    }

    /** Released by each peer of replying once its client has closed the connection. */
    static final Semaphore closed = new Semaphore(0);

    /** A peer that answers its one connection with the given bytes, whatever was asked. */
    static int replying(String reply) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept(); InputStream input = socket.getInputStream()) {
                socket.getOutputStream().write(reply.getBytes());
                // Shutting the output sends end of stream after the reply, so a client reading
                // past a short reply sees -1 instead of waiting for its timeout.
                socket.shutdownOutput();
                // Reads until the client closes its side, and only then releases a permit; this is
                // how everyExchangeClosesItsConnection sees each close.
                while (input.read() >= 0) {
                }
                closed.release();
            } catch (Exception ex) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /**
     * Passes only when the call throws an exception whose message equals the text exactly; a call
     * that returns normally reaches fail, whose AssertionError is not an Exception and so escapes
     * the catch.
     */
    static void assertFails(String message, ThrowingCall call) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (Exception ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void rawBytesAreEchoedUnderEitherHeader() throws Exception {
        assertArrayEquals(DATA, new DsicJsonClient("127.0.0.1", stub("dsic"), 5).sendReceive(DATA));
        assertArrayEquals(DATA, new DsicPayloadClient("127.0.0.1", stub("payload"), 5).sendReceive(DATA));
    }

    @Test
    public void servicePacketsAreEchoed() throws Exception {
        ServicePacket packet = new ServicePacket();
        packet.setBody(DATA);
        int port = stub("hbss");

        // One hbss stub serves both clients, because it accepts connections in a loop and both
        // send the 20-byte packet header.
        assertArrayEquals(DATA, new DsicJsonClient("127.0.0.1", port, 5).sendReceive(packet).getBody());
        assertArrayEquals(DATA, new DsicPayloadClient("127.0.0.1", port, 5).sendReceive(packet).getBody());
    }

    @Test
    public void serviceMessagesAreEchoed() throws Exception {
        ServiceMessage message = new ServiceMessage();
        message.setServiceName("echo");
        message.setResultCode("OK");
        message.setResultMessage("done");

        BaseMessage[] replies = { new DsicJsonClient("127.0.0.1", stub("dsic"), 5).sendReceive(message),
                new DsicPayloadClient("127.0.0.1", stub("payload"), 5).sendReceive(message) };
        for (BaseMessage reply : replies) {
            assertEquals("echo", reply.getServiceName());
            assertEquals("OK", reply.getResultCode());
            assertEquals("done", reply.getResultMessage());
        }
    }

    @Test
    public void failedExchangeGivesAnErrorMessage() throws Exception {
        // Binding and then closing a socket leaves a port that nothing is likely to be listening
        // on, so the connection is refused.
        int closedPort;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = server.getLocalPort();
        }
        ServiceMessage message = new ServiceMessage();
        message.setServiceName("echo");

        BaseMessage[] replies = { new DsicJsonClient("127.0.0.1", closedPort, 5).sendReceive(message),
                new DsicPayloadClient("127.0.0.1", closedPort, 5).sendReceive(message),
                new DsicJsonClient("127.0.0.1", replying("XXXX0.1 0000000002  {}"), 5).sendReceive(message) };
        for (BaseMessage reply : replies) {
            assertEquals("echo", reply.getServiceName());
            assertEquals("ERROR", reply.getResultCode());
        }
        assertEquals("Connection refused", replies[0].getResultMessage());
        assertEquals("Invalid Signature!", replies[2].getResultMessage());
    }

    @Test(timeout = 30000)
    public void badRepliesAreRefused() throws Exception {
        // Twenty bytes, the same prefix makeHeader writes before the 10-digit length of a payload
        // header.
        String padding = "DSIC0.1             ";
        ServicePacket packet = new ServicePacket();
        // The x in the length field at bytes 8-17 makes the parse give -1, which the client
        // reports as the length.
        assertFails("Invalid message length: -1",
                () -> new DsicJsonClient("127.0.0.1", replying("DSIC0.1 00000000x3  abc"), 5).sendReceive(DATA));
        // The header claims 9 body bytes but only 3 arrive before end of stream, so the count read
        // is 3.
        assertFails("Packet too short: read(3)",
                () -> new DsicJsonClient("127.0.0.1", replying("DSIC0.1 0000000009  abc"), 5).sendReceive(DATA));
        assertFails("Packet too short: read(4)",
                () -> new DsicJsonClient("127.0.0.1", replying("DSIC"), 1).sendReceive(DATA));
        assertFails("Invalid message length: -1",
                () -> new DsicPayloadClient("127.0.0.1", replying(padding + "0000000x03abc"), 5).sendReceive(DATA));
        assertFails("Packet too short: read(3)",
                () -> new DsicPayloadClient("127.0.0.1", replying(padding + "0000000009abc"), 5).sendReceive(DATA));
        // A peer that closes without a reply ends the wait for one.
        assertFails("Packet too short: read(-1)",
                () -> new DsicPayloadClient("127.0.0.1", replying(""), 1).sendReceive(DATA));
        // An empty peer gives no reply at all, and the packet path reports this without a byte
        // count.
        assertFails("Packet too short!", () -> new DsicJsonClient("127.0.0.1", replying(""), 1).sendReceive(packet));
        assertFails("Packet too short!", () -> new DsicPayloadClient("127.0.0.1", replying(""), 1).sendReceive(packet));
    }

    @Test(timeout = 30000)
    public void everyExchangeClosesItsConnection() throws Exception {
        ServicePacket packet = new ServicePacket();
        // The semaphore is static, so permits left by peers in earlier tests are dropped first.
        closed.drainPermits();
        // Each reply is a valid header with zero length, so every exchange succeeds and only the
        // closing of each connection is checked.
        new DsicJsonClient("127.0.0.1", replying("DSIC0.1 0000000000  "), 5).sendReceive(DATA);
        new DsicPayloadClient("127.0.0.1", replying("DSIC0.1             0000000000"), 5).sendReceive(DATA);
        new DsicJsonClient("127.0.0.1", replying("HBSS0.1 0000000000  "), 5).sendReceive(packet);
        new DsicPayloadClient("127.0.0.1", replying("HBSS0.1 0000000000  "), 5).sendReceive(packet);
        // One permit per exchange above; a client that left its socket open keeps its peer in the
        // read loop, and the count falls short within the five seconds.
        assertTrue(closed.tryAcquire(4, 5, TimeUnit.SECONDS));
    }

    @Test(timeout = 30000)
    public void encodedBodiesArriveWholeUntilTheCharsetIsCleared() throws Exception {
        // data uses the platform default charset and encoded is the same text as UTF-16, so the
        // two arrays differ because the text is not ASCII.
        byte[] data = "DSIC 한글".getBytes();
        byte[] encoded = new String(data).getBytes("UTF-16");
        DsicJsonClient json = new DsicJsonClient("127.0.0.1", stub("dsic"), 5);
        DsicPayloadClient payload = new DsicPayloadClient("127.0.0.1", stub("payload"), 5);

        json.setEncodingCharset("UTF-16");
        payload.setEncodingCharset("UTF-16");
        // With only the encoding charset set, the echo comes back still in UTF-16, so outgoing
        // bytes are converted and the reply is left as received.
        assertArrayEquals(encoded, json.sendReceive(data));
        assertArrayEquals(encoded, payload.sendReceive(data));

        // Decoding the echo in the same charset gives the text back.
        json.setDecodingCharset("UTF-16");
        payload.setDecodingCharset("UTF-16");
        assertArrayEquals(data, json.sendReceive(data));
        assertArrayEquals(data, payload.sendReceive(data));

        ServicePacket packet = new ServicePacket();
        packet.setBody(data);
        DsicJsonClient hbss = new DsicJsonClient("127.0.0.1", stub("hbss"), 5);
        hbss.setEncodingCharset("UTF-16");
        assertArrayEquals(encoded, hbss.sendReceive(packet).getBody());

        // Empty, null and blank names all clear the setting: the getters give null and the bytes
        // pass through unconverted.
        json.setEncodingCharset("");
        payload.setEncodingCharset(null);
        json.setDecodingCharset("");
        payload.setDecodingCharset(" ");
        assertNull(json.getEncodingCharset());
        assertNull(payload.getEncodingCharset());
        assertArrayEquals(data, json.sendReceive(data));
        assertArrayEquals(data, payload.sendReceive(data));
    }
}
