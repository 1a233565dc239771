package in.bravaro.visionlibrary;

final class LockTiming {
    static boolean needsLock(boolean hasPriorMessaging, long idleMillis, int timeoutMinutes){
        // Five minutes locks at an idle of 300,000 ms; a negative idle always locks.
        return !hasPriorMessaging || idleMillis < 0 || idleMillis >= timeoutMinutes * 60_000L;
    }
}
