package dsic.message.packet;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An HBSS packet: the 20-byte header of buildHeader, then the body.
 */
public class ServicePacket extends BasePacket {
    byte[] body = new byte[0];

    /**
     * Signature (4 bytes), version (4, space-padded), body length (10 digits), code (2,
     * space-padded; two spaces when null).
     */
    public static byte[] buildHeader(String signature, String version, String code, int length) {
        // Widths pad but never cut: a signature, version or code longer than its field widens the
        // header and moves the length away from bytes 8-17.
        return String.format("%-4s%-4s%010d%-2s", signature, version, length, code == null ? "" : code)
                .getBytes(StandardCharsets.US_ASCII);
    }

    public byte[] assemble() {
        ByteArrayOutputStream bb = new ByteArrayOutputStream(20 + body.length);
        // These fixed arguments give exactly 20 bytes, e.g. "HBSS0.1 0000000004  " for a 4-byte
        // body.
        bb.write(buildHeader("HBSS", "0.1", null, body.length), 0, 20);
        bb.write(body, 0, body.length);
        return bb.toByteArray();
    }

    /**
     * Reads back a whole packet, header included, as assemble writes it.
     */
    public void disassemble(byte[] data) {
        // A length of -1 makes the range end before 20, and copyOfRange throws
        // IllegalArgumentException; a length past the data pads the body with zero bytes.
        int length = getMessageLengthAsInt(Arrays.copyOfRange(data, 8, 18));
        body = Arrays.copyOfRange(data, 20, 20 + length);
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
