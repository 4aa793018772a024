package com.minonia.p2p.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The transfer-time estimate follows the measured speed, bounded by the speed cap. */
public class WireStatisticTest {

    @Test
    public void estimateFollowsMeasuredSpeedAndCap() {
        WireStatistic statistic = new WireStatistic(1000, 1000000L);
        statistic.add(1000L, 3000000L);

        assertEquals(2000L, statistic.calculateMilliseconds(4000000L));

        statistic.setSpeedCap(500L);
        assertEquals(8000L, statistic.calculateMilliseconds(4000000L));
    }
}
