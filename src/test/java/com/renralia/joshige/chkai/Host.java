/*
 * Drives the app under Robolectric as a device would. The constructor resets process-wide state
 * and wires the background executor, media, storage, the billing binding and the local
 * PlatformServer. launch, tap, click, endMovie and perform each act on the top screen and then
 * call settle. settle alternates waiting on the counted background tasks with half-second runs of
 * the main looper, and follow turns each activity the app starts into a controller on stack and
 * unwinds finished ones, passing their result down under the code kept in requestCodes. With a
 * printer, each new top screen, dialog and toast prints once, tracked by dialogsShown and
 * toastsShown.
 */
package com.renralia.joshige.chkai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.vending.billing.InAppBillingService;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.renralia.joshige.chkai.bgm.BgmHelper;

import java.io.PrintStream;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import jp.adstore.tracking.android.AdStoreConnector;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import standin.PlatformServer;

/**
 * Does Android's part for the tests and the launcher: the platform stand-in, the Play billing
 * service, the media player and storage, the main looper and the background tasks, and each activity
 * the app starts, created as Android would, with results passed back. With a printer, it prints
 * each screen it reaches.
 */
public class Host {

    /**
     * The Robolectric application of the running test; every preference, asset, package and
     * service lookup here goes through it.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null when start raised BindException, since something already listens on that port; a test
     * that reads this field's settings, failing or received then gets a NullPointerException.
     */
    public final PlatformServer server;
    /**
     * Controllers of the app's activities with the top one first: push and peek work on the head,
     * so stack.peek() is the screen the user sees.
     */
    public final Deque<ActivityController<?>> stack = new ArrayDeque<ActivityController<?>>();
    /** Intents started that no activity of the app takes. */
    public final List<Intent> outside = new ArrayList<Intent>();

    /**
     * Null in the tests: every println is skipped, but dialogsShown and toastsShown are still
     * updated.
     */
    private final PrintStream printer;
    /**
     * The request code each activity was started with, -1 for launches and plain starts; follow
     * removes the entry when the activity finishes, and only a code of 0 or more sends
     * onActivityResult.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
    /**
     * Intent-sender requests already matched to a start, so one request's code is not reused for
     * later starts.
     */
    private final Set<Object> senderRequests = new HashSet<Object>();
    /**
     * Dialogs already printed; print adds each showing dialog once.
     */
    private final Set<Dialog> dialogsShown = new HashSet<Dialog>();
    /**
     * How many of the application's shown toasts print has already handled.
     */
    private int toastsShown;
    /**
     * The value of TASKS_STARTED at the last waitForTasks, so any difference means tasks ran in
     * between.
     */
    private long tasksSeen;

    /** AsyncTask's default executor: one background thread, in order, counted so the host can wait. */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AsyncTask");
        // Daemon, so a task still running does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Submitted but unfinished tasks; static like the executor, so it is shared by every Host in
     * the JVM.
     */
    private static final AtomicInteger TASKS_PENDING = new AtomicInteger();
    /**
     * Only grows; waitForTasks compares it with tasksSeen to tell whether anything ran.
     */
    private static final AtomicInteger TASKS_STARTED = new AtomicInteger();

    public Host() throws Exception {
        this(null);
    }

