/*
 * Returns the local time as one decimal number: year, month, day, hour, minute and second,
 * followed by five fractional digits. The time is the start wall time plus the nanoTime elapsed
 * since then, in the offset captured when the class loads. Calls are synchronized, and a result
 * never equals the one returned by the previous call.
 */
package net.galnelia.util.jersey.log;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public class UniqueDatetime
{
	private static ZoneOffset defaultZoneOffset = OffsetDateTime.now().getOffset();
	private static long startTimeMillis = System.currentTimeMillis();
	private static long startNanoTime = System.nanoTime();
	private static long lastTime;

	public static synchronized long get()
	{
		for(;;)
		{
			long t = startTimeMillis * 1000000l + (System.nanoTime() - startNanoTime);
			// When the derived time is 50 ms or more away from currentTimeMillis, both bases are
			// reset and the time is recomputed.
			if(Math.abs(t / 1000000l - System.currentTimeMillis()) >= 50l)
			{
				/* System NanoClock drift error correct */
				startTimeMillis = System.currentTimeMillis();
				startNanoTime = System.nanoTime();
				continue;
			}
			long nanoOfSecond = t % 1000000000l;
			long epochSecond = (t - nanoOfSecond) / 1000000000l;
			LocalDateTime ldt = LocalDateTime.ofEpochSecond(epochSecond, (int)nanoOfSecond, defaultZoneOffset);
			long value = ldt.getYear();
			value *= 100l;
			value += ldt.getMonthValue();
			value *= 100l;
			value += ldt.getDayOfMonth();
			value *= 100l;
			value += ldt.getHour();
			value *= 100l;
			value += ldt.getMinute();
			value *= 100l;
			value += ldt.getSecond();
			// The fraction counts steps of 10 µs, so 123456789 ns gives 12345.
			value *= 100000l;
			value += (ldt.getNano() / 10000);
			// Within the same 10 µs step as the last value, it sleeps briefly and then tries
			// again.
			if(value != lastTime)
			{
				lastTime = value;
				return value;
			}

			try
			{
				Thread.sleep(0l, 1);
			}
			catch(InterruptedException ignore)
			{
			}
		}
	}
}
