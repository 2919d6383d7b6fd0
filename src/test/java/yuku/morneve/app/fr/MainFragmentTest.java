/*
 * Checks MainFragment's page numbering and hour rule without any Android setup. Over leap year
 * 2024, page 2k must map to the morning and 2k+1 to the evening of the k-th day, in both
 * directions, and getTimeByHour must give 1 for hours 0 to 17 and 2 from 18.
 */
package yuku.morneve.app.fr;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class MainFragmentTest {
	@Test public void everyPageMapsToItsOwnDayAndTimeOfALeapYear() {
		MainFragment f = new MainFragment();
		Calendar c = new GregorianCalendar(2024, Calendar.JANUARY, 1);
		// Steps two pages per day across all 366 days, so position 118 is February 29 morning and
		// 119 its evening.
		for (int position = 0; position < 732; position += 2) {
			int m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
			assertArrayEquals(new int[] {m, d, 1}, f.positionToDate(position));
			assertArrayEquals(new int[] {m, d, 2}, f.positionToDate(position + 1));
			assertEquals(position + 1, f.dateToPosition(m, d, 2));
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Test public void eveningStartsAtSix() {
		assertEquals(1, MainFragment.getTimeByHour(0));
		assertEquals(1, MainFragment.getTimeByHour(17));
		assertEquals(2, MainFragment.getTimeByHour(18));
		assertEquals(2, MainFragment.getTimeByHour(23));
	}
}
