/*
 * Mutable holder pairing a float sample array with one double.
 */
package app.core;

public final class Measurement { public float[] samples; public double value; }
