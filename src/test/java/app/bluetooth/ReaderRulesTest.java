/*
 * Checks the reader's rules without a device: frames built from a type byte and a payload, the
 * protocols and rate indices taken from an ATR, the messages for refused ATRs, and the text
 * produced for reader error codes.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.obvario.smartcardio.BluetoothCardTerminal;

import org.junit.Test;

import app.terminal.HexUtil;

public class ReaderRulesTest {

    @Test
    public void framesCarryLengthAndXorChecksum() {
        // With no payload the frame is type 101, then 1 and 0, then the checksum 101 ^ 1 ^ 0 =
        // 100.
        assertArrayEquals(new byte[]{101, 1, 0, 100}, BluetoothCardReader.buildFrame((byte) 101, null, 0));
        // Five payload bytes give 6F, then 06 (one more than the payload length), a 00, the
        // payload, and 6F ^ 06 ^ 84 ^ 08 = E5, since the zero bytes drop out of the XOR.
        byte[] frame = BluetoothCardReader.buildFrame((byte) 111, new byte[]{0, (byte) 0x84, 0, 0, 8}, 5);
        assertArrayEquals(HexUtil.hexToBytes("6F 06 00 00 84 00 00 08 E5"), frame);
        // XOR over a whole frame, its checksum included, comes to zero.
        assertEquals(0, BluetoothCardTerminal.computeChecksum(0, frame.length, frame));
    }

    private static AtrParser parse(String atr) throws CardException2 {
        return parse(atr, 0);
    }

    private static AtrParser parse(String atr, int ptsType) throws CardException2 {
        // The transport limits are set before parsing because the negotiated rate is fitted to
        // them.
        ProtocolState transport = new ProtocolState();
        transport.timeoutMs = 4800;
        transport.maxFrameSize = 12903;
        AtrParser parser = new AtrParser(transport);
        parser.reset();
        parser.protocolState.ptsType = ptsType;
        parser.atr = HexUtil.hexToBytes(atr);
        parser.parseAtr();
        return parser;
    }

    @Test
    public void atrGivesTheCardsProtocols() throws CardException2 {
        assertEquals(1, parse("3B 02 14 50").flags & 3);
        assertEquals(3, parse("3B 80 80 01 01").flags & 3);
    }

    @Test
    public void negotiationStopsAtTheCardsOwnLowestRate() throws CardException2 {
        AtrParser parser = parse("3B 10 01", 1); // TA1: Fl = 0, Dl = 1
        assertEquals(0, parser.protocolState.clockIndex);
        assertEquals(1, parser.protocolState.bitRateIndex);
    }

    @Test
    public void badAtrsAreRefused() {
        assertEquals("ATR is too short (Min. length is 2)", assertThrows(CardException2.class, () -> parse("3B")).getMessage());
        assertEquals("Initial character 3A of ATR is invalid", assertThrows(CardException2.class, () -> parse("3A 00")).getMessage());
        // The valid ATR from the protocols test with only its last byte changed.
        assertEquals("ATR checksum is invalid", assertThrows(CardException2.class, () -> parse("3B 80 80 01 00")).getMessage());
        // The low digit 3 of the second byte asks for one byte more than follows; the same ATR
        // with 02 is accepted above.
        assertEquals("ATR length is inconsistent", assertThrows(CardException2.class, () -> parse("3B 03 14 50")).getMessage());
    }

    @Test
    public void readerErrorsReadAsText() {
        assertEquals("Authentication failed", new CardException2((char) 0, 22).getMessage());
        assertEquals("Device not connected", new CardException2((char) 0, 14).getMessage());
        assertEquals("writeCharacteristic failed with status 133", new CardException2("writeCharacteristic", 133).getMessage());
    }
}
