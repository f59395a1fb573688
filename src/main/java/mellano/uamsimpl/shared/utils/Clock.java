package mellano.uamsimpl.shared.utils;

/**
 * The Clock is used to provide a more efficient way to get current system time
 * with a given precision.
 * <p>
 * <p>
 * Clock class creates daemon Thread that will update clock data obtained from
 * <code>System.currentTimeMillis()</code>. Clock will update its information
 * every precision milliseconds.
 * <p>
 * During application life cycle this precision can be modified using
 * <code>setPrecision(long)</code> method.
 *  
 */
public final class Clock
{

	/**
	 * Default value for precision.
	 */
	protected final static long DEFAULT_PRECISION = 50;

	/**
	 * Current precision value.
	 */
	static long precision = DEFAULT_PRECISION;

	/**
	 * Currenttimemillis value
	 */
	static volatile long currentTime = -1;

	/**
	 * The updater thread starts on first class load, and currentTime stays -1 until its first pass
	 * runs.
	 */
	static
	{
		Thread th = new Thread(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					Clock.setCurrentTime(System.currentTimeMillis());
					try
					{
						// Precision is re-read on every pass, so a setPrecision call takes effect
						// once the current sleep ends.
						Thread.sleep(precision);
					}
					catch (Exception ex)
					{
					}
				}
			}
		});
		// Daemon, so this endless loop never keeps the JVM alive.
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Sets new precision.
	 *
	 */
	public static final void setPrecision(long i_precision)
	{
		precision = i_precision;
	}

	/**
	 * Returns value of current time in milliseconds.
	 *
	 * @see java.util.Date#getTime
	 */
	public static final long getTimeMillis()
	{
		// The value can trail the real clock by about one precision interval plus scheduling
		// delay.
		return currentTime;
	}

	/**
	 * <p>
	 * Returns value of current precision in milliseconds.
	 * </p>
	 * <p>
	 * This method is needed for proper calculation of performance statistics.
	 * </p>
	 */
	public static final long getPrecision()
	{
		return precision;
	}

	/**
	 * Sets new current time.
	 */
	final static void setCurrentTime(long i_time)
	{
		currentTime = i_time;
	}

	public static void main(String args[]) throws Exception
	{
		int precision = Integer.parseInt(args[0]);
		int ints = Integer.parseInt(args[1]);
		Clock.setPrecision(precision);
		// Gives the updater thread time to pick up the new precision before timing starts.
		Thread.sleep(5000);
		long start = System.currentTimeMillis();
		for (int ii = ints - 1; ii != 0; ii--)
		{
			System.currentTimeMillis();
		}
		long end = System.currentTimeMillis();
		System.out.println("System.currentTimeMillis:: total: " + (end - start)
		    + "  :: per one: " + ((float) (end - start)) / ints);
		start = System.currentTimeMillis();
		for (int ii = ints - 1; ii != 0; ii--)
		{
			Clock.getTimeMillis();
		}
		end = System.currentTimeMillis();
		System.out.println("Clock.getTimeMillis:: total: " + (end - start)
		    + "  :: per one: " + ((float) (end - start)) / ints);
		System.exit(0);
	}
}
