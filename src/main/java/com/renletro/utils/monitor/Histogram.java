package com.renletro.utils.monitor;

import com.renletro.utils.commandline.Parameters;
import com.renletro.utils.csv.CSVReader;
import com.renletro.utils.data.Table;
import com.renletro.utils.data.mime.json.JsonStatsMarshaler;
import com.renletro.utils.io.DecimalSerialiser;
import com.renletro.utils.io.ResourceFinder;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.microformats.Th;
import com.renletro.utils.text.NumberFormatter;
import com.renletro.utils.text.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * This class offers simple "offline" analysis of a provide collection of numbers.
 * An "offline" analyser runs on a static set of data (of data that doesn't change).
 * <p>
 * An "online" implementation of a class to capture statistics may be more efficient in time and space.
 * <img src='doc-files/accumulator.png'>
 * The downside to this approach is that once you start filling the buckets with data
 * changing the boundaries would require recalculation requiring that you
 * keep a copy of every record added to the structure.
 * <p>
 * The focus of this class is offline/one time analysis of captured data and not the
 * analysis of data captured on the fly, thereby limiting the options for recalculation
 * and the recreation of buckets across new boundaries.
 */
public class Histogram implements HasAggregateStats {
	/**
	 * The default number of buckets to capture statistics across.
	 */
	private static final int DEFAULT_BUCKET_COUNT = 200;

	/**
	 * Reads one column of numbers from stdin, or from the file named by -f, and prints a bar graph
	 * with -b buckets (default 50).
	 */
	public static final void main(String... args) {
		Parameters params = new Parameters(args);

		// Capture the input either from stdin or a specified csv file
		CSVReader reader = new CSVReader()
		.setIncludeHeader(false)
		.setColumnFormatter(new Th("msec", Double.class), new DecimalSerialiser());
		Table t = null;
		if (null == params.getProperty("f")) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(System.in));
				t = reader.read(in);
			} catch (Exception all) {
				all.printStackTrace();
				// Exit code 2 means the input could not be read, and 1 means the -f file could not
				// be found, so t is non-null past this point.
				System.exit(2);
			} finally {
				if (in != null) try { in.close(); } catch (Exception ignore) {}
			}
		} else {
			File csv = new ResourceFinder(params.getProperty("f")).getFile();
			if (null == csv) {
				printUsage();
				System.exit(1);
			}
			try {
				t = reader.read(csv);
			} catch (Exception all) {
				all.printStackTrace();
				System.exit(2);
			}
		}
		double[] data = new double[t.getRowCount()];
		int i = 0;
		for (Table.Row r : t) {
			// Only the first column of each row is used.
			data[i++] = r.getDoubleData(0);
		}
		Histogram population = new Histogram(data);
		population.analyse(params.getIntProperty("b", 50));
		population.print(System.out);
		System.exit(0);
	}

	private static void printUsage() {
		System.err.println("Expected 'file' parameter or input pipe \n"
			+ "of line delimited numeric data\n"
			+ "Usage:\n"
			+ "   java -cp ... com.renletro.utils.monitor.Histogram [-f=file] [-b=500]");
	}

	/**
	 * This is a list of all of the data that you want analysed/sorted into buckets.
	 */
    private final Iterable<? extends Number> data;

	/**
	 * An array of statistics buckets that maintain all of the state for this
	 * statistics collector.
	 */
    private Bucket[] buckets;

	/**
	 * An optional name for this instance.
	 */
    private final String name;

	/**
	 * The total number of values recorded in all sets.
	 */
    private int populationCount = 0;

	/**
	 * The smallest value recorded in the input series.
	 * If the histogram is used to process the elapsed time taken
	 * to complete a set of tasks then this value will be the fastest time.
	 */
    private double min = Double.POSITIVE_INFINITY;

	/**
	 * The largest value recorded in the input series. If you have put time
	 * values into the series then this is the slowest.
	 */
    private double max = Double.NEGATIVE_INFINITY;

	/**
	 * The mean (simple average) of all data added to all buckets.
	 */
    private double mean = 0.0;

	/**
	 * The sum of all values added to all buckets.
	 */
    private double sum = 0.0;

	public Histogram(final double[] data, final String name) {
		this(new IterableNumbers(data), name);
	}

	public Histogram(final int[] data, final String name) {
		this(new IterableNumbers(data), name);
	}

	public Histogram(final long[] data, final String name) {
		this(new IterableNumbers(data), name);
	}

	/**
	 * Only keeps the Iterable. The data is walked later by analyse(), once for the basics and once
	 * to fill the buckets.
	 */
	public Histogram(final Iterable<? extends Number> data, final String name) {
		this.data = data;
		this.name = name;
	}

	public Histogram(final StopWatch[] data, final String name) {
		this(new IterableNumbers(data), name);
	}

    public Histogram(final double[] data) {
        this(new IterableNumbers(data));
    }

    public Histogram(final int[] data) {
        this(new IterableNumbers(data));
    }

    public Histogram(final long[] data) {
        this(new IterableNumbers(data));
    }

    public Histogram(final Iterable<? extends Number> data) {
    	this.data = data;
    	this.name = null;
    }

    public Histogram(final StopWatch[] data) {
        this(new IterableNumbers(data));
    }

    @Override
	public String name() {
    	return this.name;
    }

    /**
     * The basics are computed only on the first call. Later calls reuse min, max and sum but
     * always rebuild and refill the buckets.
     */
    public Histogram analyse() {

    	if (null == this.buckets) {
    		analyseBasics();
    	}

    	// Calculate the number of buckets to create.
    	// Smaller populations get more buckets than the default.
    	int bucketCount = DEFAULT_BUCKET_COUNT;
    	// Fewer than 50 values gives 800 buckets, fewer than 100 gives 400, and otherwise 200.
    	if (50 > count()) {
    		bucketCount = DEFAULT_BUCKET_COUNT * 4;
    	} else if (100 > count()) {
    		bucketCount = DEFAULT_BUCKET_COUNT * 2;
    	}

    	// With upper and lower bounds set now work out the bucket size and create the buckets
    	createBuckets(bucketCount);

        // Sort the data into the buckets covering the range recorded
    	// on the first pass through the data
    	fillBuckets();

    	return this;
    }

    public Histogram analyse(final int bucketCount) {
    	if (null == this.buckets) {
    		analyseBasics();
    	}
    	createBuckets(bucketCount);
        fillBuckets();
    	return this;
    }

    public Bucket[] buckets() {
    	return this.buckets;
    }

	private void fillBuckets() {
		// Values matched by no bucket (such as the maximum) go into the last bucket.
    	NEXT:
    	for (Number fact : this.data) {
    		for (int i=0; i < this.buckets.length; i++) {
    			if (this.buckets[i].add(fact.doubleValue())) {
    				continue NEXT;
    			}
    		}
    		this.buckets[this.buckets.length - 1].add(fact.doubleValue());
        }
	}

	private void createBuckets(final int bucketCount) {

    	// Split the range between the lower and upper bounds of this data set
    	// into equally sized buckets.
    	// NOTE: That if there is only one element in the data set then the
    	// upper and lower limit are the same number.
    	double bucketSize = ((this.max - this.min) / (double)bucketCount);
    	double lower = this.min;
    	double upper = 0;
    	this.buckets = new Bucket[bucketCount];
    	for (int i = 0; i < this.buckets.length; i++) {
            upper = lower + bucketSize;
    		this.buckets[i] = new Bucket(lower, upper);
    		lower = upper;
    	}
	}

	private void analyseBasics() {

    	// This loop runs a calculation of the most basic metrics
    	// (min, max, sum and count)
    	for (Number n : this.data) {
    		// A single pass over the data. On empty data mean stays 0, and min and max stay at
    		// positive and negative infinity.
    		double value = n.doubleValue();
            this.max = this.max < value ? value : this.max;
            this.min = this.min > value ? value : this.min;
            this.sum += value;
            this.populationCount++;
        }

    	if (this.populationCount > 0) {
    		this.mean = this.sum/(double)this.populationCount;
    	}

	}

    /**
	 * Provides the 95th percentile of the analysed data.
	 */
    @Override
	public double the95thPercentile() {
    	return theXthPercentile(0.95d);
    }

    /**
     * Method provides a split point in a series, allowing calling code to isolate outliers.
     * <code>
     * Histogram ms = ...
     * double half = ms.theXthPercentile(0.5d);
     *
     * </code>
     */
    public double theXthPercentile(double percent) {
    	if (percent > 1) {
    		percent /= 100;
    	}
    	// Requires analyse() to have run, because buckets is null until then. The cut off follows
    	// the same rule as in Accumulator: 40 values at 0.95 gives 38.
    	int cutOff = (int)Math.round(((double)this.populationCount) * percent);

		// Walk the buckets until the running count reaches the cut off in a bucket holding values
    	int count = 0;
		for (int i = 0; i < this.buckets.length; i++) {
			count += this.buckets[i].count();
			if (cutOff <= count && 0 < this.buckets[i].count()) {
				return this.buckets[i].mean();
			}
		}
		// Reached only with no values; max() is returned.
		return max();
    }

    /**
	 * A method that provides access to the 50th Percentile
	 *
	 * @return the most accurate value possible in the current data set.
	 */
    @Override
	public double median() {
		return theXthPercentile(0.5d);
	}

	/**
	 * Provides the sum of all values added to all buckets.
	 */
	@Override
	public double sum() {
        return this.sum;
	}

	/**
	 * Provides the count of all values previously added.
	 */
    @Override
	public int count() {
        return this.populationCount;
	}

	@Override
	public JsonMarshaler createMarshaller() {
		return new JsonStatsMarshaler();
	}

	public double rate(final TimeUnit units) {
		// Treats sum as the total elapsed time in the given units. For example, 40 values summing
		// to 2000 in MILLISECONDS gives 20 per second. The sum is rounded before conversion, so in
		// SECONDS a sum of 2.4 counts as 2000 ms.
		if (this.sum > 0 && this.populationCount > 0) {
			long timeTaken = units.toMillis(Math.round(this.sum));
			if (0 < timeTaken) {
				return ((double)this.populationCount / (double)timeTaken) * 1000.0d;
			}
		}
		return 0.0d;
	}

	/**
	 * Provides the smallest value recorded for this statistics collection thus far.
	 */
	@Override
	public double min() {
		return this.min;
	}

	/**
	 * Provides the largest value recorded for this statistics collection.
	 */
	@Override
	public double max() {
		return this.max;
	}

	/**
	 * Calculates the mean, which will be accurate and therefore not just a mean of buckets of means.
	 *
	 * @return 0 if no values have been analysed
	 */
	@Override
	public double mean() {
		return this.mean;
	}

	@Override
	public String toString() {
		// The numberformatter will use this as a mask for formatting the numbers that compose the buckets
		int dec = (int)Math.ceil(1 - Math.log10(this.mean));
		if (dec >= FORMATS.length) {
			dec = FORMATS.length - 1;
		} else if (dec < 0) {
			dec = 0;
		}
		NumberFormat formatter = NumberFormatter.getInstance(FORMATS[dec]);
		return "[count=" + this.populationCount +
				", sum=" + formatter.format(this.sum) +
				", min=" + formatter.format(min) +
				", max=" + formatter.format(max) +
				", mean=" + formatter.format(mean) +
				", median=" + formatter.format(median()) +
				", 95%=" + formatter.format(the95thPercentile()) + "]";
	}

    /**
     * Renders the buckets as a text bar graph followed by a summary line.
     */
	public String toBarGraph() {
    	// Requires analyse(). The fullest bucket sets the bar scale, and the widest label sets the
    	// padding.
    	int max = 0;
    	int maxLabel = 0;
    	for (Bucket b : this.buckets) {
    		if (max < b.count()) {
    			max = b.count();
    		}

			int l = b.toLabel(0).length();
			if (maxLabel < l) {
				maxLabel = l;
			}
    	}

    	StringBuilder builder = new StringBuilder();
    	builder.append(Strings.NEW_LINE);
    	for (Bucket b : this.buckets) {
    		builder.append(b.toLabel(maxLabel));
    		// Bars get 80 characters minus the label width, so with a 20-character label the
    		// fullest bucket draws 60 '#'.
    		builder.append(b.toBar(max, 80d - (double)maxLabel));
    		builder.append(Strings.NEW_LINE);
    	}

        // Construct the footer summary information
    	builder.append("--------------------------------------------------------------------------------\n");
        builder.append(toString());
        builder.append(Strings.NEW_LINE);

        return builder.toString();
	}

	public void print(final Writer stream) throws IOException {
		stream.write(toBarGraph());
	}

	public void print(final PrintStream stream) {
		stream.println(toBarGraph());
	}

	/**
	 * A bucket is a count of events seen between two determined points in a range
	 * of numbers.
	 */
	public class Bucket {
		/**
		 * The lower bound of this bucket.
		 */
		private final double lower;

		/**
		 * The upper (exclusive) bound of this bucket.
		 */
		private final double upper;

		/**
		 * The total number of values recorded in this bucket.
		 */
		private int bucketCount;

		/**
		 * This mean (simple average) is accurate extracted from the full set of values
		 * and is not just a mean of buckets of means.
		 */
		private double mean;

		/**
		 * The sum of all values added to this bucket.
		 */
		private double sum;

		private Bucket(final double lower, final double upper) {
			this.lower = lower;
			this.upper = upper;
		}

		public boolean add(final double value) {
			if (!test(value)) {
				return false;
			}
    		this.bucketCount++;
    		this.sum += value;
    		this.mean = this.sum / (double)count();
    		return true;
    	}

		/**
		 * Half-open range [lower, upper); the last bucket also takes the values above it, such as the maximum.
		 */
		private boolean test(final double value) {
			return this.lower <= value && (value < this.upper || this == buckets[buckets.length - 1]);
		}

        public int count() {
            return this.bucketCount;
        }

        public double sum() {
            return this.sum;
        }

		public double mean() {
			return this.mean;
		}

        @Override
        public String toString() {
			// The numberformatter will use this as a mask for formatting the numbers that compose the buckets
			int dec = (int)Math.ceil(1 - Math.log10(this.upper));
			if (dec >= FORMATS.length) {
				dec = FORMATS.length - 1;
			} else if (dec < 0) {
				dec = 0;
			}
        	NumberFormat formatter = NumberFormatter.getInstance(FORMATS[dec]);
        	StringBuilder builder = new StringBuilder();
        	builder.append("[").append(formatter.format(this.lower)).append("-").append(formatter.format(this.upper)).append("]");
        	while (builder.length() < 14) {
        		builder.append(' ');
        	}

        	if (count() == 0) {
        		builder.append('|');
        	}
        	for (int i = 0; i < count(); i++) {
    			builder.append('#');
    		}
    		builder.append("  ").append(formatter.format(mean()));
        	return builder.toString();
        }

        /**
         * Left-pads with spaces so labels right-align. A pad of 0 returns the bare label, which is
         * used to measure widths.
         */
        public String toLabel(int pad) {
			// The numberformatter will use this as a mask for formatting the numbers that compose the buckets
			int dec = (int)Math.ceil(1 - Math.log10(this.upper));
			if (dec >= FORMATS.length) {
				dec = FORMATS.length - 1;
			} else if (dec < 0) {
				dec = 0;
			}
        	NumberFormat formatter = NumberFormatter.getInstance(FORMATS[dec]);
        	StringBuilder builder = new StringBuilder();
        	builder.append("[").append(formatter.format(this.lower)).append("-").append(formatter.format(this.upper)).append("]");
        	while (builder.length() < pad) {
        		builder.insert(0, ' ');
        	}
        	return builder.toString();
        }

        public String toBar(double max, double maxChars) {
        	StringBuilder builder = new StringBuilder();
        	builder.append('|');
        	// For example, a count of 25 against a max of 50 with 60 characters gives 30 '#'. If
        	// every bucket is empty, 0/0 is NaN, which rounds to 0, so no bar is drawn.
        	int characters = (int)Math.round(((double)count()/max) * maxChars);
        	for (int i = 0; i < characters; i++) {
    			builder.append('#');
    		}
			if (0 != count()) {
				builder.append(" ").append(count());
			}
        	return builder.toString();
        }
    }

    /**
     * Exactly one array is set per constructor. The array reference is kept, and a fresh iterator
     * is made per call so the data can be walked twice.
     */
    private static class IterableNumbers implements Iterable<Number> {
		private final StopWatch[] watches;
		private final double[] doubles;
		private final int[] ints;
		private final long[] longs;
    	private IterableNumbers(final StopWatch[] data) {
    		this.watches = data;
    		this.doubles = null;
    		this.ints = null;
    		this.longs = null;
    	}
    	private IterableNumbers(final double[] data) {
    		this.watches = null;
    		this.doubles = data;
    		this.ints = null;
    		this.longs = null;
    	}
    	private IterableNumbers(final int[] data) {
    		this.watches = null;
    		this.doubles = null;
    		this.ints = data;
    		this.longs = null;
    	}
    	private IterableNumbers(final long[] data) {
    		this.watches = null;
    		this.doubles = null;
    		this.ints = null;
    		this.longs = data;
    	}

		@Override
		public Iterator<Number> iterator() {
			if (null != this.watches) {
				return new StopWatchIterator(this.watches);
			} else if (null != this.doubles) {
				return new DoubleIterator(this.doubles);
			} else if (null != this.ints) {
				return new IntIterator(this.ints);
			} else if (null != this.longs) {
				return new LongIterator(this.longs);
			}
			// Reached only when the wrapped array was null.
			return null;
		}
    }

    private static class StopWatchIterator implements Iterator<Number> {
    	private final StopWatch[] data;
    	private int index = 0;
    	public StopWatchIterator(final StopWatch[] data) {
    		this.data = data;
    	}
		@Override
		public boolean hasNext() {
			return this.index < this.data.length;
		}
		@Override
		public Number next() {
			return this.data[this.index++].elapsedTime();
		}
		/**
		 * Does nothing, so the wrapped array is never altered.
		 */
		@Override
		public void remove() {
		}
    }

    private static class DoubleIterator implements Iterator<Number> {
    	private final double[] data;
    	private int index = 0;
    	public DoubleIterator(final double[] data) {
    		this.data = data;
    	}
		@Override
		public boolean hasNext() {
			return this.index < this.data.length;
		}
		@Override
		public Number next() {
			return this.data[this.index++];
		}
		@Override
		public void remove() {
		}
    }

    private static class IntIterator implements Iterator<Number> {
    	private final int[] data;
    	private int index = 0;
    	public IntIterator(final int[] data) {
    		this.data = data;
    	}
		@Override
		public boolean hasNext() {
			return this.index < this.data.length;
		}
		@Override
		public Number next() {
			return this.data[this.index++];
		}
		@Override
		public void remove() {
		}
    }

    private static class LongIterator implements Iterator<Number> {
    	private final long[] data;
    	private int index = 0;
    	public LongIterator(final long[] data) {
    		this.data = data;
    	}
		@Override
		public boolean hasNext() {
			return this.index < this.data.length;
		}
		@Override
		public Number next() {
			return this.data[this.index++];
		}
		@Override
		public void remove() {
		}
    }
}
