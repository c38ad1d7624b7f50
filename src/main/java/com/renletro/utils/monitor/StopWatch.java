package com.renletro.utils.monitor;

import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.text.NumberFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

/**
 *  Class that provides methods to monitor the elapsed time of process(es) in
 *  applications. The elapsed time can be expressed/converted to different forms,
 *  milliseconds being the preferred default.
 *  
 *  The class is not intended to replace other methods available (i.e. System.nanoTime()).
 *  As with any code optimization, developers must be aware of the added complexity of
 *  the execution environments and the real effects such methods may have on application
 *  performance.
 *
 **/
public class StopWatch implements Comparable<StopWatch> {

  /**
   * The index equals the number of decimals, 0 to 9.
   */
  private static final String[] formats = {
    "0", "0.0", "0.00", "0.000", "0.0000", "0.00000", "0.000000", "0.0000000", "0.00000000", "0.000000000"
  };
  /**
   * Nanoseconds per millisecond; elapsed times are kept in milliseconds.
   */
  private static final double toMilliseconds   = 1000000d;
  private static final long fromMilliseconds = 1000000;
  
  private volatile boolean running = false;
  /**
   * A startTime of 0 means never started; elapsedTime() then returns 0.
   */
  private volatile long startTime = 0;
  private volatile long stopTime = 0;
  private volatile double elapsedTime = 0.0d;
  private volatile double tripTime = 0.0d;

  
  
  /**
   * Self-test main method. Tests the timer execution and general performance on this machine.
   * The 'startStop' parameter changes the inner loops 'count' to a different value.
   */
  public static void main(String[] args) {
    
    DecimalFormat microseconds = new DecimalFormat("0.00");
    Parameters params = new Parameters(args);
    int innerLoops = params.getIntProperty("startStop", 10000000);
    
    
    StopWatch stopwatchTimer = new StopWatch();
    StopWatch nanoSecondsTimer = new StopWatch();
    StopWatch sysMillisecondsTimer = new StopWatch();
    StopWatch loopTimer = new StopWatch();
    StopWatch inner = new StopWatch();
    
    /* warm up */
    System.out.println("warm up... [takes 10-30sec]");
    // Runs the measured calls once before timing; inner is replaced afterwards so the timed runs
    // start from a fresh watch.
    for (int j=0; j<innerLoops; j++) {
      inner.start();
      System.nanoTime();
      inner.stop();
      System.nanoTime();
    }
    
    inner = new StopWatch();
    
    /* stopwatch */
    System.out.println("\nRunning start()-stop() ["+innerLoops+"] times... \n ");
    stopwatchTimer.start();
    for (int j=0; j<innerLoops; j++){
      inner.start();
      inner.stop();
    }
    stopwatchTimer.stop();
    
    // Average per iteration in microseconds, e.g. 2 s over 10,000,000 loops gives 0.20 µs.
    System.out.println(
        "Elapsed time for ["+innerLoops+"] = "+stopwatchTimer.toString(TimeUnit.SECONDS,5)+" sec"+
        " average elapsed time for 1 = "+microseconds.format(stopwatchTimer.elapsedTime(TimeUnit.MICROSECONDS)/innerLoops)+" µs");
    
    /* nanoseconds */
    System.out.println("\nRunning System.nanoTime()... \n ");
    nanoSecondsTimer.start();
    for (int j=0; j<innerLoops; j++){
      System.nanoTime();
      System.nanoTime();
    }
    nanoSecondsTimer.stop();
    
    System.out.println(
        "Elapsed time for ["+innerLoops+"] = "+nanoSecondsTimer.toString(TimeUnit.SECONDS,5)+" sec"+
        " average elapsed time for 1 = "+microseconds.format(nanoSecondsTimer.elapsedTime(TimeUnit.MICROSECONDS)/innerLoops)+" µs");
    
    
    /* milliseconds */
    System.out.println("\nRunning System.currentTimeMillis()... \n ");
    sysMillisecondsTimer.start();
    for (int j=0; j<innerLoops; j++){
      System.currentTimeMillis();
      System.currentTimeMillis();
    }
    sysMillisecondsTimer.stop();
    
    System.out.println(
        "Elapsed time for ["+innerLoops+"] = "+sysMillisecondsTimer.toString(TimeUnit.SECONDS,5)+" sec"+
        " average elapsed time for 1 = "+microseconds.format(sysMillisecondsTimer.elapsedTime(TimeUnit.MICROSECONDS)/innerLoops)+" µs");      
    
    
    /* empty loop */
    System.out.println("\nRunning empty loop... \n ");
    loopTimer.start();
    for (int j=0; j<innerLoops; j++){
    }
    loopTimer.stop();
    
    System.out.println(
        "Elapsed time for ["+innerLoops+"] = "+loopTimer.toString(TimeUnit.SECONDS,5)+" sec"+
        " average elapsed time for 1 = "+microseconds.format(loopTimer.elapsedTime(TimeUnit.MICROSECONDS)/innerLoops)+" µs");    
  
    /* done */
    System.out.println("\nDone. \n ");
  }
  
