/*
 * Tests ValueStore's typed getters over stored strings: trimming, upper-case booleans, integers,
 * dates and instants. Missing keys give the supplied defaults or null, while requireString throws
 * ValueException. Bad values throw ValueException too. A further test checks that parseDate
 * followed by formatDate gives back the same date when called from several threads at once.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class ValueStoreTest {

  @Test
  void typedGettersReadStoredValues() throws Exception {
    final ValueStore store = new ValueStore();
    store.put("name", " alice ");
    store.put("flag", "TRUE");
    store.put("count", " 42 ");
    store.put("from", "2024-03-05");
    store.put("at", "2024-03-05T10:15:30Z");

    assertEquals("alice", store.requireString("name"));
    assertTrue(store.getBoolean("flag", false));
    assertEquals(42, store.getInteger("count", null));
    // 1709633730000 ms is 2024-03-05T10:15:30 UTC, so the trailing Z is read as UTC.
    assertEquals(new Date(1709633730000L), store.getInstant("at"));

    final Calendar start = Calendar.getInstance();
    start.setTime(store.getDate("from", false));
    assertEquals(2024, start.get(Calendar.YEAR));
    assertEquals(Calendar.MARCH, start.get(Calendar.MONTH));
    assertEquals(5, start.get(Calendar.DAY_OF_MONTH));
    assertEquals(0, start.get(Calendar.HOUR_OF_DAY));

    final Calendar end = Calendar.getInstance();
    // With true the date stands for the end of its day, 23:59 local time, where false gives
    // midnight.
    end.setTime(store.getDate("from", true));
    assertEquals(5, end.get(Calendar.DAY_OF_MONTH));
    assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
    assertEquals(59, end.get(Calendar.MINUTE));
  }

  @Test
  void datesParseAndFormatAlikeOnSeveralThreads() throws Exception {
    final ExecutorService pool = Executors.newFixedThreadPool(4);
    try {
      final List<Future<String>> results = new ArrayList<>();
      for (int t = 1; t <= 4; t++) {
        // Each thread gets its own date, 2021-01-11 up to 2024-04-14, so a result mixed up between
        // threads shows as a wrong date.
        final String date = "202" + t + "-0" + t + "-1" + t;
        results.add(pool.submit(() -> {
          String last = date;
          // The loop stops at the first round trip that comes back different, and that value is
          // returned for the assert.
          for (int i = 0; i < 5000 && last.equals(date); i++) {
            last = ValueStore.formatDate(ValueStore.parseDate(date, false), "");
          }
          return last;
        }));
      }
      for (int t = 1; t <= 4; t++) {
        assertEquals("202" + t + "-0" + t + "-1" + t, results.get(t - 1).get());
      }
    }
    finally {
      pool.shutdownNow();
    }
  }

  @Test
  void missingKeysGiveDefaultsOrFail() throws Exception {
    final ValueStore store = new ValueStore();
    assertNull(store.getString("none"));
    assertTrue(store.getBoolean("none", true));
    assertEquals(7, store.getInteger("none", 7));
    assertNull(store.getDate("none", true));
    assertThrows(ValueException.class, () -> store.requireString("none"));
  }

  @Test
  void badValuesFail() {
    final ValueStore store = new ValueStore();
    store.put("flag", "yes");
    // 2147483648 is one past Integer.MAX_VALUE, February 30 does not exist and a bare date is no
    // instant; each must fail.
    store.put("count", "2147483648");
    store.put("date", "2024-02-30");
    store.put("instant", "2024-03-05");

    assertThrows(ValueException.class, () -> store.getBoolean("flag", false));
    assertThrows(ValueException.class, () -> store.getInteger("count", 1));
    assertThrows(ValueException.class, () -> store.getDate("date", false));
    assertThrows(ValueException.class, () -> store.getInstant("instant"));
  }
}
