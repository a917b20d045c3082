/*
 * Feeds Chirp's block levels straight into ChirpDetector, skipping the audio stage. The tests
 * cover recovering frames of each length, rejecting damaged frames, mapping the type byte to a
 * Reading subclass, and a toString/parse round trip. The detect helper asserts 100 % progress
 * after the whole signal, so every case runs the detector to the end.
 */
package com.lorvetec.chirp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvetec.chirp.decoder.ChirpDetector;
import com.lorvetec.chirp.reading.InvalidRecord;
import com.lorvetec.chirp.reading.Reading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

    /**
     * Each level stands for one 220-short block and is fed as one sample.
     */
    private static ChirpDetector detect(int[] frame) {
        ChirpDetector detector = new ChirpDetector();
        for (float level : Chirp.levels(frame)) detector.addSample(level);
        assertEquals(100f, detector.getProgress(), 0f);
        return detector;
    }

    @Test
    public void everyBitCountBandDecodesItsFrameLength() {
        // Frame lengths 21 to 54 come from records of 17 to 50 bytes, one per bit-count band.
        for (int frameLength : new int[] {21, 28, 33, 44, 54}) {
            int[] frame = Chirp.frame(Chirp.record(0, frameLength - 4));
            assertArrayEquals("frame of " + frameLength, frame, detect(frame).getBytes());
        }
    }

    @Test
    public void badChecksumOrMissingSyncByteGivesNoBytes() {
        int[] badCrc = Chirp.frame(Chirp.record(0, 29));
        // In a 33-byte frame, index 31 is the CRC low byte, so flipping its lowest bit breaks only
        // the checksum.
        badCrc[31] ^= 1;
        int[] noSync = Chirp.frame(Chirp.record(0, 29));
        // Index 32 is the closing sync byte.
        noSync[32] = 0xAB;
        // Both rejections give an empty array rather than null.
        assertEquals(0, detect(badCrc).getBytes().length);
        assertEquals(0, detect(noSync).getBytes().length);
    }

    @Test
    public void createPicksTheRecordClassByTypeByte() {
        // The array index is the type byte: types 14 and 17 give InvalidRecord, and a 50-byte
        // record is long enough for every type.
        String[] classes = {"PrimaryRecord", "ShortRecord", "ShortRecord", "LightRecord", "SimpleRecord",
                "SimpleRecord", "LongRecord", "PhaseLongRecord", "PhaseRecord", "PhaseShortRecord", "ExtendedRecord",
                "ExtendedLightRecord", "CalendarRecord", "ExtendedSubjectRecord", "InvalidRecord", "ReleaseRecord",
                "ReleaseLightRecord", "InvalidRecord"};
        for (int type = 0; type < classes.length; type++) {
            Reading reading = Reading.create(1000L, Chirp.frame(Chirp.record(type, 50)));
            assertEquals("type " + type, classes[type], reading.getClass().getSimpleName());
        }
        int[] unframed = Chirp.frame(Chirp.record(0, 29));
        unframed[0] = 0xAB;
        // With a wrong opening sync byte, create still returns an InvalidRecord rather than
        // throwing.
        assertTrue(Reading.create(1000L, unframed) instanceof InvalidRecord);
        assertTrue(Reading.create(1000L, new int[] {0xAA, 0x5D, 0x1A, 0, 0, 0x0F, 0, 0, 0}) instanceof InvalidRecord);
    }

    @Test
    public void parseReadsWhatToStringWrites() {
        // Type 12 is the CalendarRecord of the table above. Parsing its toString must keep the
        // timestamp and the model, and must print the same string again.
        Reading reading = Reading.create(1234567L, Chirp.frame(Chirp.record(12, 40)));
        Reading parsed = Reading.parse(reading.toString());
        assertEquals(1234567L, parsed.getTimestamp());
        assertEquals("Ei3018", parsed.getModel());
        assertEquals(reading.toString(), parsed.toString());
    }
}
