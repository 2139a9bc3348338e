/*
 * Runs under Robolectric so that the app's manifest and resources load, while the web service stub
 * runs as a separate java process. The stub's output is echoed with a "stub: " prefix. The method
 * waits for the stub's port, then opens the chain of screens the app starts one after another. The
 * stub is destroyed in every case.
 */
package com.evvivia.swp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;

// The README's start command: starts stubs/WebService.java, then does the host's part for the
// app's launcher activity: runs the main looper, opens each screen the app starts and prints it.
// Not part of the test run (its name matches no test pattern).
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // Uses the same java binary as the running JVM to run the single source file. Merging
        // error output into standard output lets one reader drain everything, so the child never
        // blocks on a full pipe.
        Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/WebService.java")
                .redirectErrorStream(true).start();
        new Thread(() -> new BufferedReader(new InputStreamReader(stub.getInputStream())).lines()
                .forEach(line -> System.out.println("stub: " + line))).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The port comes from the app's own ws_url string, so the app and this wait agree on
            // it. A URL without a port gives -1, which makes every connection attempt fail, so the
            // wait then runs to its end.
            int port = Uri.parse(app.getString(R.string.ws_url)).getPort();
            // Polls up to 100 times at 200 ms intervals, about 20 s in all, then carries on even
            // if the stub never answered.
            for (int i = 0; i < 100 && !listening(port); i++) Thread.sleep(200);
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // goes on until no new screen has opened for 10 s (the splash waits 4 s)
            long end = 0;
            // end starts at 0, so at first the loop runs only if there is a launch intent. Each
            // opened screen pushes end 10 s ahead, and the loop stops once no intent is pending
            // and that time has passed.
            while (intent != null || System.currentTimeMillis() < end) {
                if (intent != null) {
                    end = System.currentTimeMillis() + 10000;
                    // setup takes the activity through create, start and resume. A class that is
                    // not an Activity makes asSubclass throw.
                    Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                    System.out.println("SCREEN " + screen.getClass().getSimpleName());
                }
                // Running the main looper lets posted work, such as one screen starting the next,
                // happen before the next started intent is read.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                // Returns the next intent the app asked to start, or null when none is queued.
                intent = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            stub.destroy();
        }
    }

    /**
     * Returns true when a TCP connection to the port on the loopback address succeeds. The socket
     * is closed at once by try-with-resources.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
