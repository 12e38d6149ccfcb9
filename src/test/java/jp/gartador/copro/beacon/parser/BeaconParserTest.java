package jp.gartador.copro.beacon.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jp.gartador.copro.beacon.model.Beacon2;

import org.junit.Test;

public class BeaconParserTest {

    /** An iBeacon advertisement: flags, then the Apple frame with UUID, major, minor, power. */
    private static byte[] advertisement() {
        byte[] record = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) (0xa0 + i);
        }
        record[25] = 0x01; record[26] = 0x02;   // major
        record[27] = 0x00; record[28] = 0x07;   // minor
        record[29] = (byte) 0xc5;
        return record;
    }

    @Test
    public void readsUuidMajorMinorFromTheScanRecord() {
        Beacon2 beacon = new BeaconParser().parse(advertisement());
        assertEquals("A0A1A2A3-A4A5-A6A7-A8A9-AAABACADAEAF", beacon.getUuid());
        assertEquals("258", beacon.getMajor());
        assertEquals("7", beacon.getMinor());
        assertEquals((byte) 0xc5, beacon.getRssi());
    }

    @Test
    public void shortRecordsGiveNoBeacon() {
        assertNull(new BeaconParser().parse(new byte[30]));
    }
}
