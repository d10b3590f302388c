package com.norrinor.FlyScreen.icsLock;

/**
 * Calls from keyguard views back to their host. The two pokeWakelock overloads differ only in
 * duration: one uses the host default, the other takes milliseconds.
 */
public interface KeyguardViewCallback {
    /**
     * Request the wakelock to be poked for the default amount of time.
     */
    void pokeWakelock();

    /**
     * Request the wakelock to be poked for a specific amount of time.
     * @param millis The amount of time in milliseconds before the wakelock
     *   should be released.
     */
    void pokeWakelock(int millis);

    /**
     * Report that the keyguard is done.
     * @param authenticated Whether the user securely got past the keyguard.
     *   the only reason for this to be false is if the keyguard was instructed
     *   to appear temporarily to verify the user is supposed to get past the
     *   keyguard, and the user fails to do so.
     */
    void keyguardDone(boolean authenticated);

    /**
     * Report that the keyguard is done drawing.
     */
    void keyguardDoneDrawing();
}
