/*
 * Fixes the exact bytes of both header layouts and checks that the length field sits where the
 * clients read it: bytes 20-29 in the 30-byte makeHeader form, and bytes 8-17 in the 20-byte
 * buildHeader form.
 */
package dsic.message.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class PacketTest {

    @Test
    public void headersCarryTheLengthWhereTheClientsReadIt() {
        byte[] payload = BasePacket.makeHeader(1234);
        assertEquals("DSIC0.1             0000001234", new String(payload));
        assertEquals(1234, BasePacket.getMessageLengthAsInt(Arrays.copyOfRange(payload, 20, 30)));

        byte[] dsic = ServicePacket.buildHeader("DSIC", "0.1", null, 56);
        assertEquals("DSIC0.1 0000000056  ", new String(dsic));
        assertEquals(56, ServicePacket.getMessageLengthAsInt(Arrays.copyOfRange(dsic, 8, 18)));
        // A two-letter code fills the last two bytes, which a null code leaves as spaces.
        assertEquals("HBSS0.1 0000000000OK", new String(ServicePacket.buildHeader("HBSS", "0.1", "OK", 0)));
    }

    @Test
    public void packetIsReadBackWhole() {
        ServicePacket packet = new ServicePacket();
        packet.setBody("body".getBytes());
        byte[] assembled = packet.assemble();
        assertEquals("HBSS0.1 0000000004  body", new String(assembled));

        ServicePacket read = new ServicePacket();
        read.disassemble(assembled);
        assertArrayEquals("body".getBytes(), read.getBody());
    }

    @Test
    public void lengthThatIsNotANumberGivesMinusOne() {
        assertEquals(-1, BasePacket.getMessageLengthAsInt("00000x0012".getBytes()));
        // Ten spaces fail Integer.parseInt just as a stray letter does, so both give -1.
        assertEquals(-1, BasePacket.getMessageLengthAsInt("          ".getBytes()));
    }
}
