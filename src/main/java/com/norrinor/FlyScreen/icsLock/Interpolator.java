package com.norrinor.FlyScreen.icsLock;

/**
 * An interpolator define the rate of change of an animation. This allows
 * the basic animation effects (alpha, scale, translate, rotate) be
 * accelerated, decelerated, repeated, etc.
 */
public interface Interpolator  extends TimeInterpolator {
}
