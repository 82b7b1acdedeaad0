/*
 * Keeps a stack of activity controllers with the top first, and one service controller per class
 * name. Every step ends in settle, the one place where started activities and services are built
 * and finished ones are destroyed. AsyncTasks run on real threads counted in working, so settle
 * waits for them before idling the main looper, which delivers their results. screen renders the
 * top activity as indented "id: text [mark]" lines, which tests match by substring.
 */
package syrelia.tdm.com.SyreLia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the phone under Robolectric: launches the manifest's launcher, takes the user's steps,
 * hands on what the app starts (activities, services, stops) and tells what the screen shows.
 */
public class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts every onStartCommand across all services and never resets within a Phone, so a test
     * can tell a new start from a broadcast.
     */
    int startId;
    /**
     * Number of background tasks still running; settle sleeps until it reaches zero.
     */
    final AtomicInteger working = new AtomicInteger();

    Phone() {
        // background work on threads of its own, counted so that a step can wait for it to land
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            working.incrementAndGet();
            new Thread(() -> {
                try {
                    task.run();
                } finally {
                    // Counting down in finally means a task that throws still releases settle.
                    working.decrementAndGet();
                }
            }).start();
        });
    }

    Phone launch() throws Exception {
        // Opens the activity the manifest marks as launcher, then settles so that any activity it
        // hands on to is followed.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        return this;
    }

    Activity activity() {
        // peek returns the top of the stack, or null once back has left the app, which makes this
        // throw.
        return screens.peek().get();
    }

    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> service = services.get(cls.getName());
        // Returns the live instance, or null when the class was never started or has since been
        // stopped.
        return service == null ? null : cls.cast(service.get());
    }

    /** One step: tap ID, type ID TEXT, row N, swipe ID N, back, notification, wait S, shot FILE. */
    Phone step(String step) throws Exception {
        // A limit of 3 keeps the rest of the line as one word, so "type pass my old pass" sets the
        // text "my old pass".
        String[] word = step.trim().split(" ", 3);
        switch (word[0]) {
            case "tap":
                View view = find(word[1]);
                // Tapping a pager clicks the current page's root view, which is the view
                // ChannelFragment listens on.
                if (view instanceof ViewPager) view = page((ViewPager) view);
                view.performClick();
                break;
            // A bare "type ID" clears the field.
            case "type":
                ((TextView) find(word[1])).setText(word.length > 2 ? word[2] : "");
                break;
            case "row":
                // Takes the first visible AdapterView found depth-first, builds the row view fresh
                // from its adapter and clicks it with the row's item id.
                AdapterView<?> list = list(activity().getWindow().getDecorView());
                int row = Integer.parseInt(word[1]);
                list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
                break;
            // Sets the page by index, so "swipe view_pager 2" moves to page 2.
            case "swipe":
                ((ViewPager) find(word[1])).setCurrentItem(Integer.parseInt(word[2]), true);
                break;
            case "back":
                // When this finishes the activity, the settle below removes it and resumes the one
                // beneath.
                activity().onBackPressed();
                break;
            case "notification":
                // Opens the intent saved in the newest notification's PendingIntent, as a tap on
                // that notification would.
                open(shadowOf(latestNotification().contentIntent).getSavedIntent());
                break;
            case "wait":
                // Runs one simulated second at a time with a settle after each, so work started in
                // one second lands before the next; "wait 30" runs 30 rounds.
                for (int second = 0; second < Integer.parseInt(word[1]); second++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                    settle();
                }
                break;
            case "shot":
                View root = activity().getWindow().getDecorView();
                // Draws the decor view at its laid-out size and writes it as a PNG to the given
                // path.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(word[1])) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        // Every step ends settled, so the next step and screen() see its effects.
        settle();
        return this;
    }

    View find(String idName) {
        // The id name is resolved within the app's package; an unknown name gives id 0,
        // findViewById returns null and this throws with the current activity named.
        View view = activity().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (view == null) throw new IllegalArgumentException("no view " + idName + " on " + activity());
        return view;
    }

    static View page(ViewPager pager) {
        // Returns the fragment at the current index; its view stays null until that fragment's
        // view has been created.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    static AdapterView<?> list(View view) {
        // Skips invisible subtrees, so a hidden list is never the one tapped.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof AdapterView) return (AdapterView<?>) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    Notification latestNotification() {
        // Keeps the largest when, and because of >= a tie goes to the later one in iteration; the
        // result is null when no notification was posted.
        Notification latest = null;
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (latest == null || notification.when >= latest.when) latest = notification;
        return latest;
    }

    void open(Intent intent) throws Exception {
        // The covered screen is paused and stopped, as under a new activity, and stays on the
        // stack for back.
        if (!screens.isEmpty()) screens.peek().pause().stop();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the new activity through create, start, resume and visible.
        screens.push(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Lets background work land and hands on what the app started or finished, until all is still. */
    void settle() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // Repeats until a whole pass finds nothing to hand on, because each opened activity or
        // started service may start more.
        for (boolean busy = true; busy; ) {
            while (working.get() > 0) Thread.sleep(10);
            // Runs posted main-thread work, including onPostExecute of tasks that have finished.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; busy = true) open(intent);
            // Stops are handled before starts. A stopService then startService in the same pass,
            // as Lordchannel does, therefore destroys the old instance and builds a new one.
            for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; busy = true) {
                ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
                if (stopped != null) stopped.destroy();
            }
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; busy = true) {
                String name = intent.getComponent().getClassName();
                // A service is created once per class, so later starts reach the same instance,
                // which the liked-musics test checks with assertSame.
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
                // Each start, new service or not, gets the next startId.
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
            for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> screen = it.next();
                // Finishing screens are removed wherever they sit in the stack, not only at the
                // top.
                if (!screen.get().isFinishing()) continue;
                boolean top = screen == screens.peek();
                it.remove();
                screen.pause().stop().destroy();
                // The new top is restarted and resumed only when the removed screen was the top.
                if (top && !screens.isEmpty()) screens.peek().restart().resume();
                busy = true;
            }
        }
    }

    /** What the screen shows: the activity, the visible views with their texts, rows and marks, the toast and the notification. */
    String screen() {
        // After back has finished the last activity the stack is empty, and this line stands for
        // the whole screen.
        if (screens.isEmpty()) return "[no activity: back has left the app]\n";
        StringBuilder out = new StringBuilder("[" + activity().getClass().getSimpleName() + "]\n");
        describe(activity().getWindow().getDecorView(), out, "  ");
        out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        Notification notification = latestNotification();
        if (notification != null)
            out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        return out.toString();
    }

    void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView gives its text, so even an empty one gives " " and is listed; any other view
        // gives its background mark.
        String own = view instanceof TextView ? " " + ((TextView) view).getText() : mark(view);
        // A view is listed only when its id comes from the app's own package, which leaves
        // framework views out. It also needs something to show, or must be a pager or a list.
        if (view.getId() > 0 && app.getPackageName().equals(app.getResources().getResourcePackageName(view.getId()))
                && (!own.isEmpty() || view instanceof ViewPager || view instanceof AdapterView)) {
            out.append(indent).append(app.getResources().getResourceEntryName(view.getId())).append(':').append(own);
            if (view instanceof ViewPager) out.append(" page ").append(((ViewPager) view).getCurrentItem());
            out.append('\n');
            if (view instanceof AdapterView) {
                Adapter adapter = ((AdapterView<?>) view).getAdapter();
                // Rows come from the adapter rather than the list's children, so every row is
                // listed, on screen or not.
                for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                    out.append(indent).append("  row ").append(i).append(':').append(texts(adapter.getView(i, null, (ViewGroup) view))).append('\n');
                // Returns here so the list's child views are not walked and described again.
                return;
            }
            if (view instanceof ViewPager) {
                // Only the current page is described, one level deeper.
                describe(page((ViewPager) view), out, indent + "  ");
                return;
            }
        }
        // An unlisted view still has its children walked at the same indent.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            describe(((ViewGroup) view).getChildAt(i), out, indent);
    }

    /** The texts within a list row, and its background resource as a mark. */
    String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        // An empty TextView adds nothing, so a row without a time reads "row 2: Song2" followed
        // directly by the newline.
        if (view instanceof TextView) return ((TextView) view).length() > 0 ? " " + ((TextView) view).getText() : "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        // The container's mark follows its texts, as in " Song1 30 [bottomTabSelected]".
        return text.append(mark(view)).toString();
    }

    /** A layout's background resource, which marks a selected tab or row: " [name]". */
    String mark(View view) {
        // Only a drawable created from a resource has an id above 0; after
        // setBackgroundResource(0) there is no background and so no mark.
        int background = view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
        return background > 0 ? " [" + app.getResources().getResourceEntryName(background) + "]" : "";
    }
}
