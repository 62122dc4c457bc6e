/*
 * Measures the wall-clock time of intercepted method calls, handed to sample as AspectJ join
 * points, and logs the figures periodically. sample records each duration into a Measure kept per
 * short signature in a concurrent map, updating cumulative totals and a per-period window. init
 * starts one background thread that sleeps sampleTimeInSeconds and then calls printStat, which
 * logs one line per method from outputFormat and zeroes the period fields while keeping the
 * totals. Both fields are read on every pass, so setter changes apply from the next period.
 */
package com.raltarel.qp.jiql.core.util;

import com.raltarel.qp.api.util.ThreadPoolUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentProfiler {

	Logger log = LoggerFactory.getLogger(AgentProfiler.class);
	/**
	 * Length of one reporting period in seconds, so 300 gives a log round every 300000 ms; it is
	 * also printed in place of %p.
	 */
	Long sampleTimeInSeconds = 300l;
	/**
	 * Uppercase placeholders take cumulative values and lowercase ones the current period's (P
	 * method, C calls, T time, S min, L max). %A and %a, the average by integer division or N/A at
	 * zero calls, are replaced as well even though this default does not use them.
	 */
	String outputFormat = "Method [%P] Calls: %C, Time: %T, min: %S millis, max: %L millis. Last sample (%p seconds); Calls: %c, time: %t millis, min: %s millis, max: %l millis";
	
	//String -> Measure
	Map<String, Measure> measureMap = new ConcurrentHashMap<String, AgentProfiler.Measure>();
	
	public void init(){
		log.info("============ Starting profiling =============");
		// One-thread pool with a named thread factory; the submitted loop never returns, so that
		// thread stays busy for the life of the pool.
		ExecutorService service = Executors.newFixedThreadPool(1, ThreadPoolUtil.getNamedThreadFactory("qm-agent-profile"));
		
		service.submit(new Runnable() {
			
			@Override
			public void run() {
				for(;;) {
					try {
						// Sleeps before printing, so the first report comes one full period after
						// init.
						Thread.sleep(sampleTimeInSeconds*1000);
						printStat();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
		});
	}
	
	public void printStat(){
		
		// Walks the concurrent map's keys while sample may be adding entries, so a method added
		// mid-loop may or may not appear this round.
		for(String method:measureMap.keySet()){
			Measure measure = measureMap.get(method);
			
			if(log.isInfoEnabled()){
				String output = outputFormat.replaceAll("%P", method)
				.replaceAll("%C", Long.toString(measure.totalCalls))
				.replaceAll("%T", Long.toString(measure.totalTime))
				.replaceAll("%S", Long.toString(measure.totalMin))
				.replaceAll("%L", Long.toString(measure.totalMax))
				.replaceAll("%A", (measure.totalCalls!=0) ? Long.toString(measure.totalTime/measure.totalCalls): "N/A")
				.replaceAll("%p", Long.toString(sampleTimeInSeconds))
				.replaceAll("%c", Long.toString(measure.calls))
				.replaceAll("%t", Long.toString(measure.time))
				.replaceAll("%s", Long.toString(measure.min))
				.replaceAll("%l", Long.toString(measure.max))
				.replaceAll("%a", (measure.calls!=0) ? Long.toString(measure.time/measure.calls): "N/A");
				log.info(output);
			}
			//Reset period parameters
			measure.max=0;
			// The period min is reset to 0, not Long.MAX_VALUE; sample treats 0 as meaning no call
			// yet this period.
			measure.min=0;
			measure.calls=0;
			measure.time=0;
		}
	}

	/**
	 * Per-method counters: the total fields accumulate from the first call, and the other four
	 * cover the current period until printStat zeroes them.
	 */
	class Measure {
		long totalCalls=1;
		long totalTime=0;
		long totalMin=Long.MAX_VALUE;
		long totalMax=0;
		
		long calls=1;
		long time=0;
		long min=Long.MAX_VALUE;
		long max=0;
		
		/**
		 * Built on a method's first call: a 40 ms call sets every time, min and max field to 40,
		 * and both counts start at 1.
		 */
		Measure(long totalTime){
			this.totalTime = totalTime;
			this.time = totalTime;
			this.totalMin = totalTime;
			this.totalMax = totalTime;
			this.max = totalTime;
			this.min = totalTime;
		}
	}

	public Object sample(final ProceedingJoinPoint jp) throws Throwable {
	    final String target = jp.getSignature().toShortString();
	    
	    // The finally block records the duration even when proceed throws, and the result or
	    // throwable passes through unchanged.
	    final long start = System.currentTimeMillis();
	    try {
	    	//Execute the method
	        return jp.proceed();
	    }
	    finally {
	    	final long end = System.currentTimeMillis();
	    	final long time = end-start;
	    	Measure m = measureMap.get(target);
	    	if(m == null){
	    		m = new Measure(time);
	    		measureMap.put(target, m);
	    	}else{
	    		//totals
	    		m.totalCalls++;
	    		m.totalTime = m.totalTime +time;
	    		m.totalMax = Math.max(m.totalMax, time);
	    		m.totalMin = Math.min(m.totalMin, time);
	    		
	    		//periodic
	    		m.calls++;
	    		m.time= m.time+time;
	    		m.max = Math.max(m.max, time);
	    		// A 0 left by printStat is swapped for Long.MAX_VALUE so the first call after a
	    		// reset sets min: with min 0, a 25 ms call gives 25, and a later 30 ms call keeps
	    		// 25.
	    		m.min = Math.min(((m.min==0)?Long.MAX_VALUE:m.min), time);
	    	}
	        
	    }
	}
	
	public Long getSampleTimeInSeconds() {
		return sampleTimeInSeconds;
	}

	public void setSampleTimeInSeconds(Long sampleTimeInSeconds) {
		this.sampleTimeInSeconds = sampleTimeInSeconds;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}	
	
	
}