  /**
   * The convenience method formats a 'double' with up to 9 decimals; a precision outside
   *  0..9 falls back to 3 decimals.
   * 
   * @param value
   * @param precision
   */
  public static String format(double value, int precision) {
    return NumberFormatter.getInstance( formats[precision>=0 && precision<10 ? precision : 3] ).format(value);
  }
  
  /**
   * The convenience method formats a 'double' - 3 digits after the decimals.
   * 
   * @param value
   */
  public static String format(double value) {
    return NumberFormatter.getInstance( formats[3] ).format(value);
  }

  /**
   * The convenience method formats a 'long' - 3 digits after the decimals.
   * 
   * @param value
   */
  public static String format(long value) {
    return NumberFormatter.getInstance( formats[3] ).format(value);
  }
  
  /**
   * The convenience method formats an 'int' - 3 digits after the decimals.
   * 
   * @param value
   */
  public static String format(int value) {
    return NumberFormatter.getInstance( formats[3] ).format(value);
  }
  
  /**
   * Converts the 'sysTimeInMilliseconds' value into a stop watch. The watch is started but time
   *  is not assigned until it is stopped and can be queried at this time.
   * 
   * @param sysTimeInMilliseconds   {@code long} system.currentTimeMillis() value
   */
  public static StopWatch fromSystemTime(long sysTimeInMilliseconds) {
    long sysTime = System.currentTimeMillis();
    long nanoTime = System.nanoTime();
    // Shifts the start back by the age of the given time: a time 1500 ms ago gives nanoTime minus
    // 1,500,000,000 ns. Resolution is whole milliseconds.
    nanoTime -= ((sysTime - sysTimeInMilliseconds) * fromMilliseconds);
    StopWatch converted = new StopWatch();
    converted.startTime = nanoTime;
    // Left running, so elapsedTime() measures up to now until stop() is called.
    converted.running = true;
    return converted;
  }
  
  /**
   * Creates and initializes a new instance of the StopWatch class.
   */
  public StopWatch() {
    this.reset();
  }


  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(StopWatch o) {
    // A null argument sorts after this watch. Running watches compare by their live time, so the
    // order can change between calls.
    if (null==o) return -1;
    double diff = this.elapsedTime() - o.elapsedTime();
    if (diff > 0) return 1;
    if (diff < 0) return -1;
    return 0;
  }
  
  
  /**
   * Starts measuring the elapsed time for a process. Any previously recorded elapsed time
   *  and tripTime (i.e. trip() has been called previously) are reset to 0.
   */
  public StopWatch start() {
    this.startTime = System.nanoTime();
    this.running = true;
    // Clears the cached values, because elapsedTime() and trip() only recompute them while they
    // are 0.
    this.elapsedTime = 0;
    this.tripTime = 0;
    return this;
  }
  

  /**
   * Stops measuring elapsed time for a process.
   */
  public StopWatch stop() {
    // The cache is not cleared here: after the first read, a later stop() leaves elapsedTime()
    // unchanged until start() or reset().
    this.stopTime = System.nanoTime();
    this.running = false;
    return this;
  }
   
  
  /**
   * The time in milliseconds the process has been running so far, from start() to now() or stop().
   */
  public double elapsedTime() {
    if (0 ==  this.startTime) return 0.0d;
    // Live reading while running; it is not cached.
    if (this.running)
      return (System.nanoTime() - this.startTime)/toMilliseconds;
    
    // Cached on the first read after stop(); e.g. a 2,500,000 ns interval gives 2.5. A zero
    // interval is recomputed on each call.
    if (this.elapsedTime <= 0)
      this.elapsedTime = (this.stopTime - this.startTime)/toMilliseconds;
    return this.elapsedTime;
  }

  /**
   * The time in specified unit the process has been running so far, from start() to now() or stop().
   * 
   * @param units
   */
  public double elapsedTime(TimeUnit units) {
    double time = this.elapsedTime();
    switch (units) {
      case NANOSECONDS:
        // The base value is milliseconds, so 2.5 ms gives 2500 µs or 0.0025 s.
        time = time * 1000000d;
        break;
      case MICROSECONDS:
        time = time * 1000d;
        break;
      case MILLISECONDS:
        break;
      case SECONDS:
        time = time / 1000d;
        break;
      case MINUTES:
        time = time / (1000d * 60d);
        break;
      case HOURS:
        time = time / (1000d * 60d * 60d);
        break;
      case DAYS:
        time = time / (1000d * 60d * 60d * 24d);
        break;
      default:
        break;
    }
    return time;
  }
  
  
  /**
   * Compares another 'time' to the time that this stop-watch has ticked. Return value is relative 
   *  to this stop-watch. I.e. "stopWatch.compare(otherTime)" does:
   *  if stopWatch.tick <= otherTime then result <= 0. Zero denotes that the times are equal.
   *  
   */
  public double compare(double elapsedTime) {
    return this.elapsedTime() - elapsedTime;
  }
  
  
  /**
   * Compares another 'time' to the time that this stop-watch has ticked. Return value is relative 
   *  to this stop-watch. I.e. "stopWatch.compare(otherTime)" does:
   *  if stopWatch.tick <= otherTime then result <= 0. Zero denotes that the times are equal.
   *  
   */
  public double compare(long elapsedTime) {
    return this.compare((double)elapsedTime);
  }
  
