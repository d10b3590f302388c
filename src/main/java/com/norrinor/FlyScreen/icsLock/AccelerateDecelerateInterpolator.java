/*
 * Eases animation progress with a cosine curve, slow at both ends.
 */
package com.norrinor.FlyScreen.icsLock;

import android.content.Context;
import android.util.AttributeSet;

public class AccelerateDecelerateInterpolator implements Interpolator {

    public AccelerateDecelerateInterpolator() {
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public AccelerateDecelerateInterpolator(Context context, AttributeSet attrs) {
    }

    public float getInterpolation(float input) {
        // Yields cos((t+1)π)/2+0.5: t=0 gives 0, t=0.5 gives 0.5, t=1 gives 1.
        return (float)(Math.cos((input + 1) * Math.PI) / 2.0f) + 0.5f;
    }
}
