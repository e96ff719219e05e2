/*
 * Starts MainActivity under Robolectric with fresh settings and checks the first screen. The
 * activity stays open, the status text shows the network check message, and the options menu holds
 * exactly three items: play, pick and about.
 */
package de.ixrato.displayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startsWithoutTokenShowsNetworkCheckAndMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertFalse("gesture library loaded, activity kept", activity.isFinishing());
        TextView status = activity.findViewById(R.id.status_text);
        assertEquals(activity.getString(R.string.status_checking_network), status.getText().toString());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(3, menu.size());
        assertNotNull(menu.findItem(R.id.action_play));
        assertNotNull(menu.findItem(R.id.action_pick));
        assertNotNull(menu.findItem(R.id.action_about));
    }
}
