/*
 * The start command's host, no part of the product: it runs MainActivity under Robolectric (the
 * Android host here) with the stand-in reader in reach and the permissions granted, takes the
 * user's actions from a text file, one per line, and prints the log view and the screen's state
 * after each. Actions:
 *   press <button text>        menu <item title>        choose <spinner or list entry>
 *   tick <box text>            untick <box text>        type <field hint> = <text>
 *   card remove | card insert  back                     put <file> (copies it to the app's files)
 * Run: mvn -q test-compile exec:java -Dactions=<file>   (see README.md)
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.obvario.bletest.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    Activity activity;
    MainActivity main;
    ActivityController<MainActivity> mainController;
    ActivityController<?> otherController;
    String printed = "";
    Menu menu;

    @Test
    public void run() throws Exception {
        StandInReader reader = StandInReader.install(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // No document picker is installed here, so the app falls back to its own file browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        activity = main;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("actions", "actions.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                act(line, reader);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
            settle();
            print();
        }
    }

    void act(String line, StandInReader reader) {
        String verb = line.split(" ", 2)[0];
        String arg = line.contains(" ") ? line.split(" ", 2)[1].trim() : "";
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogOpen = dialog != null && dialog.isShowing();
        View root = dialogOpen ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        switch (verb) {
            case "press":
                if (dialogOpen && dialog instanceof AlertDialog) {
                    for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                        Button button = ((AlertDialog) dialog).getButton(which);
                        if (button != null && button.getText().toString().equalsIgnoreCase(arg)) {
                            button.performClick();
                            return;
                        }
                    }
                }
                find(root, Button.class, arg).performClick();
                break;
            case "menu":
                if (menu == null) {
                    // onCreateOptionsMenu runs once into a RoboMenu, and onPrepareOptionsMenu,
                    // which Android calls before showing the menu, is never called here, so item
                    // states come only from what the activity sets on the items.
                    menu = new RoboMenu(main);
                    main.onCreateOptionsMenu(menu);
                }
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getTitle().toString().equalsIgnoreCase(arg)) {
                        if (!item.isEnabled()) {
                            throw new IllegalStateException("menu item disabled: " + arg);
                        }
                        activity.onOptionsItemSelected(item);
                        if (item.getItemId() == com.obvario.bletest.R.id.action_settings) {
                            // Robolectric records the started activity instead of launching it, so
                            // the settings screen is built here from the recorded intent, after
                            // main is paused and stopped as Android would on leaving it.
                            mainController.pause().stop();
                            otherController = Robolectric.buildActivity(com.obvario.bletest.SettingsActivity.class,
                                    shadowOf(main).getNextStartedActivity()).setup();
                            activity = (Activity) otherController.get();
                        }
                        return;
                    }
                }
                throw new IllegalArgumentException("no menu item " + arg);
            case "choose":
                ListView list = dialogOpen ? first(root, ListView.class) : null;
                if (list != null) {
                    for (int i = 0; i < list.getCount(); i++) {
                        if (String.valueOf(list.getItemAtPosition(i)).endsWith(arg)) {
                            shadowOf(list).performItemClick(i);
                            return;
                        }
                    }
                }
                for (int i = 0; i < main.terminalAdapter.getCount(); i++) {
                    if (main.terminalAdapter.getItem(i).equals(arg)) {
                        main.terminalSpinner.setSelection(i);
                        return;
                    }
                }
                throw new IllegalArgumentException("no entry " + arg);
            case "tick":
            case "untick":
                CheckBox box = find(root, CheckBox.class, arg);
                if (box.isChecked() != verb.equals("tick")) {
                    box.performClick();
                }
                break;
            case "type":
                String[] parts = arg.split("=", 2);
                TextView field = null;
                for (TextView view : all(root, TextView.class)) {
                    if (view.getHint() != null && view.getHint().toString().equalsIgnoreCase(parts[0].trim())) {
                        field = view;
                    }
                }
                if (field == null) {
                    field = first(root, android.widget.EditText.class);
                }
                // Text is set directly, without focus or key events, and a typed \n becomes a
                // newline.
                field.setText(parts[1].trim().replace("\\n", "\n"));
                break;
            case "put":
                try {
                    java.nio.file.Path source = Paths.get(arg);
                    Files.copy(source, main.getExternalFilesDir(null).toPath().resolve(source.getFileName()),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (java.io.IOException e) {
                    throw new IllegalArgumentException(e.toString());
                }
                break;
            case "card":
                reader.setCardPresent(arg.equals("insert"));
                break;
            // Android's back key cancels a cancelable dialog, but dismiss here runs no cancel
            // listener and ignores setCancelable(false); with the main screen in front, back does
            // nothing instead of finishing it.
            case "back":
                if (dialogOpen) {
                    dialog.dismiss();
                } else if (activity != main) {
                    otherController.pause().stop().destroy();
                    activity = main;
                    mainController.restart().start().resume();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + verb);
        }
    }

    /** Lets the app's threads, the reader and the main looper run until the screen stays still. */
    void settle() throws InterruptedException {
        String last = "";
        for (int quiet = 0, rounds = 0; quiet < 8 && rounds < 600; rounds++) {
            // The paused looper's clock moves 100 ms per round while only 25 ms of real time
            // passes for the reader's radio thread, so delays posted by the app run ahead of wall
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
            String now = state();
            quiet = !busy(main, menu) && now.equals(last) ? quiet + 1 : 0;
            last = now;
        }
    }

    /** The app turns these buttons and menu items off while a task runs and back on when it ends. */
    public static boolean busy(MainActivity main, Menu menu) {
        boolean busy = !main.transmitButton.isEnabled() || !main.controlButton.isEnabled()
                || !main.disconnectButton.isEnabled();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            busy |= !menu.getItem(i).isEnabled();
        }
        return busy;
    }

    void print() {
        String log = main.logger.logView.getText().toString();
        // A task clears the log before it writes, so only a log that goes on from the last one is cut.
        System.out.print(log.startsWith(printed) ? log.substring(printed.length()) : log);
        printed = log;
        System.out.println(state());
    }

    String state() {
        StringBuilder state = new StringBuilder("  [screen] terminals=");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < main.terminalAdapter.getCount(); i++) {
            names.add(main.terminalAdapter.getItem(i));
        }
        state.append(names).append(" selected=").append(main.terminalSpinner.getSelectedItem());
        state.append(" enabled=[");
        for (Button button : all(main.getWindow().getDecorView(), Button.class)) {
            if (button.isEnabled() && !(button instanceof CheckBox)) {
                state.append(button.getText()).append(' ');
            }
        }
        state.append("] ticked=[");
        for (CheckBox box : all(main.getWindow().getDecorView(), CheckBox.class)) {
            if (box.isChecked()) {
                state.append(box.getText()).append(' ');
            }
        }
        state.append("] file=").append(main.fileTextView.getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            String name = "file browser";
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() == dialog) {
                    name = fragment.getTag();
                }
            }
            state.append(" dialog=").append(name);
        }
        if (activity != main) {
            state.append(" screen=").append(activity.getTitle());
        }
        String log = main.logger.logView.getText().toString();
        return state + " log=" + log.length();
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        for (T view : all(root, type)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
                return view;
            }
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + " " + text);
    }

    static <T extends View> T first(View root, Class<T> type) {
        List<T> views = all(root, type);
        return views.isEmpty() ? null : views.get(0);
    }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> views = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) {
            views.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return views;
    }
}
