package com.drametia.cyphysdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and asks for the OS permissions the face picker needs: the camera, and before Android 10
 * the storage the camera writes its photo to. From Android 10 on, the MediaStore entry and the
 * gallery picker need no storage permission.
 */
public class PermissionManager {
    /** Request code of the permission request. */
    private static final int PERMISSION_REQUEST = 3000;

    private final Activity activity;

    public PermissionManager(Activity _activity) {
        activity = _activity;
    }

    /** The permissions needed on this OS version. */
    private static String[] requiredPermissions() {
        // Below Android 10 the camera's photo goes to shared storage, so both storage permissions
        // are needed as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new String[] {
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        return new String[] { Manifest.permission.CAMERA };
    }

    /** The needed permissions that are not granted yet. */
    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : requiredPermissions()) {
            // Checked again on every call, so a grant or revoke made in the system settings is
            // seen at once.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** Asks the user for the needed permissions that are not granted yet. */
    public void checkPermission() {
        List<String> missing = missingPermissions();
        // Only the missing permissions are requested. With none missing, no request is sent and no
        // system dialog appears.
        if (!missing.isEmpty()) {
            // The answer comes back to the activity's onRequestPermissionsResult with code
            // PERMISSION_REQUEST.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    /** Whether all the needed permissions are granted. */
    public boolean hasPermission() {
        // Recomputed on every call, so it shows the user's answer once the request has been
        // answered.
        return missingPermissions().isEmpty();
    }
}
