package com.zenvira.compulsive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README), outside the default test run: the host builds Compulsive with the
 * defines of -Dgame.defines, the game calls initApp with -Dgame.params; the views on screen and the
 * app's log are printed and the screen is written to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCompulsive extends CompulsiveTestBase {

    @Test
    public void run() throws Exception {
        // Sends the app's log to standard output as it is written.
        ShadowLog.stream = System.out;
        start(System.getProperty("game.defines", ""), System.getProperty("game.params", ""));
        System.out.println("initApp returned " + initialised);
        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        System.out.println("calls into the game: " + nativeCalls());
        // Uses the decor view's size after layout. NATIVE graphics mode makes the draw produce
        // real pixels, and createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    /**
     * Prints one line per view, with two more spaces of indent per level. A view that is INVISIBLE
     * or GONE is marked "(hidden)".
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
