/*
 * Holds the tuning values for a SQL connection pool: capacity bounds, free-connection bounds, the
 * expansion step, the watchdog interval, and per-item lifespan and busy timeout. Each field starts
 * at the matching public constant, is read and written through a getter/setter pair, and is
 * exported by getJsonObject.
 */
package com.belrora.qahttpd;

import com.eclipsesource.json.JsonObject;

public class HTTPdSQLConnectionPoolSettings {

    /**
     * Defaults for a new instance; with them the minimum capacity 16 stays below the maximum 256,
     * and the minimum free count 2 below the maximum 32.
     */
    public final static int POOL_MIN_CAPACITY = 16 ;
    public final static int POOL_MAX_CAPACITY = 256 ;
    public final static int POOL_MIN_FREE_CONNECTIONS = 2 ;
    public final static int POOL_MAX_FREE_CONNECTIONS = 32 ;
    public final static int POOL_EXPAND_ADD_FREE_CONNECTIONS = 16 ;
    public final static int POOL_WATCHDOG_INTERVAL = 10 ;

    /**
     * Per-item limits; this class stores them as plain ints without any unit conversion.
     */
    public final static int ITEM_MAX_LIFESPAN      = 1800 ;
    public final static int ITEM_MAX_BUSY_TIMEOUT  = 60 ;
    
    private int poolMinCapacity = POOL_MIN_CAPACITY ;
    private int poolMaxCapacity = POOL_MAX_CAPACITY ;
    private int poolMinFreeConnections = POOL_MIN_FREE_CONNECTIONS ;
    private int poolMaxFreeConnections = POOL_MAX_FREE_CONNECTIONS ;
    private int poolExpandAddFreeConnections = POOL_EXPAND_ADD_FREE_CONNECTIONS ;
    private int poolWatchdogInterval = POOL_WATCHDOG_INTERVAL ;

    private int itemMaxLifespan      = ITEM_MAX_LIFESPAN ;
    private int itemMaxBusyTimeout  = ITEM_MAX_BUSY_TIMEOUT ;

    public int getMinCapacity() {
        return poolMinCapacity ;
    }

    /**
     * Setters store any int as given, with no range or ordering check, so a negative value or a
     * minimum above its maximum goes through unchanged to whatever reads these settings.
     */
    public void setMinCapacity(int poolMinCapacity) {
        this.poolMinCapacity = poolMinCapacity ;
    }

    public int getMaxCapacity() {
        return poolMaxCapacity ;
    }

    public void setMaxCapacity(int poolMaxCapacity) {
        this.poolMaxCapacity = poolMaxCapacity ;
    }

    public int getMinFreeConnections() {
        return poolMinFreeConnections ;
    }

    public void setMinFreeConnections(int poolMinFreeConnections) {
        this.poolMinFreeConnections = poolMinFreeConnections ;
    }

    public int getMaxFreeConnections() {
        return poolMaxFreeConnections ;
    }

    public void setMaxFreeConnections(int poolMaxFreeConnections) {
        this.poolMaxFreeConnections = poolMaxFreeConnections ;
    }

    public int getExpandAddFreeConnections() {
        return poolExpandAddFreeConnections ;
    }

    public void setExpandAddFreeConnections(int poolExpandAddFreeConnections) {
        this.poolExpandAddFreeConnections = poolExpandAddFreeConnections ;
    }

    public int getWatchdogInterval() {
        return poolWatchdogInterval ;
    }

    public void setWatchdogInterval(int poolWatchdogInterval) {
        this.poolWatchdogInterval = poolWatchdogInterval ;
    }

    public int getItemMaxLifespan() {
        return itemMaxLifespan ;
    }

    public void setItemMaxLifespan(int itemMaxLifespan) {
        this.itemMaxLifespan = itemMaxLifespan ;
    }

    public int getItemMaxBusyTimeout() {
        return itemMaxBusyTimeout ;
    }

    public void setItemMaxBusyTimeout(int itemMaxBusyTimeout) {
        this.itemMaxBusyTimeout = itemMaxBusyTimeout ;
    }
    
    /**
     * Copies the eight current values into a new JsonObject, so later setter calls do not alter an
     * object already returned. Keys are the field names, keeping the "pool" prefix that the
     * accessor names leave out.
     */
    public JsonObject getJsonObject() {
        JsonObject jsonObject = new JsonObject() ;
            jsonObject.add("poolMinCapacity", poolMinCapacity) ;
            jsonObject.add("poolMaxCapacity", poolMaxCapacity) ;
            jsonObject.add("poolMinFreeConnections", poolMinFreeConnections) ;
            jsonObject.add("poolMaxFreeConnections", poolMaxFreeConnections) ;
            jsonObject.add("poolExpandAddFreeConnections", poolExpandAddFreeConnections) ;
            jsonObject.add("poolWatchdogInterval", poolWatchdogInterval) ;
            jsonObject.add("itemMaxLifespan", itemMaxLifespan) ;
            jsonObject.add("itemMaxBusyTimeout", itemMaxBusyTimeout) ;
        return jsonObject ;
    }

}
