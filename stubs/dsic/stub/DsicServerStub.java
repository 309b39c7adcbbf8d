/*
 * Stand-in for the DSIC server, which can't be had here. It is not the real server: for each
 * connection it reads one request in its framing and answers with the same header and the same
 * body, then closes the connection. JDK classes only, so it runs as
 *   java stubs/dsic/stub/DsicServerStub.java PORT FRAMING
 * FRAMING is dsic or hbss (20-byte header, length at bytes 8-17) or payload (30-byte header,
 * length at bytes 20-29).
 */
package dsic.stub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DsicServerStub implements Runnable {
    final ServerSocket server;
    final int headerLength;
    final int lengthOffset;

    public DsicServerStub(int port, String framing) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        boolean payload = "payload".equals(framing);
        headerLength = payload ? 30 : 20;
        lengthOffset = payload ? 20 : 8;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        while (true) {
            try (Socket socket = server.accept()) {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[headerLength];
                input.readFully(header);
                byte[] body = new byte[Integer.parseInt(new String(header, lengthOffset, 10, StandardCharsets.US_ASCII))];
                input.readFully(body);

                OutputStream output = socket.getOutputStream();
                output.write(header);
                output.write(body);
                output.flush();

            } catch (IOException | RuntimeException ex) {
                System.err.println("DsicServerStub: " + ex);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        DsicServerStub stub = new DsicServerStub(Integer.parseInt(args[0]), args[1]);
        System.out.println(String.format("DsicServerStub (%s) listening on 127.0.0.1:%d", args[1], stub.getPort()));
        stub.run();
    }
}