  /**
   * Compares another 'time' to the time that this stop-watch has ticked. Return value is relative 
   *  to this stop-watch. I.e. "stopWatch.compare(otherTime)" does:
   *  if stopWatch.tick <= otherTime then result <= 0. Zero denotes that the times are equal.
   *  The returned time is in the same units 'elapsedTime' was supplied in.
   *  
   */
  public long compare(long elapsedTime, TimeUnit units) {
    // units.toMillis truncates, so 1500 µs is compared as 1 ms.
    double millis = this.compare(units.toMillis(elapsedTime));
    if (units.equals(TimeUnit.MICROSECONDS) || units.equals(TimeUnit.NANOSECONDS)) {
      // convert from millis to micro or nanos
      long micro = (long)(millis*1000d);
      return units.convert(micro, TimeUnit.MICROSECONDS);
    }
    
    // to units
    return units.convert((long)millis, TimeUnit.MILLISECONDS);
  }
  
  
  /**
   * Indicates if the StopWatch is running (has been start()'ed) and hasn't been stop()'ed yet.
   */
  public boolean isRunning() {
    return running;
  }
  
  /**
   * Resets the time reference for this StopWatch - sets all times to 0.
   */
  public StopWatch reset() {
    this.running = false;
    this.startTime = 0;
    this.stopTime = 0;
    this.elapsedTime = 0;
    this.tripTime = 0;
    return this;
  }
  
  /**
   * While the StopWatch is running this method returns the time in milliseconds the timer 
   *  has been running since start(). Once a tripTime value has been set on the StopWatch, 
   *  this value is returned until the StopWatch is started again or reset.
   *  
   *  If the StopWatch has been stopped, this method is equivalent to elapsedTime().
   */
  public double trip() {
    // Latches the first non-zero reading; a zero reading is taken again on the next call.
    if (0.0d >= tripTime) {
      if (running)
        tripTime = (System.nanoTime() - this.startTime)/toMilliseconds; 
      else
        tripTime = this.elapsedTime();
    }
    return tripTime;
  }
  
  /**
   * Indicates if a tripTime has been set.
   */
  public boolean hasTripped() {
    return 0.0d < tripTime;
  }

  
  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (null==obj) return false;
    if (this == obj) return true;
    if (obj instanceof StopWatch) {
      StopWatch test = (StopWatch)obj;
      // A running watch is never equal to another instance, only to itself.
      if (!this.running && !test.running)
        return this.elapsedTime() == test.elapsedTime();
      // not comparing running timers - result is undetermined
    }
    return false;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Built from the same elapsedTime() that equals() compares, so equal stopped watches hash
    // alike; a running watch's hash changes over time.
    return new Double(this.elapsedTime()).hashCode();
  }


  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    double t = this.elapsedTime();
    // At least 1 ms shows whole milliseconds, e.g. 1.6 gives "2"; from 0.1 it shows one decimal,
    // below that two.
    if (t >= 1)
      return Long.toString(Math.round(t));
    if (t >= 0.1) 
      return NumberFormatter.getInstance( formats[1] ).format(t);
    return NumberFormatter.getInstance( formats[2] ).format(t);
  }

  /**
   * Converts the 'elapsedTime()' value to a formatted string with the specified number of decimals.
   * 
   * @param decimals the rounding of the decimals displayed.
   */
  public String toString(int decimals) {
    NumberFormat custom = null;
    // Decimals of 0 or less give a rounded whole number; 9 or more are capped at 9.
    if (0 >= decimals)
      return Long.toString(Math.round(this.elapsedTime()));
    else if (9 <= decimals)
      custom = NumberFormatter.getInstance( formats[9] );
    else
      custom = NumberFormatter.getInstance( formats[decimals] );
    return custom.format( this.elapsedTime() );
  }
  
  /**
   * Converts the 'elapsedTime()' to the requested TimeUnit defined string. The string
   *  is formatted to one decimal. Use 'toString(TimeUnit units, int decimals)' to format
   *  the number as needed.
   * 
   * @param units
   */
  public String toString(TimeUnit units) {
    return NumberFormatter.getInstance( formats[1] ).format( this.elapsedTime(units) );
  }
  
  
  /**
   * Converts the 'elapsedTime()' to the requested TimeUnit defined string and formats
   *  the decimals to the required rounding precision.
   * 
   * @param units
   * @param decimals
   */
  public String toString(TimeUnit units, int decimals) {
    NumberFormat custom = null;
    if (0 >= decimals)
      return Long.toString(Math.round(this.elapsedTime(units)));
    else if (9 <= decimals)
      custom = NumberFormatter.getInstance( formats[9] );
    else
      custom = NumberFormatter.getInstance( formats[decimals] );
    return custom.format( this.elapsedTime(units) );
  }
  
}
