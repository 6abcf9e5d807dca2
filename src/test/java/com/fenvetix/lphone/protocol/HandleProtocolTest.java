/*
 * Checks HandleProtocol's frame layout through fixed byte sequences: 55 AA, type, sequence, a
 * two-byte little-endian length of the command plus parameters, the command, the parameters, an
 * XOR of the type through the last parameter, then CC 33. Packing is compared byte for byte.
 * unpackProtocol is expected to return 0 for a 0x41 reply, 1 for a 0x45 refusal or a damaged
 * frame, and 2 for a frame that is not yet complete. unpackageRequest also names each kind of
 * rejection in its buffer. The last test runs translate against the simulated reader.
 */
package com.fenvetix.lphone.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvetix.lphone.util.CorresponseUtil;
import com.lorriren.jnilib.ShadowUart;
import com.lorriren.jnilib.Uart;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandleProtocolTest {
    private final HandleProtocol protocol = new HandleProtocol();

    /** A 0x41 reply, sequence 3, command 0x02, parameters 0A 0B 0C. */
    private static byte[] reply() {
        // The XOR covers the type through the last parameter: 41^03^04^00^02^0A^0B^0C = 0x49.
        return bytes(0x55, 0xAA, 0x41, 0x03, 0x04, 0x00, 0x02, 0x0A, 0x0B, 0x0C, 0x49, 0xCC, 0x33);
    }

    /** A 0x51 request, sequence 7, command 0x05, parameter 0x00. */
    private static byte[] swipeRequest() {
        // Its XOR works out as 51^07^02^00^05^00 = 0x51, the same as its type byte.
        return bytes(0x55, 0xAA, 0x51, 0x07, 0x02, 0x00, 0x05, 0x00, 0x51, 0xCC, 0x33);
    }

    @Test
    public void packsRequestsAndResponses() {
        // Length 2 covers the command and one parameter; the XOR 51^05^02^00^08^04 = 0x5A.
        assertArrayEquals(bytes(0x55, 0xAA, 0x51, 0x05, 0x02, 0x00, 0x08, 0x04, 0x5A, 0xCC, 0x33),
                protocol.packProtocol((byte) 5, (byte) 0x08, new byte[] {4}));
        assertArrayEquals(bytes(0x55, 0xAA, 0x51, 0x05, 0x01, 0x00, 0x02, 0x57, 0xCC, 0x33),
                protocol.packProtocol((byte) 5, (byte) 0x02, null));
        // packResponse puts its third argument in the type byte, its second as the command and its
        // fourth as the single parameter.
        assertArrayEquals(bytes(0x55, 0xAA, 0x45, 0x07, 0x02, 0x00, 0x00, 0x03, 0x43, 0xCC, 0x33),
                protocol.packResponse((byte) 7, (byte) 0, (byte) 0x45, (byte) 3, null));
        // A zero fourth argument gives no parameter, so the length is 1.
        assertArrayEquals(bytes(0x55, 0xAA, 0x41, 0x07, 0x01, 0x00, 0x05, 0x42, 0xCC, 0x33),
                protocol.packResponse((byte) 7, (byte) 5, (byte) 0x41, (byte) 0, null));
    }

    @Test
    public void unpacksReplies() {
        byte[] behindNoise = new byte[14];
        System.arraycopy(reply(), 0, behindNoise, 1, 13);
        // A leading stray byte is skipped before the frame start, and only the parameters are left
        // in the buffer.
        assertEquals(0, protocol.unpackProtocol(behindNoise));
        assertArrayEquals(bytes(0x0A, 0x0B, 0x0C), protocol.getBuffer());

        assertEquals(0, protocol.unpackProtocol(bytes(0x55, 0xAA, 0x41, 0x07, 0x01, 0x00, 0x05, 0x42, 0xCC, 0x33)));
        // A reply with a command but no parameters leaves the buffer null.
        assertNull(protocol.getBuffer());

        // A refusal returns 1 and keeps its parameters; here 45^07^02^00^04^01 = 0x45 is the valid
        // XOR.
        assertEquals(1, protocol.unpackProtocol(bytes(0x55, 0xAA, 0x45, 0x07, 0x02, 0x00, 0x04, 0x01, 0x45, 0xCC, 0x33)));
        assertArrayEquals(bytes(0x04, 0x01), protocol.getBuffer());
    }

    @Test
    public void rejectsDamagedRepliesAndWaitsForSplitOnes() {
        byte[] badChecksum = reply();
        // Flipping one bit of the XOR byte must make the reply count as damaged and leave no
        // buffer.
        badChecksum[10] ^= 1;
        assertEquals(1, protocol.unpackProtocol(badChecksum));
        assertNull(protocol.getBuffer());

        byte[] badEnd = reply();
        badEnd[11] = 0;
        assertEquals(1, protocol.unpackProtocol(badEnd));

        // The same refusal with XOR 0x47 instead of 0x45 is damaged, so the buffer is null.
        assertEquals(1, protocol.unpackProtocol(bytes(0x55, 0xAA, 0x45, 0x07, 0x02, 0x00, 0x04, 0x01, 0x47, 0xCC, 0x33)));
        assertNull(protocol.getBuffer());

        // Eight bytes of a 13-byte reply are reported as incomplete.
        assertEquals(2, protocol.unpackProtocol(Arrays.copyOf(reply(), 8)));
        // Ending in 0x33 is not enough: the length field asks for 13 bytes, so these 8 are still
        // incomplete.
        assertEquals(2, protocol.unpackProtocol(bytes(0x55, 0xAA, 0x41, 0x03, 0x04, 0x00, 0x02, 0x33)));
    }

    @Test
    public void unpacksRequestsAndNamesEachRejection() {
        assertEquals(0, protocol.unpackageRequest(swipeRequest(), (byte) 0x05, (byte) 7));
        // The buffer holds the command, the parameter and the XOR byte.
        assertArrayEquals(bytes(0x05, 0x00, 0x51), protocol.getBuffer());

        byte[] notRequest = swipeRequest();
        notRequest[2] = 0x41;
        // Rejection causes: 1 for a type other than 0x51, 3 for the wrong sequence, 4 for the
        // wrong command, 2 for a bad checksum.
        assertRejected(1, notRequest, 0x05, 7);
        assertRejected(3, swipeRequest(), 0x05, 8);
        assertRejected(4, swipeRequest(), 0x06, 7);
        byte[] badChecksum = swipeRequest();
        badChecksum[8] = 0;
        assertRejected(2, badChecksum, 0x05, 7);

        // Short requests return 2 instead of a rejection.
        assertEquals(2, protocol.unpackageRequest(Arrays.copyOf(swipeRequest(), 6), (byte) 0x05, (byte) 7));
        assertEquals(2, protocol.unpackageRequest(bytes(0x55, 0xAA, 0x51, 0x07, 0x02, 0x00, 0x05, 0x33),
                (byte) 0x05, (byte) 7));
    }

    @Test
    public void translateJoinsSplitRepliesAndGivesUpOnRefusals() throws Exception {
        ShadowUart.reset();
        Uart.PowerOn();
        Uart.open(9600, 8, 1, 1);
        // 21 random bytes make a 31-byte reply, read 30 bytes at a time
        assertEquals(21, CorresponseUtil.getRandom(21, 1).length);

        // Command 0x55 is unknown to the simulated reader, which refuses it with command byte 0
        // and code 0x04; translate returns 1 and leaves those two bytes in cBuffer.
        assertEquals(1, CorresponseUtil.translate(2, 0x55, null, 20));
        assertArrayEquals(bytes(0x00, 0x04), CorresponseUtil.cBuffer);
    }

    private void assertRejected(int cause, byte[] request, int cmd, int seq) {
        assertEquals(1, protocol.unpackageRequest(request, (byte) cmd, (byte) seq));
        // The cause is the second byte of the buffer.
        assertEquals(cause, protocol.getBuffer()[1]);
    }

    /**
     * Takes ints so that values above 0x7F need no casts.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
