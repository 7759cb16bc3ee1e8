/*
 * Drives CheckPermisosActivity, the launch screen, through the outcomes of its microphone request:
 * granted after asking, granted beforehand, and denied. It also checks how the screen collects
 * permission names from package info. A granted permission is expected to start MainActivity and
 * finish the screen, while a denial keeps the screen open behind a dialog whose OK button asks
 * again. Permission state lives in the shadow application, so each test sets its own grants.
 */
package co.com.cyveRia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The single permission the screen requests; the same array is used for the request check, the
     * grant and the result callback.
     */
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};

    @Test
    public void grantedMicrophoneStartsMainActivityAndFinishes() {
        CheckPermisosActivity splash = Robolectric.setupActivity(CheckPermisosActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(MIC, request.requestedPermissions);
        // The screen must be answered with this same code 100 in onRequestPermissionsResult.
        assertEquals(100, request.requestCode);
        // Robolectric records the request as a started activity with the request-permissions
        // action; reading it here drains it, so the next poll sees only activities the screen
        // started itself.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The application grant and the result array both say granted, so the screen gets the same
        // answer whichever of the two it checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        splash.onRequestPermissionsResult(100, MIC, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void alreadyGrantedGoesStraightOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        CheckPermisosActivity splash = Robolectric.setupActivity(CheckPermisosActivity.class);
        // When the permission is already held at creation, no request is made at all.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedShowsDialogWhoseOkAsksAgain() {
        CheckPermisosActivity splash = Robolectric.setupActivity(CheckPermisosActivity.class);
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        // Drains the request-permissions activity so that the null check after the denial reflects
        // only what the denial caused.
        shadowOf(splash).getNextStartedActivity();
        splash.onRequestPermissionsResult(100, MIC, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permissions Required", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the click runs only when the looper is idled, so this must come before
        // the new request is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(splash).getLastRequestedPermission();
        // A different request object proves that a second request was recorded, rather than the
        // first one being read again.
        assertNotSame(first, again);
        assertArrayEquals(MIC, again.requestedPermissions);
    }

    @Test
    public void permissionListsKeepOnlyGrantedAndUngroupedOnes() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // requestedPermissionsFlags runs parallel to requestedPermissions by index; every entry
        // except WRITE_EXTERNAL_STORAGE is marked granted.
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (!info.requestedPermissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
        CheckPermisosActivity splash = Robolectric.buildActivity(CheckPermisosActivity.class).create().get();
        // The granted names are expected in request order, followed by one null entry where the
        // ungranted WRITE_EXTERNAL_STORAGE is not listed.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE,
                        Manifest.permission.INTERNET, null),
                Arrays.asList(splash.getPermissionsByPackageName()));

        // A permission with no group is registered, and getAllPermissions must still include it
        // among the permissions it returns.
        PermissionInfo ungrouped = new PermissionInfo();
        ungrouped.name = "co.com.cyveRia.UNGROUPED";
        shadowOf(app.getPackageManager()).addPermissionInfo(ungrouped);
        boolean found = false;
        for (PermissionInfo permission : CheckPermisosActivity.getAllPermissions(app)) {
            // The or-assignment makes the result independent of where in the list the permission
            // appears.
            found |= permission.name.equals(ungrouped.name);
        }
        assertTrue(found);
    }
}
