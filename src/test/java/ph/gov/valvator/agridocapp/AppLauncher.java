/*
 * Runs the app the way a launcher starts it, in Robolectric with native graphics so drawing makes
 * real pixels. It resolves the manifest's MAIN/LAUNCHER activity and builds it through setup. It
 * then waits on Background until AsyncTask work and main-looper messages stop producing new work,
 * and prints the visible texts of the screen and a PNG of it. If that screen started another
 * activity, the next one is built from the started intent and shown the same way. Background has
 * to be constructed before any activity whose tasks it should catch.
 */
package ph.gov.valvator.agridocapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the phone's launcher does (README: the start command; not part of the plain
 * test run): the MAIN/LAUNCHER activity of the manifest, its background work finished, then the
 * texts on each screen it opens are printed and a screenshot of each is written under
 * target/screenshots. The static helpers serve the tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /** Runs AsyncTasks on real background threads, and lets a caller wait until they are done. */
    public static class Background implements Executor {
        /**
         * A cached pool gives a task a new thread when none is free, so submitted tasks run at
         * once instead of queueing behind each other.
         */
        private final ExecutorService pool = Executors.newCachedThreadPool();
        /**
         * Futures submitted since the last settle round. Guarded by this instance's monitor
         * because execute and settle can run on different threads.
         */
        private final List<Future<?>> running = new ArrayList<>();

        public Background() {
            // From here on, AsyncTasks go through execute, so this must happen before the activity
            // under test starts any.
            ShadowPausedAsyncTask.overrideExecutor(this);
        }

        @Override
        public synchronized void execute(Runnable command) {
            running.add(pool.submit(command));
        }

        /**
         * Alternates between draining the main looper and waiting on the tasks submitted so far,
         * until a round finds none. Draining can deliver onPostExecute, which may start more
         * tasks. Example: a task whose result starts a second task takes two waiting rounds and
         * returns on the third. A task slower than 60 seconds throws TimeoutException, and a
         * task's own failure comes out as ExecutionException.
         */
        public void settle() throws Exception {
            while (true) {
                ShadowLooper.idleMainLooper();
                List<Future<?>> now;
                synchronized (this) {
                    // The snapshot is taken and the list cleared under the lock. Tasks submitted
                    // while we wait go into the next round, and get is never called while execute
                    // is blocked.
                    now = new ArrayList<>(running);
                    running.clear();
                }
                // Returning only after an idle pass means the last batch's results have already
                // been delivered to the main thread.
                if (now.isEmpty()) return;
                for (Future<?> future : now) future.get(60, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * The query is limited to the app's own package. The first match wins, so with several
     * launcher activities the package manager's order decides. With no match, get(0) throws
     * IndexOutOfBoundsException.
     */
    public static Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    }

    /**
     * Walks the tree depth-first in child order and collects each non-empty TextView text, which
     * includes buttons and edit fields. A view that is INVISIBLE or GONE drops itself and its
     * whole subtree.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Takes the decor view's laid-out size, so the activity must already be set up. A zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The system property screenshots.dir overrides the folder. The relative default resolves
        // against the test JVM's working directory.
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        // An existing image of the same name is overwritten.
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + ": " + texts(activity.getWindow().getDecorView()));
        System.out.println("   screenshot " + screenshot(activity, name).getAbsolutePath());
    }

    @Test
    public void start() throws Exception {
        Background background = new Background();
        Activity activity = Robolectric.buildActivity(launcherActivity()).setup().get();
        background.settle();
        show(activity);
        // Only the first activity the launcher screen started is followed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // Building with the started intent passes its extras to the new screen.
            Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            background.settle();
            show(opened);
        }
    }
}
