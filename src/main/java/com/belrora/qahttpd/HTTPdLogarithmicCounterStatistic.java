/*
 * Counts non-negative values in base-10 magnitude buckets: bucket 0 holds 0 to 9, and bucket n
 * holds 10^n to 10^(n+1)-1. addValue increments a counter in log10Map, and getLog10Ranges
 * snapshots buckets 0 to 31 into a trimmed array that dumpLog10Ranges and getJsonArray label with
 * getLowRange and getHighRange. Reads and writes of the map synchronize on the map object itself.
 */
package com.belrora.qahttpd;

import java.util.HashMap;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class HTTPdLogarithmicCounterStatistic {

    private class Counter {
        volatile long count;
    }
    
    private volatile HashMap<Integer, Counter> log10Map = new HashMap<Integer, Counter>();
    
    public void addValue(long value) {
        int index = 0;

        if (value < 0) {
            throw new RuntimeException("invalid value: " + value);
        } else if (value == 0) {
            index = 0;
        } else {
            // 'Cast' double to integer to get the 'floor' value
            index = (int) Math.log10(value);
        }
    
        synchronized(log10Map) {
            Counter counter = log10Map.get(index);
            if (counter == null) {
                    counter = new Counter() ;
                    counter.count = 1;
                    log10Map.put(index, counter);
            } else {
                    counter.count += 1;
            }
        }
    }

    /**
     * Bucket 0 starts at 0 because addValue files 0 there too; other buckets start at 10^index, so
     * index 2 gives 100.
     */
    public static long getLowRange(int index) {
        if (index == 0) {
            return 0L;
        }
        return Math.round(Math.pow(10, index));
    }

    public static long getHighRange(int index) {
        return Math.round(Math.pow(10, index + 1)) - 1;
    }

    public void dumpLog10Ranges() {
        long[] sumArray = getLog10Ranges() ;
        for (int x = 0 ; x < sumArray.length ; x++) {
            System.out.println("[" + getLowRange(x) + ".." 
                        + getHighRange(x) + "] = " + sumArray[x]);
        }
    }

    /**
     * Counts are cut after the highest non-empty bucket while gaps below it stay zero: two 5s and
     * one 300 give [2, 0, 1], and no values give an empty array. The largest long lands in bucket
     * 18, inside the 32 slots.
     */
    public long[] getLog10Ranges() {
        long[] resultArray = new long[32];
        int finalArraySize ;

        synchronized (log10Map) {
            for (int i = 0; i < 32; i++) {
                resultArray[i] = 0;
                Counter counter = log10Map.get(i);
                if (counter != null) {
                        resultArray[i] = counter.count;
                }
            }
        
            // Discover final array size
            finalArraySize = 32;
            for (int x = 31 ; (x >= 0 && resultArray[x] == 0) ; x --) {
                finalArraySize--;
            }
        }

        long[] finalResultArray = new long[finalArraySize];
        for (int i = 0; i < finalArraySize; i++) {
            finalResultArray[i] = resultArray[i];
        }

        return finalResultArray;
    }

    public JsonObject getJsonObject() {
        JsonObject jsonObject = new JsonObject() ;
        jsonObject.add("objectTimeStamp", System.currentTimeMillis()) ;
        jsonObject.add("log10RangeList", getJsonArray()) ;
        return jsonObject ;
    }

    public JsonArray getJsonArray() {
        long[] log10Ranges = getLog10Ranges() ;
        JsonArray jsonArray = new JsonArray() ;
        for (int x = 0 ; x < log10Ranges.length ; x++) {
            JsonObject elementObject = new JsonObject() ;
            elementObject.add("lowRange", getLowRange(x)) ;
            elementObject.add("highRange", getHighRange(x)) ;
            elementObject.add("counter", log10Ranges[x]) ;
            jsonArray.add(elementObject) ;
        }
        return jsonArray ;
    }

    public static void main(String[] args) {
        HTTPdLogarithmicCounterStatistic logarithmicCounterStatistic = new HTTPdLogarithmicCounterStatistic() ;
        for (String arg : args) {
            // A non-numeric argument throws NumberFormatException and a negative one is rejected
            // by addValue, ending the run before any output.
            long argumentValue = Long.valueOf(arg) ;
            logarithmicCounterStatistic.addValue(argumentValue) ;
        }
        
        logarithmicCounterStatistic.dumpLog10Ranges() ;
        
    }

}
