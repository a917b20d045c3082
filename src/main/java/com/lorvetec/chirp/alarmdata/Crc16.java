/*
 * Computes a 16-bit CRC over bytes[start, end), starting from 0xFFFF and folding in one byte value
 * per element with shifts and xors.
 */
package com.lorvetec.chirp.alarmdata;

public class Crc16 {
    public static int crc16(int[] bytes, int start, int end) {
        int crc = 0xFFFF;
        for (int i = start; i < end; i++) {
            int x = (((crc << 8) | (crc >>> 8)) & 0xFFFF) ^ bytes[i];
            crc = x ^ ((x & 0xFF) >> 4);
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc & 0xFFFF;
    }
}
