/*
 * Simulates the activity stack under Robolectric. Screens are kept as tasks, each a list whose
 * last entry is on top, and the last task is the foreground one. start resolves an intent: it
 * either records the intent as leaving the app, or it builds, sets up and pushes a screen, pausing
 * the caller. settle loops, idling the main looper, starting whatever the top screen asked for and
 * closing finished screens, until a pass changes nothing. closeFinished hands collected results to
 * a screen that is on top again before resuming it. Tests call launch first, then settle or
 * runUntil after every action.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays Android's part under Robolectric, for the example and the tests: starts each screen that an
 * app's screen starts (on top of it; with FLAG_ACTIVITY_NEW_TASK in a task of its own, or bringing
 * forward the task that a screen of that class began), lets the screens that finish close, and hands
 * their results to the screen that started them for a result once it is on top again (one that
 * finishes on the result is not resumed). Intents that no screen of the app answers (browser, mail,
 * dialer, store) are kept in {@link #outside}.
 */
public class Device {

    /**
     * One started screen. It holds its controller, the screen it returns a result to, and the
     * closed screens whose results it has yet to receive. The caller is null unless the screen was
     * started with a non-negative request code.
     */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final int requestCode;
        final List<Screen> finishedForResult = new ArrayList<>();
        /**
         * True from setup or resume until the next pause. It decides whether a screen must be
         * paused when it closes, or resumed when it is on top again.
         */
        boolean resumed;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Task stacks in foreground order, the last being frontmost. closeFinished drops emptied
     * tasks, so every task kept holds at least one screen.
     */
    private final List<List<Screen>> tasks = new ArrayList<>();
    /** Every intent that started or brought forward a screen of the app, in order. */
    public final List<Intent> started = new ArrayList<>();
    /** Intents that went to other apps. */
    public final List<Intent> outside = new ArrayList<>();
    /** Where each screen start is reported, or null. */
    public PrintStream out;

    /** Starts the first screen, as the launcher would. */
    public <T extends Activity> T launch(Class<T> activityClass) {
        // The first task must exist before start, because start always adds to the last task. With
        // that task empty there is no caller, so the launched screen gets none.
        tasks.add(new ArrayList<>());
        // -1 marks a plain start, because start keeps no caller for a negative request code.
        start(new Intent(RuntimeEnvironment.getApplication(), activityClass), -1);
        settle();
        // Casts the bottom screen of the first task. Screens that settle opened above it are
        // reached through top or screen.
        return activityClass.cast(tasks.get(0).get(0).controller.get());
    }

    /** The screen on top of the task that was started last. */
    public Activity top() {
        // Throws if launch has not run yet, since tasks is then empty.
        List<Screen> task = tasks.get(tasks.size() - 1);
        return task.get(task.size() - 1).controller.get();
    }

    /** The newest open screen of that class, or null. */
    public <T extends Activity> T screen(Class<T> screenClass) {
        // Walks the tasks from oldest to foreground and each task from bottom to top, keeping the
        // last match. The match nearest the top of the foreground task therefore wins. A screen
        // removed by closeFinished is no longer found.
        T found = null;
        for (List<Screen> task : tasks) {
            for (Screen screen : task) {
                if (screenClass.isInstance(screen.controller.get())) {
                    found = screenClass.cast(screen.controller.get());
                }
            }
        }
        return found;
    }

