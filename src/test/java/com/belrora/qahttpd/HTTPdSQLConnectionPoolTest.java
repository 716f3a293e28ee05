/*
 * Runs the pool against a SQLite file in a new temporary folder, with room for two connections, no
 * minimum of free ones and a busy timeout of 1. Two requests get distinct connections, and a third
 * waits and then throws. A returned connection is handed out again, and the statistic built from
 * the pool then reports these events.
 */
package com.belrora.qahttpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnemex.agentcontroller.internal.SQLiteDBAdapter;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class HTTPdSQLConnectionPoolTest {

  @Test
  void handsOutUpToCapacityWaitsAndTakesBack() throws Exception {
    QAHTTPdProperties properties = new QAHTTPdProperties();
    properties.setLogAdapter(new HTTPdLogAdapter());
    QAHTTPdContext httpdContext = new QAHTTPdContext(properties, new HTTPdConnectionList());
    SQLiteDBAdapter adapter = new SQLiteDBAdapter();
    adapter.init("Test", new String[] { Files.createTempDirectory("pool").resolve("Test.db").toString() }, httpdContext);
    HTTPdSQLConnectionPoolSettings settings = new HTTPdSQLConnectionPoolSettings();
    settings.setMaxCapacity(2);
    settings.setMinFreeConnections(0);
    settings.setItemMaxBusyTimeout(1);
    HTTPdSQLConnectionPool pool = new HTTPdSQLConnectionPool("Test", adapter, settings, httpdContext);

    Connection first = pool.getConnection();
    Connection second = pool.getConnection();
    assertNotSame(first, second);
    long start = System.currentTimeMillis();
    // Both connections are still out, so this request waits at least the 1000 ms checked below
    // before it throws.
    assertThrows(SQLException.class, pool::getConnection);
    assertTrue(System.currentTimeMillis() - start >= 1000);
    pool.returnConnection(first);
    // Returning null must not throw.
    pool.returnConnection(null);
    assertSame(first, pool.getConnection());
    try (Statement statement = first.createStatement(); ResultSet resultSet = statement.executeQuery("SELECT 1")) {
      assertTrue(resultSet.next());
    }

    // The counts follow the requests above: two expansions for the two new connections, one
    // instantly free hand-out for the reuse, and one wait for the request that threw. Two
    // connections are busy, because the second was never returned and the first was taken again.
    HTTPdSQLConnectionPoolStatistic statistic = new HTTPdSQLConnectionPoolStatistic(pool);
    assertEquals(2, statistic.getPoolSize());
    assertEquals(2, statistic.getPoolBusyConnections());
    assertEquals(2, statistic.getPoolExpandCount());
    assertEquals(1, statistic.getInstantlyFreeConnections());
    assertEquals(1, statistic.getWaitForFreeConnections());
    assertTrue(statistic.getWaitForFreeConnectionsTime() >= 1000);
  }

}
