/*
 * Checks that non-negative values are counted by their number of decimal digits, one array entry
 * per digit count, that the array is only as long as the largest value needs and is empty before
 * any value, and that a negative value throws.
 */
package com.belrora.qahttpd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class HTTPdLogarithmicCounterStatisticTest {

  @Test
  void valuesAreCountedInDecadeBuckets() {
    HTTPdLogarithmicCounterStatistic statistic = new HTTPdLogarithmicCounterStatistic();
    // The six digits of 123456 make six entries, and 0 and 7 share the first one.
    for (long value : new long[] {0, 7, 42, 999, 1000, 123456}) {
      statistic.addValue(value);
    }
    // [0..9] = 2, [10..99] = 1, [100..999] = 1, [1000..9999] = 1, [10000..99999] = 0, [100000..999999] = 1
    assertArrayEquals(new long[] {2, 1, 1, 1, 0, 1}, statistic.getLog10Ranges());
    assertEquals(100000L, HTTPdLogarithmicCounterStatistic.getLowRange(5));
    assertEquals(999999L, HTTPdLogarithmicCounterStatistic.getHighRange(5));
    assertEquals(0, new HTTPdLogarithmicCounterStatistic().getLog10Ranges().length);
    assertThrows(RuntimeException.class, () -> statistic.addValue(-1));
  }
}
