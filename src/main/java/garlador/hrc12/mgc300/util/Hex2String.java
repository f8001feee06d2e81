/*
 * Decodes replies from a device: it joins two bytes into one unsigned number, tests single bits of
 * a status byte, and turns each set bit into a Chinese or English label from tables indexed by bit
 * position. It also reports a run state taken from bits 1 to 3, and reads a hex-text version reply
 * into software and hardware version strings. getAlarmList and getState rely on getBitByteN, which
 * counts bit 0 as the least significant bit. The label language comes from the Context's current
 * locale.
 */
package garlador.hrc12.mgc300.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import garlador.hrc12.mgc300.R;

public class Hex2String {
    private static final String TAG = "Hex2String";
    /**
     * These values match what getState returns for bits 1, 2 and 3, so its result can be compared
     * with them directly.
     */
    public static final int STATE_AUTO = 1;
    public static final int STATE_STOP = 2;
    public static final int STATE_TEST = 3;

    /**
     * Each table has eight entries, and entry j labels bit j of one status byte. An entry that is
     * an empty string marks a bit that has no label.
     */
    public static String[] jianKong1 = new String[]{"公共报警", "公共警告报警", "公共停机报警", "电池欠压警告", "电池过压警告", "燃油液位低警告",
            "市电带负载", "发电带负载"};
    public static String[] jianKong2 = new String[]{"", "", "发电过流停机", "输入口停机", "过频报警停机", "欠频报警停机", "过压报警停机", "欠压报警停机"};
    public static String[] jianKong3 = new String[]{"", "起动失败", "", "油压低报警停机", "", "温度高报警停机", "", "液位低报警停机"};
    public static String[] jianKong4 = new String[]{"紧急报警停机", "", "", "", "", "", "", ""};
    public static String[] jianKong5 = new String[]{"停机失败警告", "发电过流警告", "", "", "", "", "", ""};
    public static String[] jianKong6 = new String[]{"系统在手动模式", "系统在自动模式", "系统在停机模式", "系统在试机模式", "", "", "", "机组运行"};
    public static String[] jianKong7 = new String[]{"", "", "油压开关量输入口状态", "紧急停机输入口状态", "远程开机开关量输入口状态", "", "", ""};
    public static String[] jianKong8 = new String[]{"起动继电器输出", "燃油继电器输出", "", "可编程输出口1", "可编程输出口2", "", "", ""};
    public static String[] jianKong9 = new String[]{"市电故障", "市电正常", "市电过压", "市电欠压", "无市电", "市电缺相", "", ""};
    public static String[] jianKong10 = new String[]{"发电正常", "发电过压", "发电欠压", "发电过频", "发电欠频", "发电过流", "", ""};

    /**
     * The _C and _E tables are paired by index, so getAlarmList can take either one for the same
     * bit. A single-space entry is not empty, so getAlarmList does not skip it the way it skips
     * "".
     */
    public static String[] ShutDown1_C = new String[]{" ", " ", "发电过流停机", "输入口停机", "发电过频报警停机", "发电欠频报警停机 ", "发电过压报警停机 ", "发电欠压报警停机"};
    public static String[] ShutDown1_E = new String[]{" ", " ", "Gens Over Current Alarm ", "Input Stop", "Gen Over Freq Alarm", "Gen " +
            "Under Freq Alarm", "Gen Over Volt Alarm", "Gen Under Volt Alarm"};
    public static String[] ShutDown2_C = new String[]{" ", "起动失败报警停机", "低油压报警停机输入", "低油压报警停机", "温度高报警停机输入", "温度高报警停机", "温度高时散热停机输入", "液位低报警停机"};
    public static String[] ShutDown2_E = new String[]{" ", "Fail To Start", "Low Pressure Alarm Input", "Low Pressure Alarm", "High Temp Alarm " +
            "Input", "High Temp Alarm", "High Temp Cooling Down Input", "Low Level Alarm"};

    public static String[] Alarm_C = new String[]{" ", "公共警告报警", "公共停机报警", "电池欠压警告", "电池过压警告", "燃油液位低警告", " ", " "};
    public static String[] Alarm_E = new String[]{" ", "Common Warn Shutdown", "Common Shutdown", "Under Battery Warn", "Over Battery Warn",
            "Low Level Warn", " ", " "};

    public static String[] Alarm_C2 = new String[]{"停机失败警告", "发电过流警告", " ", " ", " ", " ", " ", " "};
    public static String[] Alarm_E2 = new String[]{"Failed to stop warn", "Gen Overcurrent warn", " ", " ", " ", " ", " ", " "};

