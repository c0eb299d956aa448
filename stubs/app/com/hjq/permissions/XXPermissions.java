// Stand-in for XXPermissions (com.github.getActivity:XXPermissions, not served here): checks and
// asks for runtime permissions through the activity's result registry.
package com.hjq.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class XXPermissions {
    private final ComponentActivity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(ComponentActivity activity) {
        this.activity = activity;
    }

    /**
     * Only a ComponentActivity is accepted here, whereas the library's with takes a Context.
     */
    public static XXPermissions with(ComponentActivity activity) {
        return new XXPermissions(activity);
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public void request(OnPermissionCallback callback) {
        String[] asked = permissions.toArray(new String[0]);
        if (isGranted(activity, asked)) {
            callback.onGranted(permissions, true);
            return;
        }
        ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        // Every permission, including special ones such as MANAGE_EXTERNAL_STORAGE, goes through
        // one ordinary runtime request here; the library sends special permissions to their
        // settings page instead.
        ActivityResultLauncher<String[]> request = activity.getActivityResultRegistry().register(
                "XXPermissions" + System.identityHashCode(this),
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    launcher[0].unregister();
                    List<String> granted = new ArrayList<>();
                    List<String> denied = new ArrayList<>();
                    boolean never = false;
                    for (String permission : asked) {
                        if (Boolean.TRUE.equals(result.get(permission))) {
                            granted.add(permission);
                        } else {
                            denied.add(permission);
                            never |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                        }
                    }
                    if (!granted.isEmpty()) {
                        callback.onGranted(granted, denied.isEmpty());
                    }
                    if (!denied.isEmpty()) {
                        callback.onDenied(denied, never);
                    }
                });
        launcher[0] = request;
        request.launch(asked);
    }
}