    public Host(PrintStream printer) throws Exception {
        this.printer = printer;
        // Every AsyncTask goes through this hook, and both counts rise before the task is queued,
        // so waitForTasks never sees zero pending while a task waits in the queue; the finally
        // counts a throwing task down too.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            TASKS_PENDING.incrementAndGet();
            TASKS_STARTED.incrementAndGet();
            BACKGROUND.execute(() -> {
                try {
                    task.run();
                } finally {
                    TASKS_PENDING.decrementAndGet();
                }
            });
        });
        // The device plays any sound; an asset is known by its place in the package.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The offset goes into the name, so two assets packed in one file get different sources,
        // e.g. offsets 1024 and 4096 give asset@1024 and asset@4096.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Reports external storage as mounted for code that checks the state before writing there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PlatformServer running = null;
        try {
            // start and reset run only when the port is free; on BindException nothing is reset
            // and server stays null.
            running = PlatformServer.start();
            running.reset();
        } catch (BindException e) {
            // A stand-in started alone already listens there and answers.
        }
        server = running;
        // The billing service and both ad reporters keep static records, and clearing them keeps
        // an earlier Host's calls out of this one's assertions.
        InAppBillingService.reset();
        AdStoreConnector.SENT.clear();
        AdWordsRemarketingReporter.SENT.clear();
        // A bindService call with exactly this action and package is answered by a new
        // InAppBillingService built on app; an intent with another action or package is not
        // matched.
        Intent bind = new Intent(InAppBillingService.BIND_ACTION).setPackage(InAppBillingService.PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName()), new InAppBillingService(app));
        // A new process: the app's static state starts over.
        WebviewActivity.startNotify = true;
        WebviewActivity.popupBannerActive = false;
        WebviewActivity.popupRestart = false;
        WebviewActivity.push_token = "";
        WebviewActivity.incompleteSettlementing = false;
        WebviewActivity.retryProcess = true;
        WebviewActivity.retryMessage = true;
        WebviewActivity.transfer = false;
        WebviewActivity.chargeErrorReponseCode = 0;
        WebviewActivity.chargeErrorMessage = "";
        MoviePlayerActivity.playMode = "";
        ReflectionHelpers.setStaticField(BaseActivity.class, "isMyActivity", true);
        freshBgmHelper();
    }

    /** BgmHelper as a new process would build it, from the settings files there now. */
    public static void freshBgmHelper() {
        // Calls BgmHelper's constructor by reflection and stores the result in its static instance
        // field, so the helper is built from the settings files as they are at this call.
        ReflectionHelpers.setStaticField(BgmHelper.class, "instance", ReflectionHelpers.callConstructor(BgmHelper.class));
    }

    /** Starts the manifest's LAUNCHER activity, or the one the intent names. */
    public Activity launch(Intent intent) {
        if (intent == null) {
            // Null stands for the intent the launcher icon sends, taken from the package manager.
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        // A code of -1 makes this a start with no result, so when it finishes nothing is sent
        // back.
        start(intent, -1);
        // settle runs until the app waits, so the result may be a later screen than the one
        // started; LaunchTest's null launch returns AttentionActivity.
        settle();
        return top();
    }

    public <T extends Activity> T launch(Class<T> activity) {
        // cast throws ClassCastException when settling has moved on to an activity of another
        // class.
        return activity.cast(launch(new Intent(app, activity)));
    }

    public SharedPreferences prefs(int name) {
        // name is a string resource id, resolved to the preference file's name.
        return app.getSharedPreferences(app.getString(name), Context.MODE_PRIVATE);
    }

    public Activity top() {
        // Null once every activity has finished.
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /**
     * Runs background tasks, the main looper and the clock until the app waits for the user: five
     * seconds with nothing new.
     */
    public void settle() {
        // Each round waits for tasks, runs the main looper and its clock 500 ms on, waits again
        // and follows started or finished activities. quiet counts rounds with none of these and
        // any busy round resets it, so ten quiet rounds make five seconds. A message that starts
        // an activity after 3 s resets the count then, and settle returns about 5 s later.
        for (int quiet = 0; quiet < 10; ) {
            boolean busy = waitForTasks();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Non-short-circuit | so that follow always runs, even when tasks were found.
            busy |= waitForTasks() | follow();
            quiet = busy ? 0 : quiet + 1;
            // Printed every round, so dialogs and toasts show up between the screens in the order
            // they came.
            print();
        }
    }

    /** The screen on top goes to the background and comes back. */
    public void backAndForth() {
        // stack.peek() throws NullPointerException when no activity is left; settle then follows
        // whatever onRestart and onResume start.
        stack.peek().pause().stop().restart().resume();
        settle();
    }

    /** Plays the movie on the screen to its end, as the device would. */
    public void endMovie() {
        // The first visible VideoView in the top window; if none shows, the next line throws
        // NullPointerException.
        VideoView video = find(top().getWindow().getDecorView(), VideoView.class, null);
        // The activity's own completion listener is called directly with null for the MediaPlayer,
        // so the listener must not use its argument.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        settle();
    }

    /** A member on the game screen, as the non-member top's game start leaves one. */
    public WebviewActivity memberOnGameScreen() {
        launch(NonmemberActivity.class);
        // Half the width at row 850 of the picture, the same point NonmemberTest's tapStart taps.
        tapPicture(0.5f, 850);
        // The cast throws if game start did not reach WebviewActivity.
        return (WebviewActivity) top();
    }

    /** The host's WebView of an activity's layout. */
    public static PostingWebView webView(Activity activity, int id) {
        // Takes the view's Robolectric shadow as a PostingWebView; a view with another shadow
        // throws ClassCastException.
        return Shadow.extract(activity.findViewById(id));
    }

    /** The message of the dialog on top, which must be showing. */
    public static String dialogMessage() {
        // Only the latest dialog is read; an older one still showing beneath it is not.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no dialog shows");
        }
        // Reads android.R.id.message, so a dialog without the platform's message view gives a
        // NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A touch on a screen-high picture of 1280 pixels, at this height of the picture and this
     * share of the display's width.
     */
    public void tapPicture(float widthShare, float pictureY) {
        Display display = top().getWindowManager().getDefaultDisplay();
        // y scales the picture's 1280 rows to the display height and x is a share of its width: on
        // a 480 by 800 display, (0.5, 850) becomes x 240 and y 850 × 800 / 1280 = 531.25.
        tap(display.getWidth() * widthShare, pictureY * display.getHeight() / 1280f);
    }

    /** A touch at this point of the screen, as the user makes it. */
    public void tap(float x, float y) {
        // Down and up share the down time, and the up is stamped 50 ms later in event time without
        // moving the clock; each goes to whatever activity is on top when it is dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        top().dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        top().dispatchTouchEvent(up);
        settle();
    }

    /** Clicks the view showing this text, in the dialog on top or else on the screen. */
    public void click(String text) {
        View view = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The dialog is searched first, so a text that both the dialog and the screen show is
            // clicked in the dialog.
            view = find(dialog.getWindow().getDecorView(), View.class, text);
        }
        if (view == null) {
            view = find(top().getWindow().getDecorView(), View.class, text);
        }
        if (view == null) {
            throw new AssertionError("nothing shows " + text);
        }
        // performClick runs the click listener directly, without touch events.
        view.performClick();
        settle();
    }

    /**
     * Performs a launcher action: "click:TEXT", "tap:X,Y", "movie" (plays it to the end) or
     * "launch" (the app icon again).
     */
    public void perform(String action) {
        if (printer != null) {
            // Echoed before the action's screens, so the printed log reads in order.
            printer.println("> " + action);
        }
        if (action.startsWith("click:")) {
            click(action.substring(6));
        } else if (action.startsWith("tap:")) {
            // "tap:240,531" gives x 240 and y 531 in screen pixels; without a comma it throws
            // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
            String[] xy = action.substring(4).split(",");
            tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        } else if (action.equals("movie")) {
            endMovie();
        } else if (action.equals("launch")) {
            // The cast picks launch(Intent) over launch(Class), since either could take null.
            launch((Intent) null);
        } else {
            throw new IllegalArgumentException(action);
        }
    }

    /** Waits until the background tasks have run; true if any ran since the last call. */
    private boolean waitForTasks() {
        // Polls every 5 ms. After 30 s it stops waiting with tasks still pending and reports as
        // usual, so settle carries on past a task that never ends.
        long deadline = System.currentTimeMillis() + 30000;
        while (TASKS_PENDING.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interruption ends the test with an AssertionError instead of returning.
                throw new AssertionError(e);
            }
        }
        long tasks = TASKS_STARTED.get();
        // True when tasks were submitted since the last call, even if they have all finished.
        boolean ran = tasks != tasksSeen;
        tasksSeen = tasks;
        return ran;
    }

    /** Starts the activities the app asked for and closes the finished ones. */
    private boolean follow() {
        boolean changed = false;
        // Robolectric hands the started intents back newest first.
        Deque<ShadowActivity.IntentForResult> starts = new ArrayDeque<ShadowActivity.IntentForResult>();
        ShadowActivity.IntentForResult next;
        // Only the top activity's started intents are read. Pushing each one reverses the order,
        // so the loop below starts them oldest first: A then B come back as B, A and are pushed to
        // give A, B.
        while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            starts.push(next);
        }
        for (ShadowActivity.IntentForResult started : starts) {
            int requestCode = started.requestCode;
            // An intent-sender request's code replaces the intent's own, and each request is used
            // once, because senderRequests.add returns false for a request seen before.
            ShadowActivity.IntentSenderRequest sender = shadowOf(top()).getLastIntentSenderRequest();
            if (sender != null && senderRequests.add(sender)) {
                requestCode = sender.requestCode;
            }
            start(started.intent, requestCode);
            changed = true;
        }
        // Iterates over a copy, since stack.remove inside the loop would otherwise throw
        // ConcurrentModificationException.
        for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(stack)) {
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = activity == top();
            // Only the top was resumed and needs pausing and stopping; the ones below were already
            // stopped by start.
            if (wasTop) {
                controller.pause().stop();
            }
            controller.destroy();
            stack.remove(controller);
            Integer requestCode = requestCodes.remove(activity);
            // The new top restarts, gets the result before it resumes, as Android delivers it, and
            // then resumes; a code of -1 sends no result.
            if (wasTop && !stack.isEmpty()) {
                stack.peek().restart();
                if (requestCode != null && requestCode >= 0) {
                    shadowOf(top()).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                stack.peek().resume();
                printScreen();
            }
            // Counts as a change even when a lower activity finished and nothing was shown.
            changed = true;
        }
        return changed;
    }

    private void start(Intent intent, int requestCode) {
        Class<? extends Activity> type = null;
        // An intent without a component, or one naming a class that cannot be loaded, is recorded
        // in outside, e.g. the implicit view and mailto intents in PageTest.
        if (intent.getComponent() != null) {
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                type = null;
            }
        }
        if (type == null) {
            outside.add(intent);
            if (printer != null) {
                printer.println("-> outside the app: " + intent);
            }
            return;
        }
        // Order as on a device: the old top pauses, the new one is created and resumed through
        // setup, then the old top stops.
        ActivityController<?> below = stack.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<?> controller = Robolectric.buildActivity(type, intent).setup();
        if (below != null) {
            below.stop();
        }
        stack.push(controller);
        // Keyed by the activity instance, so follow finds the code when that activity finishes.
        requestCodes.put(controller.get(), requestCode);
        printScreen();
    }

    private void printScreen() {
        if (printer != null && !stack.isEmpty()) {
            List<String> texts = new ArrayList<String>();
            // Collects the visible texts of the top window in tree order.
            texts(top().getWindow().getDecorView(), texts);
            printer.println("== " + top().getClass().getSimpleName() + " " + texts);
            print();
        }
    }

    /** Prints the dialogs and toasts that came up since the last time. */
    private void print() {
        // Robolectric lists every dialog ever shown; only dialogs showing now are printed, and the
        // set keeps each from printing again.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialogsShown.add(dialog) && printer != null) {
                List<String> texts = new ArrayList<String>();
                texts(dialog.getWindow().getDecorView(), texts);
                printer.println("   dialog " + texts);
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // toastsShown catches up to the list's size so each toast is handled once, and the text
        // printed is the latest toast's.
        for (; toastsShown < toasts.size(); toastsShown++) {
            if (printer != null) {
                printer.println("   toast [" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "]");
            }
        }
    }

    private static void texts(View view, List<String> texts) {
        // A view that is gone or invisible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and a disabled view is marked, e.g. a disabled OK prints as
        // "OK (disabled)".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString() + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first visible view of this type, showing this text when one is given. */
    public static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first in child order, and the first visible match wins, since a hidden parent
        // hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // With text given, only a TextView, Buttons included, whose whole text equals it matches;
        // a null text matches any view of the type.
        if (type.isInstance(view) && (text == null
                || view instanceof TextView && ((TextView) view).getText().toString().equals(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
