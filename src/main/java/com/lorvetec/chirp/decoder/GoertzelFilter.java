/*
 * Computes the Goertzel magnitude of one target frequency over either the even-indexed or the
 * odd-indexed samples of a 16-bit buffer. The constructor precomputes the coefficients. At 48000
 * Hz with factor 1, the angle is 2π·3000/48000 = π/8, so the cosine coefficient is 2cos(π/8) ≈
 * 1.848.
 */
package com.lorvetec.chirp.decoder;

public class GoertzelFilter {
    private double cosineCoefficient;
    private double sineCoefficient;

    /**
     * Filter to measure energy at a single frequency.
     *
     * @param sampleRate      samples per second
     * @param frequencyFactor target frequency as a multiple of 3000 Hz
     */
    public GoertzelFilter(int sampleRate, double frequencyFactor) {
        double w = 2 * Math.PI / sampleRate;
        this.cosineCoefficient = 2 * Math.cos(w * frequencyFactor * 3000.0);
        this.sineCoefficient = Math.sin(w * frequencyFactor * 3000.0);
    }

    /**
     * Visits buf.length/2 samples at positions odd, odd+2 and so on, scaling each by 1/32768 into
     * the range -1 to 1. The final real and imaginary parts give the magnitude from the last two
     * filter states.
     */
    private float computeMagnitude(short[] buf, int odd) {
        double q1 = 0;
        double q2 = 0;
        for (int i = 0; i < buf.length / 2; i++) {
            double q0 = buf[odd + 2 * i] / 32768.0 + cosineCoefficient * q1 - q2;
            q2 = q1;
            q1 = q0;
        }
        double real = 0.5 * cosineCoefficient * q1 - q2;
        double imag = sineCoefficient * q1;
        return (float) Math.sqrt(real * real + imag * imag);
    }

    public float evenMagnitude(short[] buf) {
        return computeMagnitude(buf, 0);
    }

    public float oddMagnitude(short[] buf) {
        return computeMagnitude(buf, 1);
    }
}
