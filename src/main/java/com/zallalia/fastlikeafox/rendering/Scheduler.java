package com.zallalia.fastlikeafox.rendering;

public class Scheduler {
    /**
     * Returns a time that is at exactly the interval to a given timebase from now
     *
     * @param now The current time
     * @param timebase A time to base the schedule on
     * @param interval The amount of time to wait between each scheduled update
     * @return a time in the future for which an event should be scheduled
     */
    public static long snapToNextTick(long now, long timebase, long interval) {
        // Java % keeps the dividend's sign, so a past timebase needs one interval added. For
        // example, now 10, timebase 3 and interval 5 give -2 + 5, returning 13.
        long roundedUp = (timebase - now) % interval;
        if (roundedUp != 0 && timebase < now) {
            roundedUp += interval;
        }
        return now + roundedUp;
    }
}
