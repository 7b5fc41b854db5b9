// Part of the stand-ins (stubs/): the host's part that Robolectric leaves out and a device does.
// It starts the stand-in server once per JVM and points the app's hosts at it, creates
// FeedBoxService when the app binds it (so bindService hands the app the service's real binder),
// and runs the main looper while the app's worker threads answer.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import com.cyvolio.walkbox.service.FeedBoxService;

public final class AppHost {
    private static StandInServer server;
    private static final java.util.List<Activity> RESUMED = new java.util.ArrayList<>();

    private AppHost() {
    }

    /** The stand-in server of this JVM, started on first use, with the proxy settings pointing at it. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = new StandInServer(Store.seeded());
                StandInServer.installProxy(server.start());
            } catch (java.io.IOException e) {
                throw new IllegalStateException("stand-in server: " + e, e);
            }
        }
        return server;
    }

    /**
     * Creates FeedBoxService as the device would and hands its binder to the app's bindService
     * calls (unbinding, as there, reports no disconnection); the device also has a storage card with
     * room on it (8 GB, 4 GB free) and a media provider.
     */
    public static FeedBoxService provideService(Application app) {
        // The activities an earlier run left resumed are paused, as a device does when it leaves
        // them, so their timers stop asking the stand-in in this run's name.
        for (Activity a : RESUMED.toArray(new Activity[0])) {
            try {
                new android.app.Instrumentation().callActivityOnPause(a);
            } catch (RuntimeException ignored) {
                // it belonged to an earlier run; its pause is all that matters here
            }
        }
        RESUMED.clear();
        // A device starts each run in a new process, with no image loads counted as running; here
        // the loader outlives the run, and the replies its looper dropped would keep the slots taken.
        com.cyvolio.walkbox.protocol.image.tools.BoxManager.getInstance().cancelAll();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) {
                RESUMED.add(a);
            }

            public void onActivityPaused(Activity a) {
                RESUMED.remove(a);
            }

            public void onActivityCreated(Activity a, android.os.Bundle b) {
            }

            public void onActivityStarted(Activity a) {
            }

            public void onActivityStopped(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {
            }

            public void onActivityDestroyed(Activity a) {
            }
        });
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 << 20, 1 << 20, 1 << 20);
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        ServiceController<FeedBoxService> controller = Robolectric.buildService(FeedBoxService.class).create();
        IBinder binder = controller.get().onBind(new Intent(app, FeedBoxService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FeedBoxService.class), binder);
        return controller.get();
    }

    /** Runs the main looper and its clock until the condition holds or the time is up; returns the condition. */
    public static boolean pump(long millis, BooleanSupplier until) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (until.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return until.getAsBoolean();
            }
        }
    }

    /** The activity that the app started last, created and resumed as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + next + ", not " + expected.getSimpleName());
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The texts a person sees on the activity's screen, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                sb.append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}
