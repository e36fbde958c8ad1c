/*
 * Stand-in for the Leonids particle library (com.plattysoft.leonids), which is not served from a
 * package registry. Written for this project from the calls the app makes (VerifyFragment and
 * InspectFragment draw the Signal Sight "sparkles" with it); it is not the library's code. Only
 * the members the app calls exist. It really draws: emit() adds a view to the parent that draws
 * the bitmap particles with the configured speed, rotation, fade and scale, and removes it again.
 */
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.plattysoft.leonids.modifiers.ParticleModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A burst of particles showing one bitmap. Configure it with the setters, then call
 * {@link #emit(int, int, int, int)} on the main thread. The constructor only reads views, so it
 * may run on another thread.
 */
public class ParticleSystem {

    private final ViewGroup parentView;
    private final int[] parentLocation = new int[2];
    private final int maxParticles;
    private final Bitmap bitmap;
    private final long timeToLive;
    private final float dpToPx;
    private final Random random = new Random();
    private final List<ParticleModifier> modifiers = new ArrayList<ParticleModifier>();

    /** Speeds in px per ms. */
    private float speedMin;
    private float speedMax;
    private int initialRotationMin;
    private int initialRotationMax;
    /** Degrees per second. */
    private float rotationSpeedMin;
    private float rotationSpeedMax;

    /**
     * @param activity      the activity holding the parent view
     * @param maxParticles  most particles alive at the same time
     * @param bitmap        what each particle shows; with null nothing is drawn
     * @param timeToLive    life of each particle in ms
     * @param parentViewId  id of the ViewGroup the particles are drawn in
     */
    public ParticleSystem(Activity activity, int maxParticles, Bitmap bitmap, long timeToLive, int parentViewId) {
        View parent = activity.findViewById(parentViewId);
        this.parentView = (parent instanceof ViewGroup) ? (ViewGroup) parent : null;
        if (parentView != null) {
            // Emitter positions are window coordinates; they are made relative to the parent.
            parentView.getLocationInWindow(parentLocation);
        }
        this.maxParticles = maxParticles;
        this.bitmap = bitmap;
        this.timeToLive = timeToLive;
        this.dpToPx = activity.getResources().getDisplayMetrics().density;
    }

    /** Speed range in dp per ms; each particle gets a random speed in it and a random direction. */
    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        this.speedMin = speedMin * dpToPx;
        this.speedMax = speedMax * dpToPx;
        return this;
    }

    /** Range of the random rotation (degrees) a particle starts with. */
    public ParticleSystem setInitialRotationRange(int minAngle, int maxAngle) {
        this.initialRotationMin = minAngle;
        this.initialRotationMax = maxAngle;
        return this;
    }

    /** Range of the random rotation speed, in degrees per second. */
    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.rotationSpeedMin = minRotationSpeed;
        this.rotationSpeedMax = maxRotationSpeed;
        return this;
    }

    /** Fades each particle from opaque to transparent during the last {@code millisBeforeEnd} ms of its life. */
    public ParticleSystem setFadeOut(final long millisBeforeEnd, final Interpolator interpolator) {
        final long start = timeToLive - millisBeforeEnd;
        modifiers.add(new ParticleModifier() {
            @Override
            public void apply(Particle particle, long miliseconds) {
                if (miliseconds <= start) {
                    particle.mAlpha = 255;
                } else if (miliseconds >= timeToLive) {
                    particle.mAlpha = 0;
                } else {
                    float fraction = interpolator.getInterpolation((miliseconds - start) / (float) millisBeforeEnd);
                    particle.mAlpha = Math.max(0, Math.min(255, Math.round(255 * (1f - fraction))));
                }
            }
        });
        return this;
    }

    public ParticleSystem addModifier(ParticleModifier modifier) {
        modifiers.add(modifier);
        return this;
    }

    /**
     * Launches {@code particlesPerSecond} particles a second for {@code emittingTime} ms at the
     * window position (emitterX, emitterY); at most maxParticles live at once. The drawing view is
     * removed when the last particle has died.
     */
    public void emit(int emitterX, int emitterY, int particlesPerSecond, int emittingTime) {
        if (parentView == null || bitmap == null || particlesPerSecond <= 0) {
            return;
        }
        float x = emitterX - parentLocation[0];
        float y = emitterY - parentLocation[1];
        final List<Particle> particles = new ArrayList<Particle>();
        long interval = Math.max(1L, 1000L / particlesPerSecond);
        for (long start = 0; start < emittingTime; start += interval) {
            int alive = 0;
            for (Particle p : particles) {
                if (p.startMillis + timeToLive > start) {
                    alive++;
                }
            }
            if (alive >= maxParticles) {
                continue;
            }
            double angle = Math.toRadians(random.nextInt(360));
            float speed = speedMin + random.nextFloat() * (speedMax - speedMin);
            float rotation = initialRotationMin + (initialRotationMax > initialRotationMin
                    ? random.nextInt(initialRotationMax - initialRotationMin) : 0);
            float rotationSpeed = rotationSpeedMin + random.nextFloat() * (rotationSpeedMax - rotationSpeedMin);
            particles.add(new Particle(start, x, y, (float) (speed * Math.cos(angle)),
                    (float) (speed * Math.sin(angle)), rotation, rotationSpeed));
        }

        final ParticleView view = new ParticleView(parentView.getContext(), particles);
        parentView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final long duration = emittingTime + timeToLive;
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, duration);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (view.getParent() == null) {
                    // Removed from outside (e.g. the parent was cleared): stop drawing.
                    animation.cancel();
                    return;
                }
                view.setTime((long) (float) (Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) {
                    parent.removeView(view);
                }
            }
        });
        view.setTime(0);
        animator.start();
    }

    /** Draws the live particles of one emit. */
    private class ParticleView extends View {
        private final List<Particle> particles;
        private final List<Particle> alive = new ArrayList<Particle>();
        private final Matrix matrix = new Matrix();
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        ParticleView(Context context, List<Particle> particles) {
            super(context);
            this.particles = particles;
        }

        void setTime(long millis) {
            alive.clear();
            for (Particle particle : particles) {
                long age = millis - particle.startMillis;
                if (age < 0 || age >= timeToLive) {
                    continue;
                }
                particle.update(age);
                for (ParticleModifier modifier : modifiers) {
                    modifier.apply(particle, age);
                }
                alive.add(particle);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float halfWidth = bitmap.getWidth() / 2f;
            float halfHeight = bitmap.getHeight() / 2f;
            for (Particle particle : alive) {
                matrix.reset();
                matrix.postScale(particle.mScale, particle.mScale, halfWidth, halfHeight);
                matrix.postRotate(particle.mRotation, halfWidth, halfHeight);
                matrix.postTranslate(particle.mCurrentX - halfWidth, particle.mCurrentY - halfHeight);
                paint.setAlpha(particle.mAlpha);
                canvas.drawBitmap(bitmap, matrix, paint);
            }
        }
    }
}
