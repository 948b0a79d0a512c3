/*
 * Checks that the resource lookup returns the library's drawable id by name and -1 for any name it
 * cannot find. It also checks that the prompt activity can be built and set up without finishing
 * itself.
 */
package com.melreno.wboytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melreno.wboytools.push.WboyNotificationPromptPulldownActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReflectResourcesRTest extends WboyTestCase {
    @Test
    public void findsTheAppsIdByNameAndMinusOneForAnEmptyOrUnknownName() {
        ReflectResourcesR resources = ReflectResourcesR.getInstance(context);
        assertEquals(R.drawable.ic_wboy_notification, resources.getDrawableResourceID("ic_wboy_notification"));
        // An empty name and a name with no matching drawable both give -1 rather than 0 or an
        // exception.
        assertEquals(-1, resources.getDrawableResourceID(""));
        assertEquals(-1, resources.getDrawableResourceID("unknown"));
        // The library has no id or layout resources, so those forms find nothing.
        assertEquals(-1, resources.getIDResourceID("icon"));
        assertEquals(-1, resources.getLayoutResourceID("main"));
    }

    @Test
    public void thePromptActivityOpens() {
        // setup() runs create, start and resume, so isFinishing() being false shows none of them
        // called finish().
        assertFalse(Robolectric.buildActivity(WboyNotificationPromptPulldownActivity.class).setup().get().isFinishing());
    }
}
