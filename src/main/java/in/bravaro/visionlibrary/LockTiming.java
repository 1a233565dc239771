/*
 * Requires the PIN when locked, on negative idle time, or once idle time reaches the timeout.
 */
package in.bravaro.visionlibrary;

final class LockTiming {
    static boolean needsLock(boolean unlocked, long idleMillis, int timeoutMinutes){
        return !unlocked || idleMillis < 0 || idleMillis >= timeoutMinutes * 60_000L;
    }
}
