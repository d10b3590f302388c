package com.norrinor.FlyScreen.icsLock;

/**
 * Evaluators allow animations on arbitrary property types, by supplying
 * custom evaluators for types that are not automatically understood and used by the animation
 * system.
 */
public interface TypeEvaluator<T> {

    /**
     * This function is called by the animation system to calculate an animated value.
     *
     * @param fraction A value representing the elapsed fraction of the animation. This should be
     *                 the primary value used in the interpolation.
     * @param startValue The start value to use in the interpolation (typically the value at
     *                   fraction == 0.
     * @param endValue The end value to use in the interpolation (typically the value at
     *                 fraction == 1).
     */
    public T evaluate(float fraction, T startValue, T endValue);
}
