/*
 * Splash screen that makes sure RECORD_AUDIO is granted before MainActivity opens. onResume runs
 * the check once. On API 23 and later, checkPermissions asks for any missing permission with
 * request code 100. onRequestPermissionsResult then opens MainActivity, or shows a dialog whose Ok
 * button calls checkPermissions again, so the user is asked until they grant it. Below API 23 the
 * activity goes straight to MainActivity. Two helpers read permission data from the
 * PackageManager: the permissions this app holds, and every permission defined on the device.
 */
package co.com.cyveRia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermisosActivity extends Activity {

    String PACKAGE_NAME = "example.app.client";
    String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Without this flag each resume would check again; closing the system permission dialog
     * resumes this activity, so requests would repeat.
     */
    boolean primerVez=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(primerVez==true){
        // Runtime permissions exist only from API 23 (M); on older releases they are granted at
        // install, so the activity forwards at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }else{
            Intent i = new Intent(CheckPermisosActivity.this,MainActivity.class);
            startActivity(i);
            finish();
        }
            // Cleared after either branch, so later resumes do nothing whichever path ran.
            primerVez=false;
        }
    }

    /**
     * Returns false when a request was issued, since the answer then arrives later in
     * onRequestPermissionsResult. Returns true once everything is already granted and MainActivity
     * has been started.
     */
    private boolean checkPermissions() {
        String[] permisos = new String[]{
                android.Manifest.permission.RECORD_AUDIO,
        };
        List<String> needPermisos = new ArrayList<>();

        for (String p : permisos) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                needPermisos.add(p);
            }
        }

        if (!needPermisos.isEmpty()) {
            // Request code 100 must match the check in onRequestPermissionsResult, or the answer
            // is ignored.
            ActivityCompat.requestPermissions(this, needPermisos.toArray(new String[needPermisos.size()]), 100);
            return false;
        }

        Intent i = new Intent(CheckPermisosActivity.this, MainActivity.class);
        startActivity(i);
        // Finishing the splash keeps Back in MainActivity from returning here.
        finish();

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // concedidos counts grants so that forwarding happens only when every requested permission
        // was granted.
        if (requestCode == 100) {
            boolean hayDenegado = false;
            int concedidos = 0;
            // The loop stops at the first denial. If the request is interrupted, both arrays are
            // empty, so concedidos (0) equals the length and the activity moves on.
            for (int i = 0; i < permissions.length; i++) {
                int result = grantResults[i];
                if (result == PackageManager.PERMISSION_DENIED) {
                    hayDenegado = true;
                    break;
                } else if (result == PackageManager.PERMISSION_GRANTED) {
                    concedidos++;
                }
            }

            // Not cancelable, so the only way out is Ok, which re-runs checkPermissions and shows
            // the system request again.
            if (hayDenegado) {
                new AlertDialog.Builder(this)
                        .setTitle("Permissions Required")
                        .setMessage("Please Establish Permissions to Use the Application")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    checkPermissions();
                                } else {
                                    Intent i = new Intent(CheckPermisosActivity.this, MainActivity.class);
                                    startActivity(i);
                                    finish();
                                }
                            }
                        })
                        .show();
            }

            // After a denial the loop breaks early, so concedidos stays below the length and only
            // the dialog runs. For example, [DENIED] gives 0 against 1, while [GRANTED] gives 1
            // against 1 and forwards.
            if (concedidos == permissions.length) {

                Intent i = new Intent(CheckPermisosActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        }
    }


    /**
     * Collects requested permissions whose REQUESTED_PERMISSION_GRANTED bit is set. The array
     * keeps the full manifest length, so ungranted slots stay null. The result is null if the
     * package lookup throws.
     */
    protected String[] getPermissionsByPackageName()
    {
        String packageName=getApplicationContext().getPackageName();

        StringBuilder sb = new StringBuilder();
        int efectivos = 1;
        String[] permisos = null;
        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // Sized to every requested permission, so indexes match requestedPermissions and
            // requestedPermissionsFlags.
            permisos = new String[pi.requestedPermissions.length];
            for (int i = 0; i < pi.requestedPermissions.length; i++)
                if ((pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
                {

                        String nombre = pi.requestedPermissions[i];
                        // efectivos numbers only the granted entries, starting at 1, so "1. name"
                        // is the first granted permission even when earlier slots were skipped.
                        sb.append(efectivos++ + ". " + nombre + "\n");
                        permisos[i] = nombre;
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return permisos;
    }

    /**
     * Collects the PermissionInfo of every permission group, in the order the groups are returned.
     * A group that throws NameNotFoundException adds nothing, and the loop goes on.
     */
    public static List<PermissionInfo> getAllPermissions(Context context) {
        PackageManager pack = context.getPackageManager();
        List<PermissionInfo> permissions = new ArrayList<PermissionInfo>();
        List<PermissionGroupInfo> list = pack.getAllPermissionGroups(0);
        // The extra null entry makes queryPermissionsByGroup(null, 0) run too, which returns
        // permissions that belong to no group.
        list.add(null);
        for (PermissionGroupInfo permissionGroupInfo : list) {
            String name = null;
            if (permissionGroupInfo != null) {
                name = permissionGroupInfo.name;
            }
            try {
                permissions.addAll(pack.queryPermissionsByGroup(name, 0));
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return permissions;
    }


}
