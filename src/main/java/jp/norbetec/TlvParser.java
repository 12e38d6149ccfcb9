/*
 * Walks a byte array as a sequence of length-tag-value entries and reports the recognised ones to
 * a TlvListener. Each entry starts with a length byte that counts the tag byte plus the value,
 * followed by the tag. Tags 0xFF, 0x07 and 0x0A are decoded; all other tags, and any entry that
 * fails its size check, are skipped. Parsing stops at a length byte of 0.
 */
package jp.norbetec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class TlvParser {
    private static final String TAG = "a";

    public interface TlvListener {
        public void onData(byte[] value);
        public void onByte(byte value);
        public void onEntry(int tag, byte[] value);
    }

    /**
     * 2バイトの数字をリトルエンディアンで読み取ります
     */
    private int readShortLE(DataInputStream dis) throws IOException {
        int lo = dis.readByte() & 0xFF;
        int hi = dis.readByte() & 0xFF;
        // For example, the bytes 0x34 then 0x12 give 0x1234.
        return ((hi << 8) | lo);
    }

    /**
     * 指定したバイト数をスキップします
     */
    private void skipFully(DataInputStream dis, int size) throws IOException {
        // skipBytes returns fewer than size when the buffer ends early, and that shortfall becomes
        // an EOFException.
        if(dis.skipBytes(size) != size) {
            throw new EOFException("Unexpected EOF.");
        }
    }

    /**
     * 指定したバイト数読み取ってbyte配列に入れます
     */
    private byte[] readBytes(InputStream is, int size) throws IOException {
        byte[] buf = new byte[size];
        for(int i=0; i<size; i++) {
            int value = is.read();
            if(value == -1) {
                throw new IOException("Unexpected EOF.");
            }
            buf[i] = (byte)(value & 0xFF);
        }
        return buf;
    }

    public void parse(byte[] buf, TlvListener callback) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        DataInputStream dis = new DataInputStream(bais);

        while(true) {
            // TLVEntryの長さ
            int len = dis.readUnsignedByte() - 1;
            if(len < 0) {
                return;
            }

            // TLVTag
            int tag = dis.readByte() & 0xFF;

            // 読み飛ばすバイト数（値を読み込んだ場合は0）
            int skip = len;

            // With a null callback every entry is skipped, but a truncated entry still raises
            // EOFException.
            switch(tag) {
            case 0xFF:
                // 短すぎる場合は読み飛ばす
                if(len > 2 && callback != null) {
                    // 先頭2バイトはリトルエンディアン型式
                    int crid = readShortLE(dis);
                    byte[] fileData = readBytes(dis, len-2);
                    callback.onEntry(crid, fileData);
                    skip = 0;
                }
                break;

            case 0x07:
                // 短すぎる場合は読み飛ばす
                if(len > 1 && callback != null) {
                    // Reached only with at least two value bytes; a single-byte 0x07 entry is
                    // skipped.
                    byte[] data = readBytes(dis, len);
                    callback.onData(data);
                    skip = 0;
                }
                break;

            case 0x0A: // 単一バイト
                // 長さが1でない場合は読み飛ばす
                if(len == 1 && callback != null) {
                    byte b = dis.readByte();
                    callback.onByte(b);
                    skip = 0;
                }
                break;

            default:
                // その他のタグは読み飛ばす
                break;
            }

            if(skip > 0) {
                skipFully(dis, skip);
            }
        }
    }
}
