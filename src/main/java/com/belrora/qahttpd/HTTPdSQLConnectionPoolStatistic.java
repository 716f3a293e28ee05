/*
 * Takes a point-in-time snapshot of an HTTPdSQLConnectionPool's counters and per-connection state,
 * then serves it through getters and as JSON. The constructor copies the pool's scalar counters
 * first, without holding any lock. It then locks the pool's item list while it counts busy and
 * free connections and builds one HTTPdSQLConnectionPoolStatisticItem per connection. Afterwards
 * the snapshot no longer reads the pool, apart from the item list it holds. getJsonObject nests
 * each item's own JSON under "connectionList".
 */
package com.belrora.qahttpd;

import java.util.ArrayList;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class HTTPdSQLConnectionPoolStatistic {
    
    private final String nickname;
    private final int poolSize;
    /**
     * Filled only by the constructor's item loop, so freeConnections plus busyConnections equals
     * the number of items seen under the lock, which can differ from poolSize because poolSize is
     * read earlier and outside that lock.
     */
    private int freeConnections = 0;
    private int busyConnections = 0;
    
    // number of successful instant hits to free items in the pool
    private final long instantlyGetFreeConnectionCount;
    
    // number of waits to get a connection from the pool
    private final long waitForFreeConnectionCount;
    // sum of wait times for free connection
    private final long waitForFreeConnectionTimeSum;
    
    // number of pool size increase
    private final long poolExpandCount;
    
    // number of pool size decrease
    private final long poolShrinkCount;
    // timestamp of the last pool shrink
    private final long poolShrinkLastTimestamp;
    
    // number of connections that exceeded their lifespan and were closed
    private final long itemLifespanExceededCount;
    // number of connections that exceeded the busy timeout and were closed
    private final long itemBusyTimeoutExceededCount;
    
    // Watchdog info
    private final long watchdogLastRunTimestamp;
    private final long watchdogErrorCount;
    
    // Expand Thread info
    private final long expandThreadLastRunTimestamp;
    private final long expandThreadErrorCount;
    
    // detailed info about connection items
    private ArrayList<HTTPdSQLConnectionPoolStatisticItem> poolStatisticItems = new ArrayList<>();
    
    /**
     * Package-private, so only pool code in this package can build a snapshot; the counters are
     * plain field reads, while the two expand-thread values come through get() on the pool's
     * fields.
     */
    HTTPdSQLConnectionPoolStatistic(HTTPdSQLConnectionPool connectionPool) {
        
        nickname = connectionPool.getNickname();
        poolSize = connectionPool.getPoolSize();
        instantlyGetFreeConnectionCount = connectionPool.instantlyGetFreeConnectionCount;
        waitForFreeConnectionCount = connectionPool.waitForFreeConnectionCount;
        waitForFreeConnectionTimeSum = connectionPool.waitForFreeConnectionTimeSum;
        poolExpandCount = connectionPool.poolExpandCount;
        poolShrinkCount = connectionPool.poolShrinkCount;
        poolShrinkLastTimestamp = connectionPool.poolShrinkLastTimestamp;
        itemLifespanExceededCount = connectionPool.itemLifespanExceededCount;
        itemBusyTimeoutExceededCount = connectionPool.itemBusyTimeoutExceededCount;      
        watchdogLastRunTimestamp = connectionPool.watchdogLastRunTimestamp;
        watchdogErrorCount = connectionPool.watchdogErrorCount;
        expandThreadLastRunTimestamp = connectionPool.expandThreadLastRunTimestamp.get();
        expandThreadErrorCount = connectionPool.expandThreadErrorCount.get();

        // synchronized on pool item list
        ArrayList<HTTPdSQLConnectionPoolItem> poolItems = connectionPool.getPoolItemList();
        // Holding the list's monitor while iterating keeps the busy/free tally and the item
        // snapshots taken from one consistent view of the list; other code that changes the list
        // must lock the same object for this to hold.
        synchronized (poolItems) {
            for (HTTPdSQLConnectionPoolItem poolItem : poolItems) {
                // Each item is classified exactly once, so every item raises exactly one of the
                // two counters.
                if (poolItem.isBusy()) {
                    busyConnections++;
                } else {
                    freeConnections++;
                }
                // create detailed statistic object
                HTTPdSQLConnectionPoolStatisticItem poolStatisticItem = new HTTPdSQLConnectionPoolStatisticItem(poolItem);
                poolStatisticItems.add(poolStatisticItem);
            }
        }
    }
    
    // pool getters
    public String getNickname() {
        return nickname;
    }
    
    public int getPoolSize() {
        return poolSize;
    }
    
    public int getPoolFreeConnections() {
        return freeConnections;
    }
    
    public int getPoolBusyConnections() {
        return busyConnections;
    }
    
    public long getInstantlyFreeConnections() {
        return instantlyGetFreeConnectionCount;
    }
    
    public long getWaitForFreeConnections() {
        return waitForFreeConnectionCount;
    }
    
    /**
     * Returns the mean wait per waited request, or -1 when no request ever waited, which avoids
     * dividing by zero.
     */
    public long getWaitForFreeConnectionsTime() {
        if (waitForFreeConnectionCount == 0) {
            return -1;
        }
        // The float division keeps the fraction before rounding: a sum of 1000 over 3 waits gives
        // 333.33, which rounds to 333. Math.round on a float returns an int, which is widened to
        // long.
        return Math.round((float)waitForFreeConnectionTimeSum / waitForFreeConnectionCount);
    }
    
    public long getPoolExpandCount() {
        return poolExpandCount;
    }
    
    public long getPoolShrinkCount() {
        return poolShrinkCount;
    }
    
    public long getPoolShrinkLastTimestamp() {
        return poolShrinkLastTimestamp;
    }
    
    public long getItemLifespanExceededCount() {
        return itemLifespanExceededCount;
    }
    
    public long getItemBusyTimeoutExceededCount() {
        return itemBusyTimeoutExceededCount;
    }

    public long getWatchdogLastRunTimestamp() {
        return watchdogLastRunTimestamp;
    }

    public long getWatchdogErrorCount() {
        return watchdogErrorCount;
    }

    public long getExpandThreadLastRunTimestamp() {
        return expandThreadLastRunTimestamp;
    }

    public long getExpandThreadErrorCount() {
        return expandThreadErrorCount;
    }
    
    /**
     * Returns the snapshot's own list, not a copy, so changes made by the caller show up in later
     * getJsonObject output.
     */
    public ArrayList<HTTPdSQLConnectionPoolStatisticItem> getPoolStatisticItems() {
        return poolStatisticItems;
    }
    
    /**
     * Builds a fresh JsonObject on each call from the stored snapshot fields.
     */
    public JsonObject getJsonObject() {
        JsonObject jsonObject = new JsonObject();
        // Records when the JSON was built, not when the snapshot was taken, so the two times can
        // differ.
        jsonObject.add("objectTimeStamp", System.currentTimeMillis());
        jsonObject.add("nickname", nickname);
        jsonObject.add("poolSize", poolSize);
        jsonObject.add("freeConnections", freeConnections);
        jsonObject.add("busyConnections", busyConnections);
        jsonObject.add("instantlyGetFreeConnectionCount", instantlyGetFreeConnectionCount);
        jsonObject.add("waitForFreeConnectionCount", waitForFreeConnectionCount);
        // Uses the computed average, so this key holds -1 when there were no waits.
        jsonObject.add("waitForFreeConnectionAverageTime", getWaitForFreeConnectionsTime());
        jsonObject.add("poolExpandCount", poolExpandCount);
        jsonObject.add("poolShrinkCount", poolShrinkCount);
        jsonObject.add("poolShrinkLastTimestamp", poolShrinkLastTimestamp);
        jsonObject.add("itemLifespanExceededCount", itemLifespanExceededCount);
        jsonObject.add("itemBusyTimeoutExceededCount", itemBusyTimeoutExceededCount);   
        jsonObject.add("watchdogLastRunTimestamp", watchdogLastRunTimestamp);
        jsonObject.add("watchdogErrorCount", watchdogErrorCount);
        jsonObject.add("expandThreadLastRunTimestamp", expandThreadLastRunTimestamp);
        jsonObject.add("expandThreadErrorCount", expandThreadErrorCount);
        // create detailed statistic object
        JsonArray statisticItemListArray = new JsonArray();
        for (HTTPdSQLConnectionPoolStatisticItem poolStatisticItem : poolStatisticItems) {
            statisticItemListArray.add(poolStatisticItem.getJsonObject());
        }
        jsonObject.add("connectionList", statisticItemListArray);

        return jsonObject;
    }
}
