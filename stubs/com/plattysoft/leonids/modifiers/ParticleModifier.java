/*
 * Stand-in for the Leonids particle library (com.plattysoft.leonids), which is not served from a
 * package registry. Written for this project from the calls the app makes; it is not the
 * library's code.
 */
package com.plattysoft.leonids.modifiers;

import com.plattysoft.leonids.Particle;

/** Changes a particle according to the time since its launch. */
public interface ParticleModifier {

    /** @param miliseconds time since the particle was launched */
    void apply(Particle particle, long miliseconds);
}
