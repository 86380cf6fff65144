/*
 * Replays a scripted session against the app and keeps its state for the next run. launch()
 * restores the saved data directory, builds MainActivity from the package's launch intent and
 * feeds each -Dclick entry to click(), which looks for a matching view in the open dialog or
 * window, then a toolbar menu title. The screen is printed with print() after every step. Before
 * the data is copied back, the activity is paused and stopped, so what it writes then is included.
 */
package com.lanratec.smartsports;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanratec.smartsports.app.MainActivity;
import com.lanratec.smartsports.utils.SportsShare;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts the app under Robolectric as the phone would: the earphone is paired, the app is
 * launched through its launcher intent, and the screen's texts are printed. -Dclick=A,B taps the
 * views (or menu items) with those texts in turn; swipe-left and swipe-right swipe the screen. The app's data stays in target/launcher between
 * starts; target/screen.png is the last screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {
    private static final Path DATA = Paths.get("target", "launcher");

    @Test
    public void launch() throws Exception {
        // An earphone.settings value given on the command line is kept; only when it is absent is
        // earphone.properties used.
        if (System.getProperty("earphone.settings") == null) {
            System.setProperty("earphone.settings", "earphone.properties");
        }
        File dataDir = RuntimeEnvironment.getApplication().getDataDir();
        // Restored before the activity is built so saved preferences and records exist at first
        // launch; on a first run, with no saved directory, copy() does nothing.
        copy(DATA, dataDir.toPath());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(1000);
        print("start");
        String clicks = System.getProperty("click", "");
        // An empty property gives no taps, where splitting the empty string would give one empty
        // entry.
        for (String text : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
            click(text.trim());
            run(1000);
            print("after " + text.trim());
        }
        // Robolectric does not run the view animations of the fragments that left the screen
        ((ViewGroup) activity.findViewById(R.id.main_fragment)).clearDisappearingChildren();
        File screen = SportsShare.getShareImage(activity);
        Files.copy(screen.toPath(), Paths.get("target", "screen.png"), StandardCopyOption.REPLACE_EXISTING);
        // Pausing and stopping, then idling, comes before the copy back so anything the app saves
        // on pause or stop is on disk.
        controller.pause().stop();
        idle(100);
        copy(dataDir.toPath(), DATA);
        controller.destroy();
        controller = null;
    }

    private void click(String text) {
        if (text.equals("swipe-left") || text.equals("swipe-right")) {
            // swipe-left drags from x 300 to 40, and swipe-right from 40 to 300.
            swipe(text.equals("swipe-left") ? 300 : 40, text.equals("swipe-left") ? 40 : 300);
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Searches the showing dialog if there is one, otherwise the activity's window.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View view = find(root, text);
        if (view != null && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            // A list row is clicked through its AdapterView so the list's item listener fires; its
            // adapter position is the first visible position plus the row's index among the
            // visible children.
            int position = list.getFirstVisiblePosition() + list.indexOfChild(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            return;
        } else if (view != null) {
            view.performClick();
            return;
        }
        // When no view matches, toolbar menu items are tried by title.
        Menu menu = activity.getToolBar().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (text.contentEquals(item.getTitle())) {
                menu.performIdentifierAction(item.getItemId(), 0);
                return;
            }
        }
        System.out.println("nothing to tap: " + text);
    }

    private static View find(View view, String text) {
        // Depth-first search; a view matches when its text, for TextViews, or its content
        // description equals the given text exactly.
        if (text.contentEquals(view instanceof TextView ? ((TextView) view).getText() : "")
                || text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
            // A matching label that is not clickable is replaced by its nearest clickable
            // ancestor, except list rows, which click() handles through their list.
            return view.isClickable() || view.getParent() instanceof AdapterView ? view : clickableParent(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View clickableParent(View view) {
        // Climbs until it reaches a clickable view or one whose parent is not a View; that topmost
        // view is returned even if it is not clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    private void print(String when) {
        System.out.println("== " + when + ": " + title() + "  battery " + texts(activity.findViewById(R.id.batteryrate)));
        System.out.println("   screen: " + screen());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        // Files.walk lists a directory before its contents, so target directories exist before
        // files are copied in. Existing files are overwritten, and files absent from the source
        // are left as they are.
        try (Stream<Path> files = Files.walk(from)) {
            List<Path> list = files.collect(Collectors.toList());
            for (Path file : list) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
