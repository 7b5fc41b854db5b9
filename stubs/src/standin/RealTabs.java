// Part of the stand-ins (stubs/): the host's part that Robolectric leaves out and a device does.
// Robolectric replaces TabHost, its TabSpec and ActivityGroup with fakes that never start a tab's
// activity, and its ActivityThread cannot launch an embedded activity. The first shadows
// below leave the framework's own TabHost, TabWidget and ActivityGroup to run; the last one does
// LocalActivityManager's work with Robolectric's activity controllers: a tab's activity is created
// with the group as its parent (an embedded window, without title), follows the group's resume,
// pause, stop and destroy (only the current one is resumed), and its window is what the tab shows.
// src/test/resources/robolectric.properties names them.
package standin;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

public final class RealTabs {
    private static final int CREATED = 1;
    private static final int STARTED = 2;
    private static final int RESUMED = 3;

    private RealTabs() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Extends Robolectric's own, so code that asks for its shadow still gets one. */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivityGroup {
        @RealObject
        private ActivityGroup group;

        @Implementation
        @Override
        protected Activity getCurrentActivity() {
            return group.getLocalActivityManager().getCurrentActivity();
        }
    }

    /** TabActivity's own code runs too, on top of the group above. */
    @Implements(android.app.TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class HostedActivities {
        @RealObject
        private LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
        private final Map<String, Integer> states = new HashMap<>();
        private String current;
        private int groupState = CREATED;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> c = children.get(id);
            if (c != null && (!c.getIntent().filterEquals(intent)
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                // A differing intent always destroys the old activity here, even with
                // FLAG_ACTIVITY_SINGLE_TOP, for which LocalActivityManager keeps the running
                // activity and hands it the new intent.
                destroyActivity(id, true);
                c = null;
            }
            if (current != null && !current.equals(id) && groupState == RESUMED) {
                move(current, STARTED);
            }
            if (c == null) {
                Class<? extends Activity> type;
                try {
                    type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                c = Robolectric.buildActivity(type, intent);
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent);
                ((ShadowActivity) Shadow.extract(c.get())).setParent(parent);
                ReflectionHelpers.setField(Activity.class, c.get(), "mEmbeddedID", id);
                c.get().getWindow().setContainer(parent.getWindow());
                children.put(id, c);
                c.create();
                states.put(id, CREATED);
            }
            current = id;
            move(id, groupState);
            return c.get().getWindow();
        }

        private void move(String id, int to) {
            ActivityController<? extends Activity> c = children.get(id);
            int from = states.get(id);
            if (from == CREATED && to > CREATED) {
                c.restart();
                from = STARTED;
            }
            if (from == STARTED && to == RESUMED) {
                c.postCreate(null).resume();
            } else if (from == RESUMED && to < RESUMED) {
                c.pause();
                from = STARTED;
            }
            if (from == STARTED && to == CREATED) {
                c.stop();
            }
            states.put(id, to);
        }

        @Implementation
        protected Window destroyActivity(String id, boolean finish) {
            // The record is dropped whatever finish says; LocalActivityManager removes it only
            // when finish is true.
            ActivityController<? extends Activity> c = children.remove(id);
            if (c == null) {
                return null;
            }
            if (states.remove(id) == RESUMED) {
                c.pause();
            }
            c.stop().destroy();
            if (id.equals(current)) {
                current = null;
            }
            return c.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : children.get(current).get();
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }

        @Implementation
        protected Activity getActivity(String id) {
            return children.containsKey(id) ? children.get(id).get() : null;
        }

        /**
         * The saved bundle is ignored, so no child is restored from it, unlike
         * LocalActivityManager, which keeps each child's state from it for when that child is
         * started.
         */
        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        /**
         * Always null here; LocalActivityManager returns a bundle of its children's saved states
         * when any has one.
         */
        @Implementation
        protected Bundle saveInstanceState() {
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            groupState = RESUMED;
            if (current != null) {
                move(current, RESUMED);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            groupState = STARTED;
            if (current != null) {
                move(current, STARTED);
            }
        }

        @Implementation
        protected void dispatchStop() {
            groupState = CREATED;
            for (String id : children.keySet()) {
                move(id, CREATED);
            }
        }

        /**
         * Always null here, so no child's retained object survives; LocalActivityManager collects
         * them by id.
         */
        @Implementation
        protected HashMap<String, Object> dispatchRetainNonConfigurationInstance() {
            return null;
        }

        @Implementation
        protected void removeAllActivities() {
            dispatchDestroy(true);
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (String id : children.keySet().toArray(new String[0])) {
                destroyActivity(id, finishing);
            }
        }
    }
}
