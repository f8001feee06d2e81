/*
 * Builds 8-byte request frames and checks the CRC of received ones, in the layout of a Modbus RTU
 * request. Each frame is a leading 0x01, a function code, two address bytes, two length or value
 * bytes, and a CRC-16 over the first six bytes. The builders leave the last two slots zero while
 * the CRC is computed, because getCRCCode always skips the final two entries. getIndexByte keeps
 * its own static counter and is separate from the frame builders.
 */
package garlador.hrc12.mgc300.util;

public class HexCode {

    public static int FUN_MARK_01 = 0x01;
    public static int FUN_MARK_03 = 0x03;
    public static int FUN_MARK_05 = 0x05;
    static int index = 1;

    public static byte[] get01CommandHex(int start, int len) {
        byte[] rs = new byte[8];
        byte[] startBytes = CHexConver.int2ByteArray(start);
        byte[] lenBytes = CHexConver.int2ByteArray(len);
        rs[0] = (byte) FUN_MARK_01;
        rs[1] = (byte) FUN_MARK_01;
        // Puts element 1 of CHexConver.int2ByteArray's result before element 0; the same order is
        // used for the length and for every builder.
        rs[2] = startBytes[1];
        rs[3] = startBytes[0];
        rs[4] = lenBytes[1];
        rs[5] = lenBytes[0];
        // rs[6] and rs[7] are still zero here, and getCRCCode ignores them, so the CRC covers only
        // bytes 0 to 5.
        byte[] crccode = getCRCCode(rs);
        rs[6] = crccode[0];
        rs[7] = crccode[1];
        return rs;
    }

    public static byte[] get03CommandHex(int start, int len) {
        byte[] rs = new byte[8];
        byte[] startBytes = CHexConver.int2ByteArray(start);
        byte[] lenBytes = CHexConver.int2ByteArray(len);
        rs[0] = (byte) FUN_MARK_01;
        rs[1] = (byte) FUN_MARK_03;
        rs[2] = startBytes[1];
        rs[3] = startBytes[0];
        rs[4] = lenBytes[1];
        rs[5] = lenBytes[0];
        byte[] crccode = getCRCCode(rs);
        rs[6] = crccode[0];
        rs[7] = crccode[1];
        return rs;
    }

    public static byte[] get05CommandHex(int start) {
        byte[] rs = new byte[8];
        byte[] startBytes = CHexConver.int2ByteArray(start);
        rs[0] = (byte) FUN_MARK_01;
        rs[1] = (byte) FUN_MARK_05;
        rs[2] = startBytes[1];
        rs[3] = startBytes[0];
        // The value field is fixed to CHexConver.int2Byte(255) followed by 0; only the address
        // varies.
        rs[4] = CHexConver.int2Byte(255);
        rs[5] = 0;
        byte[] crccode = getCRCCode(rs);
        rs[6] = crccode[0];
        rs[7] = crccode[1];
        return rs;
    }

    /**
     * Returns the current counter value and then advances it, giving 1, 2, …, 255, 0, 1, …. The
     * counter is static, so every caller shares one sequence.
     */
    public static byte getIndexByte() {
        byte rs = (byte) (index & 0xFF);
        if (index == 255) {
            index = 0;
        } else {
            index = index + 1;
        }
        return rs;

    }

    /**
     * 获取crc校验码 不用考虑抬头 和 校验码位
     */
    public static byte[] getCRCCode(byte[] hex) {
        return CHexConver.intArray2ByteArray(HexCode.getCRCCode(CHexConver.byteArray2IntArray(hex)));
    }

    /**
     * 检测crc检验码是否正确
     */
    public static boolean crcCheck(byte[] hex) {
        boolean flag = false;
        if (hex != null && hex.length >= 2) {
            byte[] crcCode = getCRCCode(hex);
            if (crcCode != null && crcCode.length >= 2) {
                // Recomputes the CRC over all bytes except the last two and compares it, low byte
                // first, with those two bytes.
                if (crcCode[0] == hex[hex.length - 2] && crcCode[1] == hex[hex.length - 1]) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 获取16进制 int类型crc 校验码
     *
     * @param hex int格式的十六进制字符
     * @return int型 crc校验码
     */
    public static int[] getCRCCode(int[] hex) {
        int[] rs = new int[2];
        int h = 0xFF, l = 0xFF;

        if (hex == null)
            return rs;
        // A frame of two or fewer entries has no data to cover, so it gets {0, 0}.
        if (hex.length <= 2)
            return rs;

        // Computes CRC-16 with initial value 0xFFFF and reflected polynomial 0xA001, holding the
        // register as separate high byte h and low byte l. Each data byte is XORed into l, then
        // the 16-bit value shifts right eight times: h's low bit moves into l's top bit. When the
        // bit shifted out of l was 1, the register is XORed with 0xA001 (0xA0 into h, 0x01 into
        // l).
        for (int i = 0; i < hex.length - 2; i++) {
            l = l ^ hex[i];
            for (int j = 0; j < 8; j++) {
                if ((l & 0x01) == 1) {
                    l = l / 2; //右移一位

                    if ((h & 0x01) == 1) {
                        l |= 0x80;//高字节低位补一
                    }
                    h = (h / 2) ^ 0xA0;// 高字节右移
                    l = l ^ 0x01;
                } else {
                    l = l / 2; //右移一位

                    if ((h & 0x01) == 1) {
                        l |= 0x80;
                    }
                    h = h / 2;// 高字节右移
                }
                h = h & 0xFF;
                l = l & 0xFF;
            }
        }
        // The low byte goes first, which is the order the builders append and crcCheck expects.
        rs[0] = l;
        rs[1] = h;
        return rs;
    }
}
