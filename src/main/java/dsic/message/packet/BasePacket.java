package dsic.message.packet;

import java.nio.charset.StandardCharsets;

/**
 * The 30-byte header of DsicPayloadClient: "DSIC", "0.1 ", spaces up to byte 20, then the body
 * length as 10 zero-padded digits.
 */
public class BasePacket {

    public static byte[] makeHeader(int length) {
        // Example: 1234 gives "DSIC0.1", 13 spaces, then "0000001234", so bytes 20-29 hold the
        // length.
        return String.format("%-20s%010d", "DSIC0.1", length).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Reads a length written as ASCII digits; bytes that are not a number give -1.
     */
    public static int getMessageLengthAsInt(byte[] lengthData) {
        try {
            // Leading or trailing spaces also fail to parse, so a blank length field gives -1.
            return Integer.parseInt(new String(lengthData, StandardCharsets.US_ASCII));

        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
