/*
 * Checks that Icons.iconForActivity maps "Night Life!" to the ic_act_nightlife drawable, which
 * exists in the app's resources, and that an unknown activity name falls back to the activities
 * drawable.
 */
package com.valvovio.droidguide.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.facebook.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconsTest {
  @Test
  public void activityIconsAreFoundByNameInTheAppResources() {
    int id = Icons.iconForActivity("Night Life!");
    assertEquals(R.drawable.ic_act_nightlife, id);
    assertEquals("ic_act_nightlife", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
    assertNotNull(RuntimeEnvironment.getApplication().getResources().getDrawable(id));
    assertEquals(R.drawable.activities, Icons.iconForActivity("Underwater Basket Weaving"));
  }
}
