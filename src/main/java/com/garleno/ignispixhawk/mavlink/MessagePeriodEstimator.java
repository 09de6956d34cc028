/*
 * Estimates how often a message arrives, using its last four arrival times, and decides when to
 * ask again for the desired rate. receivedMessage() shifts the timestamps, periodMs() turns them
 * into a period, and needsRateRequest() compares that period with desiredPeriodMs. A zero
 * timestamp means no arrival has been recorded yet.
 */
package com.garleno.ignispixhawk.mavlink;

public class MessagePeriodEstimator {
    /**
     * Minimum gap in milliseconds between two rate requests. It is static, so every estimator
     * shares this value.
     */
    public static long maxRequestMessageAtRateRate = 1000;

    public long mostRecentTimeReceivedMessage = 0;

    long secondMostRecentTimeReceivedMessage = 0;
    long thirdMostRecentTimeReceivedMessage = 0;
    long fourthMostRecentTimeReceivedMessage = 0;

    public long desiredPeriodMs;

    private long lastTimeRequestedMessageAtRate = 0;

    public MessagePeriodEstimator(final long desiredPeriodMsIn) {
        desiredPeriodMs = desiredPeriodMsIn;
    }

    public void receivedMessage() {
        final long currentTimeMillis = System.currentTimeMillis();

        // Only a strictly later millisecond is recorded, so two arrivals in the same millisecond
        // count once and no zero-length period appears.
        if (mostRecentTimeReceivedMessage < currentTimeMillis) {
            fourthMostRecentTimeReceivedMessage = thirdMostRecentTimeReceivedMessage;
            thirdMostRecentTimeReceivedMessage = secondMostRecentTimeReceivedMessage;
            secondMostRecentTimeReceivedMessage = mostRecentTimeReceivedMessage;

            mostRecentTimeReceivedMessage = System.currentTimeMillis();
        }
    }

    public long periodMs() {
        // With fewer than two arrivals there is no period. Long.MAX_VALUE makes needsRateRequest()
        // treat the rate as too slow.
        if (secondMostRecentTimeReceivedMessage == 0)
            return Long.MAX_VALUE;

        long sum = mostRecentTimeReceivedMessage - secondMostRecentTimeReceivedMessage;

        if (thirdMostRecentTimeReceivedMessage == 0)
            return sum;
        sum += secondMostRecentTimeReceivedMessage - thirdMostRecentTimeReceivedMessage;

        if (fourthMostRecentTimeReceivedMessage == 0)
            return sum / 2;

        final long msb = mostRecentTimeReceivedMessage - secondMostRecentTimeReceivedMessage; // most recent period
        final long msb2 = secondMostRecentTimeReceivedMessage - thirdMostRecentTimeReceivedMessage; // second-most recent period
        final long msb3 = thirdMostRecentTimeReceivedMessage - fourthMostRecentTimeReceivedMessage; // third-most recent period

        // Median of the three most recent periods
        if (msb < msb2) {
            if (msb2 < msb3)
                return msb2;
            else if (msb < msb3)
                return msb3;
            else
                return msb;
        } else {
            if (msb3 < msb2)
                return msb2;
            else if (msb < msb3)
                return msb;
            else
                return msb3;
        }
    }

    public boolean needsRateRequest() {
        final long periodMs = periodMs();
        final long currentTimeMs = System.currentTimeMillis();
        // A request is due when the period is at least 1.5 times or at most half of the desired
        // period, or when nothing has arrived for 1.5 periods. For example, with a desired period
        // of 200 ms, that means at least 300, at most 100, or 300 ms of silence. A request also
        // needs more than the shared minimum gap since the last one.
        if ((periodMs >= desiredPeriodMs * 1.5
                || periodMs <= desiredPeriodMs / 2
                || (currentTimeMs - mostRecentTimeReceivedMessage) >= desiredPeriodMs * 1.5)
                && currentTimeMs - lastTimeRequestedMessageAtRate > maxRequestMessageAtRateRate) {
            // Recording the request time here starts the minimum gap before the next request.
            lastTimeRequestedMessageAtRate = currentTimeMs;
            return true;
        } else
            return false;
    }

    public long rateToRequestMs() {
        return desiredPeriodMs;
    }
}
