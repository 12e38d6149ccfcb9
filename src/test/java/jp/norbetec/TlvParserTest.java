package jp.norbetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TlvParserTest {

    /** Flags entry, then Apple's iBeacon entry (company 0x004C), tx-power byte, name data, end. */
    static final byte[] ADVERTISEMENT = {
            0x02, 0x01, 0x06,
            0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
            0x00, 0x00, 0x00, 0x00, (byte) 0xC8, (byte) 0x92, 0x10, 0x01,
            (byte) 0xB0, 0x00, 0x00, 0x1C, 0x4D, 0x22, 0x47, 0x79,
            0x00, 0x01, 0x00, 0x02, (byte) 0xC5,
            0x02, 0x0A, (byte) 0xF4,
            0x03, 0x07, 0x11, 0x22,
            0x00};

    @Test
    public void readsTheEntriesOfAnIBeaconAdvertisement() throws Exception {
        final List<String> seen = new ArrayList<>();
        new TlvParser().parse(ADVERTISEMENT, new TlvParser.TlvListener() {
            @Override public void onData(byte[] value) { seen.add("data" + value.length); }
            @Override public void onByte(byte value) { seen.add("byte" + value); }
            @Override public void onEntry(int tag, byte[] value) {
                seen.add("entry" + Integer.toHexString(tag) + ":" + value.length);
                assertEquals(0x02, value[0]);
                assertEquals((byte) 0xC5, value[value.length - 1]);
            }
        });
        assertEquals(List.of("entry4c:23", "byte-12", "data2"), seen);
    }

    @Test
    public void truncatedRecordThrowsEofAndShortEntriesAreSkipped() throws Exception {
        try {
            new TlvParser().parse(new byte[] {0x05, 0x09, 0x41, 0x42}, null);
            fail("a record cut inside an entry must not parse");
        } catch (EOFException expected) {
        }
        final List<byte[]> entries = new ArrayList<>();
        // A 0xFF entry of two value bytes is too short for a company id and is skipped.
        new TlvParser().parse(new byte[] {0x03, (byte) 0xFF, 0x4C, 0x00, 0x00}, new TlvParser.TlvListener() {
            @Override public void onData(byte[] value) { }
            @Override public void onByte(byte value) { }
            @Override public void onEntry(int tag, byte[] value) { entries.add(value); }
        });
        assertArrayEquals(new Object[0], entries.toArray());
    }
}
