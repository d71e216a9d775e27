/*
 * Checks two list adapters under Robolectric against in-memory cursors. ProductsAdapter must put a
 * header row before each category's products and map positions back to products.
 * CompoundDataAdapter must format one date column three ways, and show All Day in place of the
 * time when a flag column is set.
 */
package com.privibex.vaporroom.app;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the Menu, Calendar and News lists place and write their rows. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	@Test
	public void productsAdapterPutsEachCategoryUnderItsHeader() {
		String[] columns = { "_id", "key", "name", "text", "category", "price", "sortorder", "thumbnail_url",
				"thumbnail_file", "version" };
		MatrixCursor c = new MatrixCursor(columns);
		// Rows are ordered by category, so the five products form three runs: two in A, one in B
		// and two in C.
		c.addRow(new Object[] { 1, 11, "A1", "", "A", "$1", 1, null, null, 1 });
		c.addRow(new Object[] { 2, 12, "A2", "", "A", "$1", 2, null, null, 1 });
		c.addRow(new Object[] { 3, 21, "B1", "", "B", "$1", 3, null, null, 1 });
		c.addRow(new Object[] { 4, 31, "C1", "", "C", "$1", 4, null, null, 1 });
		c.addRow(new Object[] { 5, 32, "C2", "", "C", "$1", 5, null, null, 1 });
		// Each cursor row becomes its own Product first, and the adapter is given the list, not
		// the cursor.
		ArrayList<Product> products = new ArrayList<>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			Product p = new Product();
			p.setData(c);
			products.add(p);
		}
		ProductsAdapter adapter = new ProductsAdapter(RuntimeEnvironment.getApplication(), products);
		// Expected layout is one header per category followed by its products, so 5 products plus
		// 3 headers gives 8 rows.
		String[] rows = { "A", "A1", "A2", "B", "B1", "C", "C1", "C2" };
		assertEquals(rows.length, adapter.getCount());
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		for (int position = 0; position < rows.length; position++) {
			// Only header labels are one character long here, because categories are single
			// letters and product names have two.
			boolean header = rows[position].length() == 1;
			// Headers must not be selectable. The row label serves as the assertion message, so a
			// failure names the row.
			assertEquals(rows[position], !header, adapter.isEnabled(position));
			// A null convertView makes the adapter inflate a fresh row for each position.
			View row = adapter.getView(position, null, parent);
			// Header rows and product rows use different layouts, so the label sits under a
			// different id in each.
			int label = header ? R.id.section_header_label : R.id.product_title;
			assertEquals(rows[position], ((TextView) row.findViewById(label)).getText().toString());
			// getProduct must skip headers when it maps positions. For example, position 4 is B1,
			// which is the third of the five products, not the fifth.
			if (!header)
				assertEquals(rows[position], adapter.getProduct(position).getName());
		}
	}

	@Test
	public void compoundAdapterWritesTheDayDateAndTimeOrAllDay() {
		// The month is the zero-based Calendar constant and the time is in the JVM's default zone,
		// giving 11 December 2026 at 18:30.
		long evening = new GregorianCalendar(2026, Calendar.DECEMBER, 11, 18, 30).getTimeInMillis();
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "date", "headline", "all_day" });
		c.addRow(new Object[] { 1, evening, "timed", 0 });
		c.addRow(new Object[] { 2, evening, "all day", 1 });
		// The date column is bound three times with different types, so one value fills the date,
		// weekday and time views. The arrays from, to and types are parallel by index.
		String[] from = { "date", "date", "date", "headline" };
		int[] to = { R.id.event_date, R.id.event_day, R.id.event_time, R.id.event_title };
		int[] types = { CompoundDataAdapter.TYPE_DATE, CompoundDataAdapter.TYPE_DAY, CompoundDataAdapter.TYPE_TIME,
				CompoundDataAdapter.TYPE_TEXT };
		// all_day names the flag column that decides whether the time view shows a clock time or
		// All Day.
		CompoundDataAdapter adapter = CompoundDataAdapter.GetAdapter(RuntimeEnvironment.getApplication(),
				R.layout.calendar_row, c, from, to, types, "all_day");
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		View timed = adapter.getView(0, null, parent);
		assertEquals("11 Dec 2026", ((TextView) timed.findViewById(R.id.event_date)).getText().toString());
		// 11 December 2026 is a Friday, and 18:30 is written in 12-hour form as 06:30 PM.
		assertEquals("Fri", ((TextView) timed.findViewById(R.id.event_day)).getText().toString());
		assertEquals("06:30 PM", ((TextView) timed.findViewById(R.id.event_time)).getText().toString());
		View allDay = adapter.getView(1, null, parent);
		// A nonzero all_day puts All Day in the time view, even though this row has the same date
		// value as the timed row.
		assertEquals("All Day", ((TextView) allDay.findViewById(R.id.event_time)).getText().toString());
		assertEquals("all day", ((TextView) allDay.findViewById(R.id.event_title)).getText().toString());
	}
}
