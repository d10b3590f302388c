package com.norrinor.FlyScreen.icsLock;

import android.content.res.Configuration;

/**
 * Within a keyguard, there may be several screens that need a callback
 * to the host keyguard view.
 */
public interface KeyguardScreenCallback extends KeyguardViewCallback {

    /**
     * Screens call these on the host keyguard view to switch between its lock and unlock screens,
     * rather than swapping views themselves.
     */
    void goToLockScreen();

    void goToUnlockScreen();

    void forgotPattern(boolean isForgotten);

    /**
     * Report that the user had a failed attempt unlocking via the pattern.
     */
    void reportFailedUnlockAttempt();

    /**
     * Report whether the user had a successful attempt unlocking via the pattern.
     */
    void reportSuccessfulUnlockAttempt();

    /**
     * @return Whether the keyguard requires some sort of PIN.
     */
    boolean isSecure();

    /**
     * Takes the emergency call action.
     */
    void takeEmergencyCallAction();

    /**
     * For some configuration changes, the screen may install a new configuration and want to be
     * recreated.
     * @param config the new configuration
     */
    void recreateMe(Configuration config);

    /**
     * @return Whether the keyguard only verifies the unlock.
     */
    boolean isVerifyUnlockOnly();

    /**
     * Tells a screen whether there is another unlock screen to fall back to.
     */
    public boolean doesFallbackUnlockScreenExist();
}
