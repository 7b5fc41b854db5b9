/*
 * Checks that every layout resource declared in R.layout can be inflated under Robolectric. The
 * ids are read from R.layout's public static fields by reflection. Any id whose layout the
 * resources cannot return is skipped, and each of the rest is inflated against a throwaway
 * FrameLayout without being attached. Failures are collected instead of thrown, so one run names
 * every broken layout by its field.
 */
package com.cyvolio.walkbox;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> failed = new ArrayList<String>();
		int count = 0;
		for (Field f : R.layout.class.getFields()) {
			int id = f.getInt(null);
			try {
				activity.getResources().getLayout(id);
			} catch (Exception absent) {
				continue;
			}
			count++;
			try {
				inflater.inflate(id, new FrameLayout(activity), false);
			} catch (Exception e) {
				failed.add(f.getName() + ": " + e);
			}
		}
		// Guards against a pass where no id resolved to a layout at all.
		assertTrue("inflated none", count > 0);
		assertTrue(failed.toString(), failed.isEmpty());
	}
}
