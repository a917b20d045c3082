/*
 * Assembles demodulated bits into bytes, most significant bit first, and checks the finished
 * frame. The first byte must match an alternating preamble bit by bit, the last byte must be a
 * sync byte, and the two bytes before it hold a big-endian CRC-16 of the payload. reset must be
 * called before each new decode attempt.
 */
package com.lorvetec.chirp.decoder;

import com.lorvetec.chirp.alarmdata.Crc16;

import java.util.Arrays;

class BitFrame {
    private static final boolean preamble[] = new boolean[]{true, false, true, false, true, false, true, false};
    private int byteCounter = 0;
    private int bitCounter = 0;
    private int bitAcc = 0;
    private final int[] bytes = new int[100];

    public void reset() {
        bitCounter = 0;
        byteCounter = 0;
        bitAcc = 0;
    }

    /**
     * Returns false on the first bit that differs from the preamble, without resetting, and the
     * caller abandons the attempt. After the first byte is complete, any bits are accepted. Frames
     * of up to 432 bits fill 54 of the 100 slots.
     */
    public boolean pushBit(boolean one) {
        if ((byteCounter == 0) && (one != preamble[bitCounter])) {
            return false;
        }
        bitCounter++;
        bitAcc <<= 1;
        bitAcc += one ? 1 : 0;
        if (bitCounter == 8) {
            bytes[byteCounter] = bitAcc;
            byteCounter++;
            bitCounter = 0;
            bitAcc = 0;
        }
        return true;
    }

    public boolean hasSyncByte() {
        if (byteCounter < 5) {
            return false;
        }
        return bytes[byteCounter - 1] == 0b10101010;
    }

    /**
     * Frame layout: preamble, payload, CRC high, CRC low, sync. With 5 bytes, expected =
     * bytes[2]<<8 + bytes[3], and the CRC call receives 1 and 2, which skips the preamble byte.
     */
    public boolean checksumValid() {
        if (byteCounter < 5) {
            return false;
        }
        int expected = (bytes[byteCounter - 3] << 8)
                + bytes[byteCounter - 2];
        int calculated = Crc16.crc16(bytes, 1, byteCounter - 3);
        return (expected == calculated);
    }

    public int[] getBytes() {
        return Arrays.copyOf(bytes, byteCounter);
    }
}
