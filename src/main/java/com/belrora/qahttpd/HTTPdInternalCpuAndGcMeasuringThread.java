package com.belrora.qahttpd;

import com.sun.management.GarbageCollectorMXBean;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.List;

// Measuring the OS CPU load, JVM Process CPU and amount of Garbage Collection 
// (i.e. GC collections between measuring intervals) using the interal MX Beans provided by the JVM

public class HTTPdInternalCpuAndGcMeasuringThread extends Thread 
{
	public static final long MEASURING_INTERVAL_SECONDS = 3L;
	
	private final QAHTTPdContext httpdContext;
	private final QAHTTPdProperties httpdProperties;
	private final HTTPdLogAdapterInterface log;
	
	private volatile OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
    private volatile List<GarbageCollectorMXBean> gcBeanList = ManagementFactory.getPlatformMXBeans(GarbageCollectorMXBean.class) ;
    private volatile long totalCollectionsCount = 0L;
    
    public HTTPdInternalCpuAndGcMeasuringThread(QAHTTPdContext httpdContext)
    {
    	this.httpdContext = httpdContext;
    	this.httpdProperties = httpdContext.getProperties();
    	this.log = httpdProperties.getLogAdapter();
    }
    
    @Override
    public void run() 
    {
    	while (true)
    	{
    		// Measure the OS CPU load using the MX Bean
    		
    		if (osBean != null)
    		{
    			double osCpuLoad = osBean.getSystemCpuLoad(); // Returns a negative value if unavailable
    			if (osCpuLoad >= 0.0)
    			{
    				int osCpuLoadPercent = (int) Math.round(osCpuLoad * 100.0);
    				
    				HTTPdStatisticIntSample sample = new HTTPdStatisticIntSample(System.currentTimeMillis(), osCpuLoadPercent);
    				QAHTTPdContext.getOsCpuLoadStatistic().addSample(sample);
    				
    				// Callback to subscribed modules 
    				
    				for (HTTPdOsCpuLoadMeasuringInterface measuringInterface : httpdContext.getAllOsCpuLoadMeasuringSubscribers())
    				{
    					try
    					{
    						measuringInterface.onMeasuredOsCpuLoad(System.currentTimeMillis(), osCpuLoadPercent);
    					}
    					catch (Exception ex)
    					{
    						log.message(HTTPdLogAdapterInterface.LOG_ERROR, "HTTPdOsCpuLoadMeasuringInterface implementation error", ex);
    					}
    				}
    			}
    			else
    			{
    				log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "No value for OS CPU load available");
    			}
    			
    			// Measure the JVM Process CPU load using the MX Bean
    			
    			double jvmProcessCpuLoad = osBean.getProcessCpuLoad(); // Returns a negative value if unavailable
    			if (jvmProcessCpuLoad >= 0.0)
    			{
    				int jvmProcessCpuLoadPercent = (int) Math.round(jvmProcessCpuLoad * 100.0);
    				
    				HTTPdStatisticIntSample sample = new HTTPdStatisticIntSample(System.currentTimeMillis(), jvmProcessCpuLoadPercent);
    				QAHTTPdContext.getJvmProcessCpuLoadStatistic().addSample(sample);
    			}
    			else
    			{
    				log.message(HTTPdLogAdapterInterface.LOG_DEBUG, "No value for JVM process CPU load available");
    			}   
    		}
    		else
    		{
    			log.message(HTTPdLogAdapterInterface.LOG_INFO, "com.sun.management.OperatingSystemMXBean not available");
    		}
    		
    		// Measure Garbage Collection activity by collecting the CollectionCount value provided
    		// by the GC MX Beans and calculating the difference between the measuring intervals.
    		
    		if (gcBeanList != null)
    		{
    			long currentTotalCollectionsCount = 0L;
    			for (GarbageCollectorMXBean gcBean : gcBeanList) 
    			{
    				long collectionsCount = gcBean.getCollectionCount();
    				if (collectionsCount > 0L) currentTotalCollectionsCount += collectionsCount;
    			}
    			
    			// Calculate the different to the last collected stats
    			
    			long diffCollectionsCount = (currentTotalCollectionsCount - totalCollectionsCount);
    			totalCollectionsCount = currentTotalCollectionsCount; // Set the current counter value to be used as "last counter value" in the next round 
    			
    			HTTPdStatisticIntSample sample = new HTTPdStatisticIntSample(System.currentTimeMillis(), (int) diffCollectionsCount);
    			QAHTTPdContext.getNumGcRunsStatistic().addSample(sample);
    		}
    		else
    		{
    			log.message(HTTPdLogAdapterInterface.LOG_INFO, "com.sun.management.GarbageCollectorMXBean not available");
    		}
    		
    		try
    		{
    			Thread.sleep(MEASURING_INTERVAL_SECONDS * 1000L);
    		}
    		catch (InterruptedException ie)
    		{
    			return;
    		}
    		catch (Throwable tr)
    		{
    			log.message(HTTPdLogAdapterInterface.LOG_ERROR, "Error in system and JVM performance measuring thread", tr);
    		}
    	}
    }
}
