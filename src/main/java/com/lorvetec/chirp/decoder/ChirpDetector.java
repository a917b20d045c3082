/*
 * Gathers amplitude samples into bursts and tries to decode each burst into a checked BitFrame.
 * Outside a burst only a short history is kept. A sample above 5 starts a burst, and more than 30
 * quiet samples end it and trigger decodeBuffer. That method searches over start offsets and bit
 * lengths until a frame passes the sync and CRC checks. getBytes and getProgress report the
 * outcome.
 */
package com.lorvetec.chirp.decoder;

import android.util.Log;

import java.util.ArrayDeque;

public class ChirpDetector {

    private final ArrayDeque<Float> samples = new ArrayDeque<Float>();
    private boolean inBurst = false;
    private int quietCount = 0;
    private boolean decoded = false;
    private final BitFrame bits = new BitFrame();

    /**
     * Spreads bitCount bits evenly over the span from offset to buf.length - startSample. Each bit
     * is 1 when the first half of its slot has a higher average than the second half. For example,
     * with 4500 samples, offset 160, startSample 0 and 224 bits, halfBitLength = 4340/448 ≈ 9.69.
     */
    private boolean decodeFrame(float[] buf, int offset, int startSample, int bitCount){
        bits.reset();
        float halfBitLength = (float) (buf.length - offset - startSample) / (float) (2 * bitCount);

        for (int i = 0; i < bitCount; i++) {
            float p = offset + i * 2 * halfBitLength;
            int ps1 = (int) (p);
            int ps2 = (int) (p + halfBitLength);
            int ps3 = (int) (p + halfBitLength + halfBitLength);

            float avg1 = 0;
            for (int j = ps1; j < ps2; j++) {
                avg1 += buf[j];
            }
            avg1 = avg1 / (ps2 - ps1);
            float avg2 = 0;
            for (int j = ps2; j < ps3; j++) {
                avg2 += buf[j];
            }
            avg2 = avg2 / (ps3 - ps2);
            boolean one = avg1 > avg2;

            if (!bits.pushBit(one)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Bursts under 3000 samples are ignored. The deque is copied to an array for indexed access.
     */
    private void decodeBuffer(){
        Log.d("Chirp", "processBuffer, length=" + samples.size());
        if (samples.size() < 3000) {
            return;
        }

        float[] buf = new float[samples.size()];
        {
            int i = 0;
            for (float f : samples) {
                buf[i] = f;
                i++;
            }
        }

        long t1 = System.currentTimeMillis();

        // shorter buffers are searched with fewer bits
        int bitCount = 432;
        if (samples.size() < 8000) {
            bitCount = 352;
        }
        if (samples.size() < 6500) {
            bitCount = 264;
        }
        if (samples.size() < 5000) {
            bitCount = 224;
        }
        if (samples.size() < 4000) {
            bitCount = 168;
        }

        // Tries 30 start offsets and 100 trims of the end. Each trim shortens the bit length
        // slightly, and the first frame that passes both checks wins.
        for (int offset = 160; offset < 190; offset++) {
            for (int s = 0; s < 100; s++) {
                if(decodeFrame(buf, offset, s, bitCount)) {
                    //success
                    if (bits.hasSyncByte() && bits.checksumValid()) {
                        decoded = true;
                        long t2 = System.currentTimeMillis();
                        Log.d("Chirp", "Search and decode took: " + (t2-t1));
                        return;
                    }
                }
            }
        }
        // When no candidate passes, the frame is cleared so getBytes returns an empty array, and
        // the search still counts as finished for getProgress.
        bits.reset();
        decoded = true;
        long t3 = System.currentTimeMillis();
        Log.d("Photos", "Search and decode FAILED, and it took: " + (t3-t1));
    }

    /**
     * A sample of exactly 5 neither starts a burst nor counts as quiet. The quiet count resets
     * only on a loud sample.
     */
    public void addSample(float s) {
        samples.addLast(s);
        if (!inBurst) {
            // keep a little bit of history
            while (samples.size() > 5) {
                samples.removeFirst();
            }
        }
        if (s > 5) {
            inBurst = true;
            quietCount = 0;
        }
        if (inBurst && s < 5) {
            quietCount++;
            if (quietCount > 30) {
                inBurst = false;
                decodeBuffer();
            }
        }
    }

    public int[] getBytes() {
        return bits.getBytes();
    }

    public float getProgress() {
        if (decoded) {
            return 100;
        } else {
            // rough estimate from the number of buffered samples
            return samples.size() / 8700f;
        }
    }

}
