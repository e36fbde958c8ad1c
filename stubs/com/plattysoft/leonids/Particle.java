/*
 * Stand-in for the Leonids particle library (com.plattysoft.leonids), which is not served from a
 * package registry. Written for this project from the calls the app makes (VerifyFragment and
 * InspectFragment, "sparkles" of Signal Sight); it is not the library's code.
 */
package com.plattysoft.leonids;

/**
 * One particle of a {@link ParticleSystem}: its launch values and its current look. Modifiers
 * change {@link #mScale} and {@link #mAlpha}; the system moves and turns it.
 */
public class Particle {

    /** Scale of the bitmap, 1 = its own size. */
    public float mScale = 1f;
    /** Alpha, 0..255. */
    public int mAlpha = 255;
    /** Current rotation in degrees. */
    public float mRotation;
    /** Current centre in the parent view's coordinates. */
    public float mCurrentX;
    public float mCurrentY;

    final long startMillis;
    final float startX;
    final float startY;
    final float speedX;
    final float speedY;
    final float initialRotation;
    final float rotationSpeed;

    Particle(long startMillis, float startX, float startY, float speedX, float speedY,
             float initialRotation, float rotationSpeed) {
        this.startMillis = startMillis;
        this.startX = startX;
        this.startY = startY;
        this.speedX = speedX;
        this.speedY = speedY;
        this.initialRotation = initialRotation;
        this.rotationSpeed = rotationSpeed;
    }

    /** Moves and turns the particle to its state {@code millis} after its launch. */
    void update(long millis) {
        mCurrentX = startX + speedX * millis;
        mCurrentY = startY + speedY * millis;
        mRotation = initialRotation + rotationSpeed * millis / 1000f;
        mScale = 1f;
        mAlpha = 255;
    }
}
