// Start of the app under Robolectric: does the host's and the native game's part.
// Run by the README's start command (mvn -q test -Dtest=Launcher), not by the plain test command.
package com.wellaren.salvation;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ActivityController<GPBilling> controller = Robolectric.buildActivity(GPBilling.class).setup();
        GPBilling activity = controller.get();
        System.out.println("version " + GPBilling.getVersionString());
        GPBilling.rateGame();
        System.out.println("opened " + shadowOf(activity).getNextStartedActivity().getDataString());
        activity.FinishMe();
        controller.pause().stop().destroy();
    }
}
