package com.telritro.quickmark;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QuickMarkViewTest {

    @Test
    public void xmlAttributesSetTenantAndUrl() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QuickMarkView mark = new QuickMarkView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tenant, "nmp")
                .addAttribute(R.attr.url, "https://quickmark.test/mark")
                .build());
        assertEquals("nmp", mark.getTenant());
        assertEquals("https://quickmark.test/mark", mark.getURL());
    }
}
