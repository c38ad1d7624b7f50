package com.renletro.utils.net;

import com.renletro.utils.concurrent.Task;
import com.renletro.utils.text.NumberFormatter;

import java.net.InetAddress;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A simple wrapper around the InetAddress class that 
 * performs a ping to confirm the remote host is still available.
 * <p>
 * This class may be executed directly from the commandline,
 * taking in up to 50 hostnames or IP addresses as arguments.
 * It then executes 100 pings at 2 second intervals, displaying 
 * the round trip response time back in millis to a precision of
 * 2 decimal places per host.
 * <br>
 * The same functionality can also be accomplished by
 * using the host ping command line utility.
 */
public class Ping implements Task<Long>
{

	private static final Logger logger =
	LogManager.getLogger(Ping.class);

	private static final int DEFAULT_TIMEOUT = 3000;

	public static void main(String[] args)
	{
		//check program has been correctly called...
		if( null == args || args.length == 0 || args.length > 50 )
		{
			System.out.println(
				"Invalid arguments, must suppliy at least 1 " +
				"valid Host name/ip but no more than 50\n" +
				"Usage: Ping <hostname|ip> [hostname|ip]");
			System.exit(1);
		}

		NumberFormat format =
		NumberFormatter.getInstance("0.00");
		//start to enter the main control loop
		Ping[] ping = new Ping[args.length];
		for(int i=0;i<args.length;i++)
		{
			// Each host gets a 500 ms reachability timeout, whatever DEFAULT_TIMEOUT is.
			ping[i] = new Ping(args[i], 500);
		}
		for(int j=0; j<100; j++)
		{
			StringBuilder buffer = new StringBuilder(256);
			for(int i=0; i< ping.length; i++)
			{
				if( i!=0 ) buffer.append(", ");
				buffer.append(ping[i].host).append('=');
				try
				{
					long time = ping[i].call();
					// call() returns microseconds, negative when the lookup or the ping threw. Times
					// of 300 ms or more print as whole ms and shorter times print to two decimals.
					if( !ping[i].status() )
						buffer.append(time < 0 ? "error" : "timeout");
					else if( time >= 300000 )
						buffer.append(time/1000).append(" ms");
					else buffer.append(format.format(time/1000d))
						.append(" ms");
				}
				catch(Exception failed)
				{
					buffer.append("error");
				}
			}
			System.out.println(buffer);
			try{Thread.sleep(2000); }catch(InterruptedException ignore){}
		}
	}

	/**
	 * Atomic so that status() reads the latest result from another thread while call() runs.
	 */
	private AtomicBoolean status =
	new AtomicBoolean(false);

	private final int timeout;
	protected final String host;
	private InetAddress address = null;

	public Ping(String host)
	{
		this(host, DEFAULT_TIMEOUT);
	}

	public Ping(String host, int timeout)
	{
		this.host = host;
		this.timeout = timeout;
	}

	public void run()
	{
		try
		{
			call();
		}
		catch(Exception e)
		{
			logger.error(
				"Unexpected Error sending ping to: "+
				host+", error:"+e, e);
		}
	}

	public Long call() throws Exception
	{
		// If the host lookup or the ping throws, stop is put 1000 ns before start, so call() returns
		// -1.
		long start = 1000;
		long stop = 0;
		try
		{
			address = InetAddress.getByName(host);
			start = System.nanoTime();
			// An unreachable host still returns the elapsed time, up to about the timeout. Only
			// status() tells success apart from failure.
			status.set(address.isReachable(timeout));
			stop = System.nanoTime();
		}
		catch(Exception e)
		{
			status.set(false);
			stop = start - 1000;
			logger.error("Ping error host: "+host+", error:"+e);
		}
		if( logger.isDebugEnabled() )
		{
			if( status.get() ) logger.debug(
				"Ping: "+host+", time: "+
				(stop - start)/1000+
				" \u00b5sec");
			else  logger.debug(
				"Ping: "+host+", failed after: "+
				(stop - start)/1000+
				" \u00b5sec");
		}
		return (stop - start)/1000;
	}

	public Boolean status()
	{
		return status.get();
	}
}
