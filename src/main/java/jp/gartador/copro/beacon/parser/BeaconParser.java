/*
 * Decodes a raw BLE scan record into a Beacon2, turning bytes 9–24 into a dashed uppercase hex
 * UUID and two big-endian 16-bit fields into decimal strings.
 */
package jp.gartador.copro.beacon.parser;

import jp.gartador.copro.beacon.model.Beacon2;

public class BeaconParser {

    /**
     * Keeps only the low 8 bits of num as two uppercase hex digits, with a leading zero: 10 gives
     * "0A".
     */
    public static String toHex(int num){
        char[] hex = {
                Character.forDigit((num >> 4) & 0xF, 16),
                Character.forDigit((num & 0xF), 16)
        };
        return (new String(hex)).toUpperCase();
    }

    public static String toDecimalString(int num){
        return (Integer.toString(num)).toUpperCase();
    }

    public Beacon2 parse(byte[] scanRecord) {

        Beacon2 beacon = null;

        // Records of 30 bytes or fewer, or whose bytes 7 and 8 are not 0x02 and 0x15, leave beacon
        // null; the 16 UUID bytes group 4-2-2-2-6, giving 8-4-4-4-12 hex digits.
        if(scanRecord.length > 30 && (scanRecord[7] & 0xff) == 0x02 && (scanRecord[8] & 0xff) == 0x15) {
            String uuid = toHex(scanRecord[9] & 0xff) + toHex(scanRecord[10] & 0xff) + toHex(scanRecord[11] & 0xff) + toHex(scanRecord[12] & 0xff) + "-" +
                    toHex(scanRecord[13] & 0xff) + toHex(scanRecord[14] & 0xff) + "-" + toHex(scanRecord[15] & 0xff) + toHex(scanRecord[16] & 0xff) + "-" +
                    toHex(scanRecord[17] & 0xff) + toHex(scanRecord[18] & 0xff) + "-" + toHex(scanRecord[19] & 0xff) + toHex(scanRecord[20] & 0xff) +
                    toHex(scanRecord[21] & 0xff) + toHex(scanRecord[22] & 0xff) + toHex(scanRecord[23] & 0xff) + toHex(scanRecord[24] & 0xff);

            // Bytes 0x01, 0x02 give (1 << 8) | 2 = 258, stored as "258".
            String major = toDecimalString(((scanRecord[25] & 0xff) << 8) | (scanRecord[26] & 0xff));
            String minor = toDecimalString(((scanRecord[27] & 0xff) << 8) | (scanRecord[28] & 0xff));

            // Byte 29 widens with its sign: 0xC5 becomes -59.
            beacon = new Beacon2(uuid, major, minor, scanRecord[29]);
        }

        return beacon;
    }
}
