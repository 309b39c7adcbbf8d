/*
 * Sends one request over a new TCP socket per call and reads back one length-prefixed reply, like
 * the JSON client but with a different framing on the byte[] path. That path writes a header from
 * BasePacket.makeHeader, reads a 30-byte reply header without checking any signature, and takes
 * the body length from bytes 20 to 29. The ServicePacket path uses the 20-byte HBSS framing with
 * the length at offset 8. Both socket paths fall back to a 30-second read timeout when none is
 * given. The BaseMessage overload wraps the byte[] path with Gson and turns failures into an ERROR
 * result.
 */
package dsic.client;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dsic.message.BaseMessage;
import dsic.message.ext.ServiceMessage;
import dsic.message.packet.BasePacket;
import dsic.message.packet.ServicePacket;
import dsic.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsicPayloadClient implements IStreamCodec {

    final static Logger logger = LoggerFactory.getLogger(DsicPayloadClient.class);

    final static int RECV_BUFFER_SIZE = 4096;
    /**
     * Used as the read timeout whenever timeoutSeconds is 0 or negative, which gives 30000 ms.
     */
    final static int MAX_TIMEOUT_SECONDS = 30;

    // Charset
    boolean isEncoding;
    String encodingCharset;
    boolean isDecoding;
    String decodingCharset;

    // Connection Info
    String host;
    int port;
    /**
     * Values of 0 or below make the send methods use MAX_TIMEOUT_SECONDS.
     */
    int timeoutSeconds;

    // -------------------------------------------------------------------------
    // Private Members
    // -------------------------------------------------------------------------
    boolean isError = false;

    String resultCode = null;
    String resultMessage = null;

    // -------------------------------------------------------------------------
    // Client Members
    // -------------------------------------------------------------------------
    boolean forceVersion;
    String version;
    Object resultData;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------
    public DsicPayloadClient(String host, int port) {
        // Defaults to timeout 0, which the send methods replace with 30 seconds, and no forced
        // version.
        this.host = host;
        this.port = port;
        this.timeoutSeconds = 0;

        forceVersion = false;
        version = null;
    }

    public DsicPayloadClient(String host, int port, int timeoutSeconds) {
        this(host, port);
        this.timeoutSeconds = timeoutSeconds;
    }

    public DsicPayloadClient(String host, int port, String version) {
        this(host, port);
        forceVersion = true;
        this.version = version;
    }

    public DsicPayloadClient(String host, int port, String version, int timeoutSeconds) {
        this(host, port);
        forceVersion = true;
        this.version = version;
        this.timeoutSeconds = timeoutSeconds;
    }

    // -------------------------------------------------------------------------
    // Send/Receive Service Message
    // -------------------------------------------------------------------------
    public byte[] sendReceive(byte[] data) throws Exception {

        // A null request returns null without opening a connection.
        if (data == null)
            return null;

        // Try-with-resources closes the socket on every return and every thrown exception.
        try (Socket socket = new Socket()) {

            if (timeoutSeconds > 0) {
                // For example, 10 seconds gives 10000 ms, which also limits the header wait below.
                socket.setSoTimeout(timeoutSeconds * 1000);

            } else {
                socket.setSoTimeout(MAX_TIMEOUT_SECONDS * 1000); // Force to 30 sec in case client don't set.
            }

            // The header announces the length of the body as it is sent, after encoding.
            byte[] body = isEncoding ? new String(data).getBytes(getEncodingCharset()) : data;
            // The header is built from the length of the encoded body, not the original data.
            byte[] header = BasePacket.makeHeader(body.length);

            logger.trace(String.format("SRC->HEADER [%s]", new String(header)));
            // Logs the original data, so the logged text can differ from the bytes sent when
            // encoding is on.
            logger.trace(String.format("SRC->BODY   [%s]", new String(data)));

            // This connect form takes no timeout, so the read timeout does not bound it.
            socket.connect(new InetSocketAddress(host, port));

            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();

            // The header wait measures its limit from this moment, so the send time counts against
            // it.
            long lTime = System.currentTimeMillis();

            // header 전송
            output.write(header);
            logger.trace(String.format("Writing Header[%s]", new String(header)));

            // body 전송
            if (body.length > 0) {
                output.write(body);

                logger.trace(String.format("Writing Body[%s]", new String(data)));
            }

            output.flush();

            // Wait for the response header.
            while (input.available() < 30) {

                // Polls every 200 ms for 30 buffered bytes.
                Thread.sleep(200);

                // getSoTimeout returns milliseconds, so the default 30000 allows up to about 150
                // polls. Giving up falls through to the blocking read.
                if (System.currentTimeMillis() - lTime > socket.getSoTimeout()) {
                    break;
                }
            }

            byte[] buffer = new byte[RECV_BUFFER_SIZE];
            int nRead = 0;
            int nMaxLen = 30; // HEADER LENGTH

            // One read call; fewer than 30 bytes, including -1 at end of stream, throws just
            // below.
            nRead = input.read(buffer, 0, nMaxLen); // Header Read !!!

            if (nRead < nMaxLen) {
                throw new Exception(String.format("Packet too short: read(%d)", nRead));
            }

            logger.trace(String.format(">> Client - RECV[%s]", new String(buffer)));

            byte[] lengthData = new byte[10];
            int numReads = 0;
            int capacity = 0;

            // Bytes 20 to 29 carry the body length. The first 20 bytes are not checked, so this
            // path accepts any signature.
            System.arraycopy(buffer, 20, lengthData, 0, 10);

            // Writes to standard output rather than the logger.
            System.out.println(String.format(">> Client - RECV->LENGTH[%s]", new String(lengthData)));

            // Parsed with BasePacket's parser, not ServicePacket's, matching the header this
            // method sent.
            capacity = BasePacket.getMessageLengthAsInt(lengthData);
            System.out.println(String.format("~~~~~~~~~~~~~~~~~~[1] Capacity(%d) nRead(%d) numReads(%d) diff(%d)", capacity, nRead, numReads, capacity - numReads));

            // A length of 0 passes this check. The first read then asks for 0 bytes and returns 0,
            // so an empty array comes back.
            if (capacity < 0) {
                throw new Exception(String.format("Invalid message length: %d", capacity));
            }

            // The initial size is capped at 4096 so a large announced length is not preallocated.
            ByteArrayOutputStream bb = new ByteArrayOutputStream(Math.min(capacity, RECV_BUFFER_SIZE));

            logger.trace(String.format("[2] Capacity(%d) nRead(%d) numReads(%d) diff(%d)", capacity, nRead, numReads, capacity - numReads));

            // Each read asks for no more than the remaining body. For example, 5000 bytes arrive
            // as chunks of at most 4096 and then 904. The loop also stops when a read returns 0 or
            // -1.
            while ((nRead = input.read(buffer, 0, Math.min(buffer.length, capacity - numReads))) > 0) {
                bb.write(buffer, 0, nRead);
                numReads += nRead;

                logger.trace(String.format("[3] Capacity(%d) nRead(%d) numReads(%d) diff(%d)", capacity, nRead, numReads, capacity - numReads));

                if (numReads >= capacity)
                    break;

                Thread.sleep(100L);
                logger.debug("Try Reading more bytes..");
            }

            // If the stream ended early, the next check throws with the number of bytes actually
            // read.
            logger.trace(String.format("Received(%d) Capacity(%d)", bb.size(), capacity));

            if (numReads < capacity) {
                throw new Exception(String.format("Packet too short: read(%d)", numReads));
            }

            byte[] recv = bb.toByteArray();
            bb = null;

            if (isDecoding) {
                // Decodes the reply from decodingCharset into a String, then re-encodes it in the
                // platform default charset, which the BaseMessage overload uses to build its
                // String.
                recv = new String(recv, getDecodingCharset()).getBytes();
            }

            return recv;

        }
    }

    /**
     * Same exchange as the JSON client's packet overload: HBSS signature, 20-byte header with the
     * length at offset 8, and header plus body passed to disassemble. The difference is the
     * 30-second timeout fallback.
     */
    public ServicePacket sendReceive(ServicePacket packet) throws Exception {

        if (packet == null)
            return null;

        try (Socket socket = new Socket()) {

            // set Timeout..
            if (timeoutSeconds > 0) {
                socket.setSoTimeout(timeoutSeconds * 1000);

            } else {
                socket.setSoTimeout(MAX_TIMEOUT_SECONDS * 1000); // Force to 30 sec in case client don't set.
            }

            // The connection opens before assembly, so an empty assembly fails only after
            // connecting.
            socket.connect(new InetSocketAddress(host, port));

            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();

            byte[] send = packet.assemble(); // 데이터 조합
            ServicePacket packetResult = null;

            // A null or empty assembly throws instead of sending.
            if (send != null && send.length >= 1) {

                if (isEncoding) {
                    // Only the body is encoded, and the header announces its encoded length.
                    ServicePacket encoded = new ServicePacket();
                    // The new packet receives only the re-encoded body, and its header is whatever
                    // assemble produces for it.
                    encoded.setBody(new String(packet.getBody()).getBytes(getEncodingCharset()));
                    send = encoded.assemble();
                }

                long lTime = System.currentTimeMillis();

                output.write(send);
                output.flush();

                // Wait for the response header.
                while (input.available() < 20) {
                    // Polls every 200 ms for the 20-byte header.
                    Thread.sleep(200);

                    // Compared in milliseconds against the socket timeout, so the wait never
                    // exceeds the read timeout.
                    if (System.currentTimeMillis() - lTime > socket.getSoTimeout()) {
                        break;
                    }
                }

                byte[] buffer = new byte[RECV_BUFFER_SIZE];
                int nRead = 0;
                int nMaxLen = 20; // HEADER LENGTH

                // One read call; fewer than 20 bytes throws just below.
                nRead = input.read(buffer, 0, nMaxLen); // Header Read !!!

                if (nRead < nMaxLen) {
                    throw new Exception("Packet too short!");
                }

                // The reply must start with the ASCII bytes HBSS.
                if ((buffer[0] == 'H') && (buffer[1] == 'B') && (buffer[2] == 'S') && (buffer[3] == 'S')) {

                    byte[] lengthData = new byte[10];
                    int numReads = 0;
                    int capacity = 0;

                    System.arraycopy(buffer, 8, lengthData, 0, 10);
                    int messageLength = ServicePacket.getMessageLengthAsInt(lengthData);

                    // Rejects negative lengths and any length whose sum with the 20 header bytes
                    // would overflow an int.
                    if (messageLength < 0 || messageLength > Integer.MAX_VALUE - 20) {
                        throw new Exception(String.format("Invalid message length: %d", messageLength));
                    }

                    // A body of 100 bytes gives a capacity of 120, header included.
                    capacity = messageLength + 20;

                    logger.trace(String.format("[1] Capacity(%d) nRead(%d) numReads(%d) diff(%d)", capacity, nRead, numReads, capacity - numReads));

                    ByteArrayOutputStream bb = new ByteArrayOutputStream(Math.min(capacity, RECV_BUFFER_SIZE));

                    // Copy the Header data into bb for further process
                    bb.write(buffer, 0, nRead);
                    // Counting the header bytes first leaves only the body for the loop to fetch.
                    numReads += nRead;

                    logger.trace(String.format("[2] Capacity(%d) nRead(%d) numReads(%d) diff(%d)", capacity, nRead, numReads, capacity - numReads));

                    // Reads until capacity is reached or a read returns 0 or -1, asking for at
                    // most 4096 bytes per call.
                    while ((nRead = input.read(buffer, 0, Math.min(buffer.length, capacity - numReads))) > 0) {

                        bb.write(buffer, 0, nRead);
                        numReads += nRead;

                        logger.trace(String.format("[3] Capacity(%d) nRead(%d) numReads(%d) diff(%d)", capacity, nRead, numReads, capacity - numReads));

                        if (numReads >= capacity)
                            break;

                        Thread.sleep(100L);
                        logger.debug("Try Reading more bytes..");
                    }

                    logger.trace(String.format("Received(%d) Capacity(%d)", bb.size(), capacity));

                    if (numReads < capacity) {
                        throw new Exception("Packet too short!");
                    }

                    byte[] recv = bb.toByteArray();
                    bb = null;

                    packetResult = new ServicePacket();
                    // disassemble receives header and body together.
                    packetResult.disassemble(recv);
                    return packetResult;

                } else {

                    throw new Exception("Invalid Signature!");
                }

            } else {

                throw new Exception("Assembling packet is null.");
            }
        }
    }

    /**
     * Never throws for a non-null message. Network, length and parsing failures come back as a
     * message whose result code is ERROR.
     */
    public BaseMessage sendReceive(BaseMessage serviceMessage) throws Exception {

        if (serviceMessage == null)
            return null;

        BaseMessage o = null;
        String serviceName = serviceMessage.getServiceName();

        try {
            // UPPER_CAMEL_CASE maps a field such as serviceName to the key ServiceName, and the
            // same instance parses the reply. Pretty printing adds whitespace to the request.
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).setPrettyPrinting().create();
            String strJson = gson.toJson(serviceMessage);

            // getBytes uses the platform default charset, matching how the byte[] overload
            // rebuilds the String before any re-encoding.
            byte[] recv = sendReceive(strJson.getBytes());

            if (recv == null || recv.length == 0) {
                throw new Exception("Result null.");
            }

            logger.trace("RECEIVED: " + new String(recv));
            // The reply is always parsed as ServiceMessage, whatever the runtime class of the
            // request.
            o = gson.fromJson(new String(recv), ServiceMessage.class);

        } catch (Exception ex) {
            if (o == null)
                o = new ServiceMessage();

            // The request's service name is kept, and the exception text becomes the result
            // message.
            o.setServiceName(serviceName);
            o.setResultCode("ERROR");
            o.setResultMessage(ex.getLocalizedMessage());
        }

        return o;
    }

    // -------------------------------------------------------------------------
    // Getter and Setter methods.
    // -------------------------------------------------------------------------

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public Object getResultData() {
        return resultData;
    }

    public void setResultData(Object resultData) {
        this.resultData = resultData;
    }

    @Override
    public void setEncodingCharset(String charSet) {
        // A null or empty name turns encoding off. The old name stays stored, but the getter
        // returns null while encoding is off.
        this.isEncoding = !AppUtils.isEmpty(charSet);
        if (this.isEncoding)
            this.encodingCharset = charSet;

    }

    @Override
    public void setDecodingCharset(String charSet) {
        // Same rule for decoding: an empty name turns it off.
        this.isDecoding = !AppUtils.isEmpty(charSet);
        if (this.isDecoding)
            this.decodingCharset = charSet;
    }

    @Override
    public String getEncodingCharset() {
        if (isEncoding)
            return encodingCharset;
        else
            return null;
    }

    @Override
    public String getDecodingCharset() {
        if (isDecoding)
            return decodingCharset;
        else
            return null;
    }

}
