/*
 * Freezes one pool connection's busy flag and its two timestamps when constructed, so later
 * changes to the pool item do not alter the values stored here. getJsonObject reports those values
 * along with how long ago each timestamp was.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonObject;

public class HTTPdSQLConnectionPoolStatisticItem {
    
    private final boolean isBusy;
    private final long createTimestamp;
    private final long lastStateTimestamp;
    
    
    HTTPdSQLConnectionPoolStatisticItem(HTTPdSQLConnectionPoolItem poolItem) {
        
        isBusy = poolItem.isBusy();
        createTimestamp = poolItem.getCreateTimestamp();
        lastStateTimestamp = poolItem.getLastStateTimestamp();

    }

    public boolean isBusy() {
        return isBusy;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public long getLastStateTimestamp() {
        return lastStateTimestamp;
    }

    /**
     * Both ages use a single clock reading taken at serialization time. For example, an item
     * created 90000 ms before the call passes 90000 to formatIntervalMMSS.
     */
    public JsonObject getJsonObject() {
        long currentTimeMillis = System.currentTimeMillis();
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("isBusy", isBusy);
        jsonObject.add("createTimestamp", createTimestamp);
        jsonObject.add("createSinceTime", HTTPdUtils.formatIntervalMMSS(currentTimeMillis - createTimestamp));
        jsonObject.add("lastStateTimestamp", lastStateTimestamp);
        jsonObject.add("lastStateSinceTime", HTTPdUtils.formatIntervalMMSS(currentTimeMillis - lastStateTimestamp));
        return jsonObject;
    }
    
}
