/*
 * Stand-in for the Leonids particle library (com.plattysoft.leonids), which is not served from a
 * package registry. Written for this project from the calls the app makes; it is not the
 * library's code.
 */
package com.plattysoft.leonids.modifiers;

import com.plattysoft.leonids.Particle;

/**
 * Scales a particle linearly from {@code initialValue} to {@code finalValue} between
 * {@code startMillis} and {@code endMillis} of its life; before that it has the initial scale,
 * after it the final one.
 */
public class ScaleModifier implements ParticleModifier {

    private final float initialValue;
    private final float finalValue;
    private final long startMillis;
    private final long endMillis;

    public ScaleModifier(float initialValue, float finalValue, long startMillis, long endMillis) {
        this.initialValue = initialValue;
        this.finalValue = finalValue;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    @Override
    public void apply(Particle particle, long miliseconds) {
        if (miliseconds <= startMillis) {
            particle.mScale = initialValue;
        } else if (miliseconds >= endMillis) {
            particle.mScale = finalValue;
        } else {
            float fraction = (miliseconds - startMillis) / (float) (endMillis - startMillis);
            particle.mScale = initialValue + (finalValue - initialValue) * fraction;
        }
    }
}
