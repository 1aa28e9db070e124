/*
 * Checks layout helpers that depend on screen size, under Robolectric. Two tests lay out a
 * RecyclerView twice the screen width that asks for 3 spans, then read the span count after the
 * main looper idles: with the large qualifier the count changes, with default qualifiers it stays
 * 3. The preference test binds a CustomCheckboxPreference to a hand-built view holder and checks
 * that its single-line title is made to wrap.
 */
package com.sylario.dancemonkey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest
{
    /**
     * A RecyclerView twice the screen's width with 3 spans, laid out in an activity: the span
     * count that comes out.
     */
    private int spanCountInDoubleWidthView()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        GridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        // Double width makes a width-based span count differ from the requested 3.
        int width = DisplayUtils.getScreenWidth(activity) * 2;
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 400));
        // Runs the pending layout pass so the manager has been measured before its span count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenPicksColumnsNearestScreenWidthPerSpan()
    {
        // ideal column width: screen / 3; in a view twice as wide, 6 columns give exactly that
        assertEquals(6, spanCountInDoubleWidthView());
    }

    @Test
    public void normalScreenKeepsSpanCount()
    {
        // With default qualifiers the requested count is kept even though the view is twice the
        // screen width.
        assertEquals(3, spanCountInDoubleWidthView());
    }

    @Test
    public void checkboxPreferenceTitleWraps() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout view = new LinearLayout(activity);
        TextView title = new TextView(activity);
        // The title id lets the preference's binding find this TextView.
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        view.addView(title);
        // PreferenceViewHolder's View constructor is not public, so reflection with setAccessible
        // wraps the hand-made layout.
        Constructor<PreferenceViewHolder> constructor =
            PreferenceViewHolder.class.getDeclaredConstructor(android.view.View.class);
        constructor.setAccessible(true);

        new CustomCheckboxPreference(activity).onBindViewHolder(constructor.newInstance(view));

        // setSingleLine(true) limited the title to one line, so a MAX_VALUE line limit shows that
        // binding removed it.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
