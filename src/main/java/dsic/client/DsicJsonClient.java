/*
 * Sends one request over a new TCP socket per call and reads back one length-prefixed reply. The
 * byte[] overload writes a header from ServicePacket.buildHeader and the body, which is re-encoded
 * if a charset is set. It then expects a reply whose first four bytes are DSIC, with a 10-byte
 * body length at offset 8, and returns only the body, decoded if a decoding charset is set. The
 * ServicePacket overload expects an HBSS header instead and hands header plus body to disassemble.
 * The BaseMessage overload serializes to JSON with Gson, sends it through the byte[] overload and
 * parses the reply as a ServiceMessage. It reports every failure as an ERROR result instead of
 * throwing.
 */
package dsic.client;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dsic.message.BaseMessage;
import dsic.message.ext.ServiceMessage;
import dsic.message.packet.ServicePacket;
import dsic.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsicJsonClient implements IStreamCodec {

    final static Logger logger = LoggerFactory.getLogger(DsicJsonClient.class);
    final static byte[] header = "DSIC0.1 XX0000000000".getBytes();

    /**
     * Largest single read, and the cap on the reply buffer's initial size.
     */
    final static int RECV_BUFFER_SIZE = 4096;

    /**
     * True only after setEncodingCharset got a non-empty name; while false, outgoing bytes are
     * sent unchanged.
     */
    boolean isEncoding;
    String encodingCharset;
    boolean isDecoding;
    String decodingCharset;

    String host;
    int port;
    /**
     * Zero leaves the socket with no read timeout and ends each header wait after its first 200 ms
     * sleep, because any elapsed time exceeds 0 ms.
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
    public DsicJsonClient(String host, int port) {
        // Defaults to no read timeout and no forced version.
        this.host = host;
        this.port = port;
        this.timeoutSeconds = 0;

        forceVersion = false;
        version = null;
    }

    public DsicJsonClient(String host, int port, int timeoutSeconds) {
        this(host, port);
        this.timeoutSeconds = timeoutSeconds;
    }

    public DsicJsonClient(String host, int port, String version) {
        this(host, port);
        forceVersion = true;
        this.version = version;
    }

    public DsicJsonClient(String host, int port, String version, int timeoutSeconds) {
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

            // For example, 10 seconds makes any blocked read throw SocketTimeoutException after
            // 10000 ms.
            if (timeoutSeconds > 0)
                socket.setSoTimeout(timeoutSeconds * 1000);

            // The header announces the length of the body as it is sent, after encoding.
            byte[] body = isEncoding ? new String(data).getBytes(getEncodingCharset()) : data;
            // Header and body are written as two separate writes and flushed together below.
            byte[] header = ServicePacket.buildHeader("DSIC", "0.1", null, body.length);

            // This connect form takes no timeout, so the read timeout set above does not bound it.
            socket.connect(new InetSocketAddress(host, port));

            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();

            // The header wait measures its limit from this moment, so time spent sending counts
            // against it.
            long lTime = System.currentTimeMillis();

            output.write(header);

            if (body.length > 0) {
                output.write(body);
            }

            output.flush();

            // Wait for the response header.
            while (input.available() < 20) {

                // Polls every 200 ms until 20 bytes are buffered; with a 5-second timeout that is
                // about 25 polls. Giving up only falls through to the blocking read below.
                Thread.sleep(200);

                if (System.currentTimeMillis() - lTime > timeoutSeconds * 1000) {
                    break;
                }
            }

            byte[] buffer = new byte[RECV_BUFFER_SIZE];
            int nRead = 0;
            int nMaxLen = 20; // HEADER LENGTH

            // This is a single read call. Fewer than 20 bytes, including -1 at end of stream,
            // makes the next check throw.
            nRead = input.read(buffer, 0, nMaxLen); // Header Read !!!

            if (nRead < nMaxLen)
                throw new Exception(String.format("Packet too short: read(%d)", nRead));

            // Any reply not starting with the ASCII bytes DSIC throws Invalid Signature.
            if ((buffer[0] == 'D') && (buffer[1] == 'S') && (buffer[2] == 'I') && (buffer[3] == 'C')) {
                byte[] lengthData = new byte[10];
                int numReads = 0;
                int capacity = 0;

                // Bytes 8 to 17 of the header carry the body length; the other header bytes are
                // not examined here.
                System.arraycopy(buffer, 8, lengthData, 0, 10);
                // A length of 0 asks the loop below for 0 bytes. That read returns 0, so the loop
                // ends at once and an empty array is returned.
                capacity = ServicePacket.getMessageLengthAsInt(lengthData);

                if (capacity < 0)
                    throw new Exception(String.format("Invalid message length: %d", capacity));

                logger.trace(String.format("[1] Capacity(%d) nRead(%d) numReads(%d) diff(%d)", capacity, nRead, numReads, capacity - numReads));

                // The initial size is capped so a large announced length is not preallocated; the
                // stream grows as chunks arrive.
                ByteArrayOutputStream bb = new ByteArrayOutputStream(Math.min(capacity, RECV_BUFFER_SIZE));

                logger.trace(String.format("[2] Capacity(%d) nRead(%d) numReads(%d) diff(%d)", capacity, nRead, numReads, capacity - numReads));

                // Each read asks for no more than the remaining body, so no bytes past it are
                // consumed. For example, a length of 10000 is read as chunks of at most 4096, 4096
                // and 1808. The loop also ends when a read returns 0 or -1.
                while ((nRead = input.read(buffer, 0, Math.min(buffer.length, capacity - numReads))) > 0) {
                    bb.write(buffer, 0, nRead);
                    numReads += nRead;

                    logger.trace(String.format("[3] Capacity(%d) nRead(%d) numReads(%d) diff(%d)", capacity, nRead, numReads, capacity - numReads));

                    if (numReads >= capacity)
                        break;

                    // Waits briefly before asking for the next chunk.
                    Thread.sleep(100L);
                    logger.debug("Try Reading more bytes..");
                }

                // If the stream ended before the announced length arrived, the next check throws
                // with the count actually read.
                logger.trace(String.format("Received(%d) Capacity(%d)", bb.size(), capacity));

                if (numReads < capacity)
                    throw new Exception(String.format("Packet too short: read(%d)", numReads));

                byte[] recv = bb.toByteArray();
                bb = null;

                // The reply is read in decodingCharset and handed on in the platform default charset.
                if(isDecoding){
                    // The result reads correctly with the platform default charset, as the
                    // BaseMessage overload does with new String(recv).
                    recv = new String(recv, getDecodingCharset()).getBytes();
                }

                return recv;

            } else {

                throw new Exception("Invalid Signature!");
            }

        }
    }

    /**
     * Sends an assembled packet and returns the reply rebuilt by disassemble. Unlike the byte[]
     * overload, it checks for HBSS and keeps the 20 header bytes in the data it parses.
     */
    public ServicePacket sendReceive(ServicePacket packet) throws Exception {

        if (packet == null)
            return null;

        try (Socket socket = new Socket()) {

            // set Timeout..
            if (timeoutSeconds > 0)
                socket.setSoTimeout(timeoutSeconds * 1000);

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
                    Thread.sleep(200);

                    if (System.currentTimeMillis() - lTime > timeoutSeconds * 1000) {
                        break;
                    }
                }

                byte[] buffer = new byte[RECV_BUFFER_SIZE];
                int nRead = 0;
                int nMaxLen = 20; // HEADER LENGTH

                nRead = input.read(buffer, 0, nMaxLen); // Header Read !!!

                if (nRead < nMaxLen)
                    throw new Exception("Packet too short!");

                // The reply must start with the ASCII bytes HBSS.
                if ((buffer[0] == 'H') && (buffer[1] == 'B') && (buffer[2] == 'S') && (buffer[3] == 'S')) {

                    byte[] lengthData = new byte[10];
                    int numReads = 0;
                    int capacity = 0;

                    System.arraycopy(buffer, 8, lengthData, 0, 10);
                    int messageLength = ServicePacket.getMessageLengthAsInt(lengthData);

                    // Rejects negative lengths and any length whose sum with the 20 header bytes
                    // would overflow an int.
                    if (messageLength < 0 || messageLength > Integer.MAX_VALUE - 20)
                        throw new Exception(String.format("Invalid message length: %d", messageLength));

                    // Capacity counts header and body; a body of 100 bytes gives 120.
                    capacity = messageLength + 20;

                    logger.trace(String.format("[1] Capacity(%d) nRead(%d) numReads(%d) diff(%d)", capacity, nRead, numReads, capacity - numReads));

                    ByteArrayOutputStream bb = new ByteArrayOutputStream(Math.min(capacity, RECV_BUFFER_SIZE));

                    // Copy the Header data into bb for further process
                    bb.write(buffer, 0, nRead);
                    // Starting at 20 means the loop fetches only the remaining 100 of those 120
                    // bytes.
                    numReads += nRead;

                    logger.trace(String.format("[2] Capacity(%d) nRead(%d) numReads(%d) diff(%d)", capacity, nRead, numReads, capacity - numReads));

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

                    if (numReads < capacity)
                        throw new Exception("Packet too short!");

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
     * Never throws for a non-null message. Network, length and parsing failures all come back as a
     * message whose result code is ERROR.
     */
    public BaseMessage sendReceive(BaseMessage serviceMessage) throws Exception {

        if (serviceMessage == null)
            return null;

        BaseMessage o = null;
        String serviceName = serviceMessage.getServiceName();

        try {
            // UPPER_CAMEL_CASE maps a field such as serviceName to the key ServiceName. The same
            // instance parses the reply, so the reply must use that key style. Pretty printing
            // adds whitespace and newlines to the request.
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).setPrettyPrinting().create();
            String strJson = gson.toJson(serviceMessage);

            // getBytes uses the platform default charset, which matches how the byte[] overload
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

            // The request's service name is kept so the caller can tell which call failed, and the
            // exception text becomes the result message.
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
        // Same rule as encoding: an empty name turns decoding off.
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