    /**
     * Reads bytes 3 and 4 as one big-endian unsigned 16-bit value, so data needs at least five
     * bytes. For example, 0x01 and 0xF4 give 500.
     */
    public static int getCode(byte[] data) {
        int tmp = intValue(data[3], data[4]);
        Log.e(TAG, "tmp -> " + tmp);
        return tmp;
    }

    /**
     * 两个byte无符号位合成整形
     */
    public static int intValue(byte h, byte l) {
        // Both bytes are widened to 0..255 before they are combined, so a negative low byte cannot
        // spread sign bits into the high part. For example, 0x01 and 0xF4 give 256 | 244 = 500.
        return intValue(h) << 8 | intValue(l);
    }

    public static int intValue(byte b) {
        // The byte is sign-extended to an int; shifting left 24 and then unsigned right 24 keeps
        // only its low 8 bits, the same as b & 0xFF. For example, (byte) 0xF4 = -12 becomes 244.
        return b << 24 >>> 24;
    }

    /**
     * 遍历一个byte 指定某一个位段的
     */
    public static ArrayList<String> getAlarmList(ArrayList<String> list, byte b, int start, int end, String[] zh, String[] en, Context ctx) {
        // Bits start to end are both included; zh and en must each have at least end + 1 entries.
        // Matches are appended to the passed list, and that same list is returned.
        for (int j = start; j < end + 1; j++) {
            if (getBitByteN(b, j)) {
                // The Chinese entry alone decides whether a bit has a label, so an empty zh entry
                // is skipped even when the en entry has text.
                if (!TextUtils.isEmpty(zh[j])) {
                    if (isZh(ctx)) {
                        list.add(zh[j]);
                    } else {
                        list.add(en[j]);
                    }
                }
            }
        }
        return list;
    }

    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Compares the locale's language code, which is "zh" for Chinese locales.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    public static int getState(byte b) {
        // Checks bits 1, 2 and 3 in that order and returns the first one that is set; bit 0 and
        // bits 4 to 7 are ignored. For example, 0x06 has bits 1 and 2 set, so it returns 1
        // (STATE_AUTO); 0x01 returns -1.
        for (int i = 1; i < 4; i++) {
            if (getBitByteN(b, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取硬件和软件版本
     */
    public static String getVersion(Context c, String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        code = code.replace(" ", "");
        // Anything without this leading header is rejected with null before any substring is
        // taken.
        if (!code.startsWith("A5A5")) {
            return null;
        }
        // Once spaces are removed, the reply must have at least 28 hex characters, or substring
        // throws. Characters 10 to 17 (bytes 5 to 8) give the hardware version and characters 20
        // to 27 (bytes 10 to 13) give the software version, four two-digit pairs each.
        String hardVer = code.substring(10, 12) + "," + code.substring(12, 14) + "," + code.substring(14, 16) + "," + code.substring(16, 18);
        String softVer = code.substring(20, 22) + "," + code.substring(22, 24) + "," + code.substring(24, 26) + "," + code.substring(26, 28);
        hardVer = hex2Str(hardVer);
        softVer = hex2Str(softVer);
        Log.e(TAG, "hardVer -> " + hardVer);
        Log.e(TAG, "softVer -> " + softVer);
        // Software comes first and hardware second, on separate lines, each after its string
        // resource and " : ".
        return c.getResources().getString(R.string.str_softver) + " : " + softVer + "\n" + c.getResources().getString(R.string.str_hardver)
                + " : " + hardVer;
    }

    /**
     * 获取一个byte中某一个位
     *
     * @param b byte值
     * @param i 获取第几位的值
     * @return 第i位的值
     */
    public static boolean getBitByteN(byte b, int i) {
        // Shifts bit i down to position 0 and masks it. For i from 0 to 7, sign extension of a
        // negative byte does not change the result.
        if ((b >> i & 1) == 1) {
            return true;
        }
        return false;
    }

    public static String hex2Str(String hexStr) {
        StringBuilder sb = new StringBuilder();
        // Each comma-separated piece is parsed as base 16 and becomes one char, so "31" becomes
        // '1'. An empty or non-hex piece throws NumberFormatException.
        String[] temp = hexStr.split(",");
        for (String str1 : temp) {
            //用Integer 将16进制转换成10进制 然后强制转为char
            sb.append((char) Integer.parseInt(str1, 16));
        }
        return sb.toString();
    }
}
