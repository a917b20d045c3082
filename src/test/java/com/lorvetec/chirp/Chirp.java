package com.lorvetec.chirp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvetec.chirp.alarmdata.Crc16;
import com.lorvetec.chirp.alarmdata.MessageStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: encodes records as the alarm's chirp, and drives screens. */
final class Chirp {
    static final float TONE = 55f;

    /** Frames record bytes: 0xAA, the record, the CRC high byte first, then 0xAA. */
    static int[] frame(int... record) {
        int[] frame = new int[record.length + 4];
        frame[0] = 0xAA;
        System.arraycopy(record, 0, frame, 1, record.length);
        int crc = Crc16.crc16(frame, 1, record.length + 1);
        frame[record.length + 1] = crc >> 8;
        frame[record.length + 2] = crc & 0xFF;
        frame[record.length + 3] = 0xAA;
        return frame;
    }

    /** One level per 220-short block: 5 quiet, a 161-block lead-in, Manchester bits of 10-block halves, 40 quiet. */
    static float[] levels(int[] frame) {
        List<Float> levels = new ArrayList<>();
        add(levels, 0, 5);
        add(levels, TONE, 161);
        for (int b : frame) {
            for (int i = 7; i >= 0; i--) {
                boolean one = ((b >> i) & 1) == 1;
                add(levels, one ? TONE : 0, 10);
                add(levels, one ? 0 : TONE, 10);
            }
        }
        add(levels, 0, 40);
        float[] result = new float[levels.size()];
        for (int i = 0; i < result.length; i++) result[i] = levels.get(i);
        return result;
    }

    private static void add(List<Float> levels, float level, int count) {
        for (int i = 0; i < count; i++) levels.add(level);
    }

    /** Stereo 44.1 kHz audio: a block of level L is a 7.5-cycle tone of amplitude L / 55 on both channels. */
    static short[] audio(float[] levels) {
        short[] audio = new short[levels.length * 220];
        for (int block = 0; block < levels.length; block++) {
            for (int n = 0; n < 110; n++) {
                short s = (short) (levels[block] / TONE * 32000 * Math.sin(2 * Math.PI * 7.5 * n / 110));
                audio[block * 220 + 2 * n] = s;
                audio[block * 220 + 2 * n + 1] = s;
            }
        }
        return audio;
    }

    /** A record of the given type with all counts zero and every check recorded at the reading's age. */
    static int[] record(int type, int length) {
        int[] record = new int[length];
        record[0] = 0x5D;
        record[1] = 0x1A;
        record[2] = type;
        record[4] = 0x0F;
        for (int p = 5; p + 1 < length; p += 3) {
            record[p] = 0x5D;
            record[p + 1] = 0x1A;
        }
        return record;
    }

    static MessageStore messageStore() {
        return ((ChirpApplication) RuntimeEnvironment.getApplication()).getMessageStore();
    }

    /** Runs the main looper, with short sleeps for background tasks, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The list with this id, laid out at 480 x 2000 px after the main looper has run, so its rows exist. */
    static <T extends View> T laidOut(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        T list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Clicks the visible view whose text is the given one, as a person would. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
