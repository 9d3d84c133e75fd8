/*
 * Starts the app inside Robolectric and reports each activity it reaches. start first prepares the
 * host: permissions, an enabled adapter, the BLE feature, GPS, and a BluetoothLEService whose
 * binder answers every bind. It then has a StandInDevice advertise. Next it resolves the package's
 * launcher activity, starts it, and follows at most one further started activity. The helper start
 * runs each activity through setup, lets its main looper run two seconds and passes it to
 * screenshot, which draws the decor view into a fixed-size bitmap and saves it as PNG.
 */
package de.meltetor.blue.battery;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import app.database.CacheDatabase;
import de.meltetor.bblib.BluetoothLEService;
import de.meltetor.bblib.DeviceModel;
import de.meltetor.bblib.ServiceIdentifier;
import de.meltetor.bblib.standin.StandInDevice;

/**
 * The start command (see README): starts the app in Robolectric as a tap on its icon would, with
 * one stand-in device in range, prints which activities it reached and saves a screenshot of each
 * under target/screens/. It does the host's part only: permissions granted, Bluetooth and location
 * on, the service bound, and each activity the app starts brought up.
 * Not a test of its own: its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LorreTecApplication application = (LorreTecApplication) RuntimeEnvironment.getApplication();
        // Getting the application has already run its onCreate, so the printed database state is
        // what startup left.
        System.out.println("StartApp: application " + application.getClass().getName() + " started, database "
                + (CacheDatabase.getInstance() != null ? "open" : "missing"));
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setEnabled(true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothLEService service = Robolectric.buildService(BluetoothLEService.class).create().get();
        // Registers the binder of the service built here, so any bindService for
        // BluetoothLEService connects to this one instance.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothLEService.class), service.onBind(null));
        // The device advertises before any activity starts, so a scan the app begins can find it.
        new StandInDevice(application, "AA:BB:CC:00:00:20", ServiceIdentifier.SERVICE_BB, "BB_V204")
                .setModel(DeviceModel.BB20).setBroadcast(12.8, 2.5, 10.5, 120, -1.2, 86).advertise();

        // Restricting the query to this package finds only the app's own launcher entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        // The first match is taken; with no launcher activity get(0) throws and the run stops.
        List<ResolveInfo> activities = application.getPackageManager().queryIntentActivities(launcher, 0);
        // The helper below loads the activity class from the intent's component, so the resolved
        // name must be set on it.
        launcher.setClassName(application, activities.get(0).activityInfo.name);
        Activity activity = start(launcher);
        // Only one hop is followed: activities started by the second activity are not brought up.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            start(next);
        }
        assertNotNull(activity);
    }

    private static Activity start(Intent intent) throws Exception {
        // setup runs the activity through create, start and resume, so it is on screen as after a
        // tap on the icon.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Advances the main looper clock by two seconds, running what was posted in that time, so
        // the screenshot shows the state after it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        screenshot(activity);
        return activity;
    }

    private static void screenshot(Activity activity) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at exactly 1080 x 1920, so it has bounds
        // to draw in and every screenshot has that one size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        // Real pixels are drawn only because the class runs in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are named by the activity's simple name, so a later run overwrites the earlier
        // screenshot of the same activity.
        File file = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: reached " + activity.getClass().getName() + ", screenshot " + file);
    }
}
