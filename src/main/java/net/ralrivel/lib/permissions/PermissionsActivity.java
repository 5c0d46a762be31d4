package net.ralrivel.lib.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for permissions and finishes with RESULT_GRANTED when all are granted (at once when they
 * already are), RESULT_DENIED otherwise. The result Intent carries the extras the caller passed.
 */
public class PermissionsActivity extends Activity {

    public static final int RESULT_GRANTED = 0;
    public static final int RESULT_DENIED = 1;

    private static final String EXTRA_PERMISSIONS = "net.ralrivel.lib.permissions.PERMISSIONS";
    private static final int REQUEST_CODE = 0;

    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        startActivityForResult(activity, requestCode, null, permissions);
    }

    public static void startActivityForResult(Activity activity, int requestCode, Bundle extras, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        if (null != extras) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closing before the answer must not read as granted (0 is also RESULT_CANCELED), after a restart too.
        setResult(RESULT_DENIED, resultData());
        if (null != savedInstanceState) {
            // The request is still open from before the restart; its answer comes to onRequestPermissionsResult.
            return;
        }
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        List<String> missing = new ArrayList<>();
        if (null != permissions) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            finishWith(RESULT_GRANTED);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        finishWith(granted ? RESULT_GRANTED : RESULT_DENIED);
    }

    private void finishWith(int resultCode) {
        setResult(resultCode, resultData());
        finish();
    }

    private Intent resultData() {
        Intent data = new Intent();
        data.putExtras(getIntent());
        data.removeExtra(EXTRA_PERMISSIONS);
        return data;
    }
}
