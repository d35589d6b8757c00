package com.teltator.skepticalscience;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startShowsTheFiveTabs() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TabPageIndicator indicator = (TabPageIndicator) main.findViewById(R.id.indicator);
        android.view.ViewGroup tabs = (android.view.ViewGroup) indicator.getChildAt(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("Browse", "Top 10", "Reports", "News", "About"), titles);
    }
}
