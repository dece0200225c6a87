/*
 * Runs MainActivity interactively from a terminal. main runs the nested Session class through
 * JUnit, so Robolectric's runner provides the Android environment. Session.run reads one command
 * per line from standard input, acts on the activity's views, idles the main looper and prints the
 * screen state after each command. The process exits with 0 when the session ends without failure
 * and with 1 otherwise. The localtube.hdr system property picks an HDR phone.
 */
package com.garmera.localtube;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The start: MainActivity on the phone stand-in (Robolectric), typed at from a terminal with
 * `mvn -q test-compile exec:java`; -Dlocaltube.hdr=true makes it an HDR phone.
 */
public final class Start {
    /**
     * Printed once at the start and again for any command the switch does not know, including an
     * empty line.
     */
    private static final String HELP = "commands: link URL | paste [TEXT] | inspect | video N | audio N | download"
            + " (cancels while working) | wait | screenshot FILE.png | quit";

    private Start() {
    }

    /**
     * The session is written as a test so the Robolectric runner sets it up. The stack trace of
     * each failure goes to standard error.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        private MainActivity activity;
        /**
         * Counts the MediaStore statements already printed, so each show prints only the new ones.
         */
        private int statementsShown;

        @Test
        public void run() throws Exception {
            PhoneStandIn.setUp(Boolean.getBoolean("localtube.hdr"));
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.println(HELP);
            show();
            // The session ends at end of input or on quit.
            for (String line; (line = input.readLine()) != null; ) {
                // At most two parts: the command word and the rest of the line. A link or paste
                // text containing spaces therefore stays whole.
                String[] words = line.trim().split("\\s+", 2);
                String argument = words.length > 1 ? words[1] : "";
                switch (words[0]) {
                    case "link":
                        ((EditText) activity.findViewById(R.id.sourceInput)).setText(argument);
                        break;
                    case "paste":
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // paste with no text clears the clipboard, which exercises the activity's
                        // empty-clipboard path.
                        if (argument.isEmpty()) clipboard.clearPrimaryClip();
                        else clipboard.setPrimaryClip(ClipData.newPlainText("", argument));
                        activity.findViewById(R.id.pasteButton).performClick();
                        break;
                    case "inspect":
                        activity.findViewById(R.id.inspectButton).performClick();
                        break;
                    case "video":
                    case "audio":
                        Spinner spinner = activity.findViewById(words[0].equals("video") ? R.id.videoSpinner : R.id.audioSpinner);
                        // A non-numeric or out-of-range index leaves the spinner as it was.
                        if (argument.matches("\\d+") && Integer.parseInt(argument) < spinner.getCount()) {
                            spinner.setSelection(Integer.parseInt(argument));
                        }
                        break;
                    case "download":
                        // Registers the next gallery entry's stream before the click, as the tests
                        // do. The stream itself is not used here.
                        PhoneStandIn.gallery(activity);
                        activity.findViewById(R.id.downloadButton).performClick();
                        break;
                    case "wait":
                        // Blocks until the download button reads its idle label again, or fails
                        // the session after 30,000 rounds.
                        PhoneStandIn.await(activity);
                        break;
                    case "screenshot":
                        View root = activity.getWindow().getDecorView();
                        // The bitmap takes the decor view's current size. PNG ignores the quality
                        // value 100.
                        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                        root.draw(new Canvas(bitmap));
                        try (FileOutputStream file = new FileOutputStream(argument)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                        }
                        break;
                    case "quit":
                        return;
                    default:
                        System.out.println(HELP);
                }
                // Idling runs the UI updates that the command posted. A background job keeps
                // running, and its later results appear after a later command.
                shadowOf(Looper.getMainLooper()).idle();
                show();
            }
        }

        private void show() {
            ProgressBar progress = activity.findViewById(R.id.progressBar);
            System.out.println("link: " + ((EditText) activity.findViewById(R.id.sourceInput)).getText());
            System.out.println("status: " + ((TextView) activity.findViewById(R.id.statusText)).getText());
            System.out.println("progress: " + (progress.getVisibility() != View.VISIBLE ? "hidden"
                    : progress.isIndeterminate() ? "working" : progress.getProgress() + "/1000"));
            for (int id : new int[] {R.id.videoSpinner, R.id.audioSpinner}) {
                Spinner spinner = activity.findViewById(id);
                // When the track panel is hidden, neither spinner is printed.
                if (activity.findViewById(R.id.trackPanel).getVisibility() != View.VISIBLE) break;
                for (int i = 0; i < spinner.getCount(); i++) {
                    // An asterisk marks the selected item, and newlines in labels become spaces so
                    // each item prints on one line.
                    System.out.println((i == spinner.getSelectedItemPosition() ? " * " : "   ") + i + " "
                            + spinner.getItemAtPosition(i).toString().replace("\n", " "));
                }
            }
            // Statements in recorded order. A class such as InsertStatement prints as "insert",
            // followed by its URI and, for inserts and updates, its content values.
            List<ShadowContentResolver.Statement> statements = shadowOf(activity.getContentResolver()).getStatements();
            for (; statementsShown < statements.size(); statementsShown++) {
                ShadowContentResolver.Statement statement = statements.get(statementsShown);
                System.out.println("MediaStore " + statement.getClass().getSimpleName().replace("Statement", "").toLowerCase()
                        + " " + statement.getUri() + (statement instanceof ShadowContentResolver.InsertStatement
                        ? " " + ((ShadowContentResolver.InsertStatement) statement).getContentValues()
                        : statement instanceof ShadowContentResolver.UpdateStatement
                        ? " " + ((ShadowContentResolver.UpdateStatement) statement).getContentValues() : ""));
            }
        }
    }
}
