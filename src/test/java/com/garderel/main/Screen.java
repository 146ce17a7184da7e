package com.garderel.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests and the start command share: waiting on the main looper and reading a screen. */
public final class Screen {

    /** Runs the main looper, moving its clock on, until the condition holds; fails after 30 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock, because idleFor moves only the looper's fake clock.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // idleFor runs posted work and delays. The sleep gives background threads, such as
            // pings, real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The visible texts of a view tree, one a line; a switch or tick box shows [x] or [ ]. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        // A hidden view adds nothing, and neither do any of its children.
        if (!view.isShown()) return "";
        // Empty texts are skipped, so a ping not yet measured adds no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText());
            // A CompoundButton is also a TextView, so its label comes first, as in "Adblocker
            // [x]".
            if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The visible text view that shows exactly this text, or null. */
    public static TextView find(View view, String text) {
        if (!view.isShown()) return null;
        // The match is exact and case-sensitive. The search is depth-first, and the first view
        // found wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
