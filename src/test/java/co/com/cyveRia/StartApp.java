/*
 * Drives the app's start under Robolectric. start() resolves the package's launcher intent and
 * builds that activity through launch(). If the activity asked for permissions, it grants them and
 * reports the result back. It then takes the first started intent that names a component, launches
 * that activity as well and hands its decor view to print(). print() walks the view tree
 * depth-first and writes each visible text view's id, text and checked state to standard output.
 */
package co.com.cyveRia;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, which stands for Android here, doing only the host's part: it
 * launches the manifest's launcher activity, grants the microphone when the app asks, starts the
 * activity that the app asks for and prints what that screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            // The new int array is all zeros, and zero is PERMISSION_GRANTED, so every requested
            // permission is reported to the activity as granted.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Skips queued intents that carry no component. If the queue runs out first,
        // getNextStartedActivity returns null and the loop ends in a NullPointerException rather
        // than spinning.
        while (next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        print(launch(next).getWindow().getDecorView());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must be explicit. asSubclass throws ClassCastException if the named class is
        // not an Activity, and setup() takes the activity through create, start, resume and
        // visible.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            // A view with an id is printed with its entry name as a prefix, as in "title: Hello".
            // A view without an id prints only its text.
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            String state = view instanceof CompoundButton ? " [" + (((CompoundButton) view).isChecked() ? "on" : "off") + "]" : "";
            System.out.println(name + ((TextView) view).getText() + state);
        }
        // Children are visited whatever the group's own visibility, so a visible TextView inside a
        // hidden layout is still printed.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
