/*
 * Checks the Modbus-style frame builders and the decoders in HexCode and Hex2String against fixed
 * byte frames, under Robolectric so the decoders that need a Context get an application.
 * HexCode.index is static and shared, so the wrap test sets it before reading it.
 */
package garlador.hrc12.mgc300.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Takes ints so that bytes above 0x7F can be written without casts.
     */
    private static byte[] bytes(int... values) {
        return CHexConver.intArray2ByteArray(values);
    }

    @Test
    public void framesCarryModbusCrcLowByteFirst() {
        // The last two bytes are the CRC, low byte first (C5 then CD).
        assertArrayEquals(bytes(0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, 0xC5, 0xCD), HexCode.get03CommandHex(0, 10));
        assertArrayEquals(bytes(0x01, 0x05, 0x00, 0x02, 0xFF, 0x00, 0x2D, 0xFA), HexCode.get05CommandHex(2));
        byte[] frame = HexCode.get01CommandHex(0x0102, 80);
        assertEquals(0x01, frame[2]);
        assertTrue(HexCode.crcCheck(frame));
        // Flipping one bit of the start address must make crcCheck fail.
        frame[3] ^= 1;
        assertFalse(HexCode.crcCheck(frame));
        assertFalse(HexCode.crcCheck(null));
    }

    @Test
    public void indexByteWrapsFrom255ToZero() {
        // getIndexByte hands out the current index and then advances it, so after 255 the next
        // value is 0.
        HexCode.index = 255;
        assertEquals((byte) 255, HexCode.getIndexByte());
        assertEquals(0, HexCode.getIndexByte());
        assertEquals(1, HexCode.getIndexByte());
    }

    @Test
    public void stateIsLowestModeBitElseMinusOne() {
        // 0x81 sets only bits 0 and 7, so no mode bit is found; in 0x0C the lowest set bit, bit 2,
        // wins over bit 3.
        assertEquals(-1, Hex2String.getState((byte) 0x81));
        assertEquals(Hex2String.STATE_STOP, Hex2String.getState((byte) 0x0C));
        assertEquals(Hex2String.STATE_TEST, Hex2String.getState((byte) 0x88));
    }

    @Test
    public void alarmListTakesOnlyItsBitRange() {
        Context context = RuntimeEnvironment.getApplication();
        // Every bit of 0xFF is set, yet only the two labels for bits 1 to 2 are added.
        ArrayList<String> list = Hex2String.getAlarmList(new ArrayList<String>(), (byte) 0xFF, 1, 2,
                Hex2String.ShutDown2_C, Hex2String.ShutDown2_E, context);
        assertEquals(Arrays.asList("Fail To Start", "Low Pressure Alarm Input"), list);
    }

    @Test
    public void versionAndUnsignedValues() {
        Context context = RuntimeEnvironment.getApplication();
        // A frame too short for the version layout gives null.
        assertNull(Hex2String.getVersion(context, "0101"));
        assertEquals("Software version : 2.01\nHardware version : 1.00",
                Hex2String.getVersion(context, "A5 A5 01 00 00 31 2E 30 30 00 32 2E 30 31"));
        // Both bytes are read unsigned, high byte first, so 0x80 does not turn the result
        // negative.
        assertEquals(0x80FF, Hex2String.intValue((byte) 0x80, (byte) 0xFF));
        assertEquals(0x8081, Hex2String.getCode(bytes(0, 0, 0, 0x80, 0x81)));
    }
}