    /** Runs the main thread, starting and closing screens, until nothing is left to do. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            // Runs every main-thread message that is due now, including results posted from
            // request threads and lifecycle work queued by the screens.
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            List<IntentForResult> pending = new ArrayList<>();
            // Only the current top screen is asked for the starts it recorded; screens below it
            // are not polled.
            for (IntentForResult next; (next = shadowOf(top()).getNextStartedActivityForResult()) != null;) {
                pending.add(0, next); // newest first
            }
            // Each start pushes onto the foreground task. With starts A then B queued, B is
            // started first and A ends on top.
            for (IntentForResult next : pending) {
                start(next.intent, next.requestCode);
                changed = true;
            }
            // Any start or close means another pass, since a new or uncovered screen may queue
            // more work on the looper.
            changed |= closeFinished();
        }
    }

    /** Settles again and again until the condition holds (answers from servers come on other threads). */
    public void runUntil(BooleanSupplier condition) {
        // A ten-second wall-clock limit. The loop polls every 10 ms and settles between checks, so
        // callbacks posted from other threads get run.
        long deadline = System.currentTimeMillis() + 10_000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being ignored.
                throw new AssertionError(e);
            }
            settle();
        }
    }

    /** The screen's web view (the layouts' id "webview"). */
    public static WebView webView(Activity screen) {
        // Looks the id up by name in the screen's own package, so this works for any layout that
        // declares that id.
        return screen.findViewById(screen.getResources().getIdentifier("webview", "id", screen.getPackageName()));
    }

    /** What the Unity engine has received, as "Object.Method(\"message\")". */
    public static List<String> unityMessages() {
        return logged("Unity");
    }

    /** The messages written to the log under that tag, in order. */
    public static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        // Only the message text is kept; the level and any throwable are dropped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private void start(Intent intent, int requestCode) {
        // Resolves the intent as the package manager would. An intent with no match, or one
        // answered by another package, is only recorded in outside and starts nothing.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            outside.add(intent);
            return;
        }
        Class<? extends Activity> activityClass;
        try {
            // The resolved class name is loaded and must be an Activity subclass. A class the
            // manifest names but the classpath lacks fails the test.
            activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Recorded before the new-task check, so bringing an existing task forward also counts as
        // a start.
        started.add(intent);
        List<Screen> task = tasks.get(tasks.size() - 1);
        // The caller is whatever is on top of the foreground task. It is null only when that task
        // is empty, as it is during launch.
        Screen caller = task.isEmpty() ? null : task.get(task.size() - 1);
        // A new-task start from a running screen first looks for a task whose bottom screen has
        // the same class. The first such task is moved to the end of the list, becoming
        // foreground, and no screen is created.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && caller != null) {
            for (List<Screen> other : tasks) {
                if (other.get(0).controller.get().getClass() == activityClass) {
                    // the task that this screen began is brought forward, with no new screen
                    tasks.remove(other);
                    tasks.add(other);
                    return;
                }
            }
            // Otherwise the screen begins a fresh task at the foreground end.
            task = new ArrayList<>();
            tasks.add(task);
        } else if (caller != null && caller.resumed) {
            // Pausing the covered caller first lets it be resumed, and handed its results, when
            // the new screen closes.
            caller.controller.pause();
            caller.resumed = false;
        }
        // A caller link is kept only for a non-negative request code, so only starts for a result
        // feed finishedForResult.
        Screen screen = new Screen(Robolectric.buildActivity(activityClass, intent), requestCode >= 0 ? caller : null, requestCode);
        task.add(screen);
        if (out != null) {
            out.println("screen started: " + activityClass.getName());
        }
        // Robolectric's setup runs create, start, post-create, resume and visible, so the new
        // screen is resumed when this returns.
        screen.controller.setup();
        screen.resumed = true;
    }

    private boolean closeFinished() {
        // Collects finished screens from every task, not only the foreground one.
        List<Screen> closed = new ArrayList<>();
        for (List<Screen> task : tasks) {
            // Iterates over a copy because the task list is edited inside the loop.
            for (Screen screen : new ArrayList<>(task)) {
                if (screen.controller.get().isFinishing()) {
                    task.remove(screen);
                    closed.add(screen);
                    // A finishing screen that is still resumed is paused before its caller comes
                    // to the top. Stop and destroy wait until the results have been delivered.
                    if (screen.resumed) {
                        screen.controller.pause();
                    }
                    if (screen.caller != null) {
                        // Results wait on the caller until it is the top of its task and is not
                        // resumed.
                        screen.caller.finishedForResult.add(screen);
                    }
                }
            }
        }
        if (closed.isEmpty()) {
            return false;
        }
        // Emptied tasks are removed, so the loop below can always take the last element of each
        // remaining task.
        tasks.removeIf(List::isEmpty);
        for (List<Screen> task : tasks) {
            Screen top = task.get(task.size() - 1);
            // Only a top that was paused because something covered it is brought back. A top that
            // stayed resumed is left alone, even if results are queued for it.
            if (!top.resumed) {
                // Results arrive in the order the closed screens were found, task by task and
                // bottom to top. For example, a screen started with request 7 that set RESULT_OK
                // gives onActivityResult(7, RESULT_OK, its result intent).
                for (Screen done : top.finishedForResult) {
                    ShadowActivity result = shadowOf(done.controller.get());
                    // onActivityResult is protected, so it is called through reflection on
                    // Activity.
                    ReflectionHelpers.callInstanceMethod(Activity.class, top.controller.get(), "onActivityResult",
                            ClassParameter.from(int.class, done.requestCode), ClassParameter.from(int.class, result.getResultCode()),
                            ClassParameter.from(Intent.class, result.getResultIntent()));
                }
                top.finishedForResult.clear();
                // A screen that finished while handling a result stays paused, and the next settle
                // pass closes it.
                if (!top.controller.get().isFinishing()) {
                    top.controller.resume();
                    top.resumed = true;
                }
            }
        }
        for (Screen screen : closed) {
            // Closed screens are stopped and destroyed last, after the screens now on top have
            // resumed.
            screen.controller.stop().destroy();
        }
        return true;
    }
}
