package garlador.hrc12.mgc300.util;

public class CHexConver {

    /** The four bytes of i, low byte first. */
    public static byte[] int2ByteArray(int i) {
        return new byte[]{(byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)};
    }

    public static byte int2Byte(int i) {
        return (byte) i;
    }

    /** Each byte as an unsigned value 0 to 255. */
    public static int[] byteArray2IntArray(byte[] b) {
        int[] rs = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            rs[i] = b[i] & 0xFF;
        }
        return rs;
    }

    public static byte[] intArray2ByteArray(int[] a) {
        byte[] rs = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            rs[i] = (byte) a[i];
        }
        return rs;
    }

    /** Upper-case hex digits, two a byte, no separators; e.g. {0xA5, 0x01} gives "A501". */
    public static String byte2HexStr(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
