/*
 * Base for the Robolectric tests: before each test it starts an HttpServer on loopback at the port
 * of the app's ws_url. Calls under the ws_url path are answered from replies, keyed by the last
 * path segment, and their form fields are stored in posted; SMS gateway requests are stored in
 * sms. The app does its network work on other threads and posts back to the main looper, so
 * waitUntil and the helpers built on it idle that looper and poll. After each test, app threads
 * are joined and the server is stopped.
 */
package com.evvivia.swp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

// Serves the web service's replies and the SMS gateway on the port the app's ws_url names,
// and drives the app's screens the way the host would.
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
    /**
     * Method name to raw JSON body; a method with no entry is answered 404 with an empty body.
     * Concurrent maps are used because the server thread writes while the test thread reads.
     */
    protected final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Decoded form fields of the last call per method; a repeat call overwrites, and the call is
     * recorded even when no reply is queued.
     */
    protected final Map<String, Map<String, String>> posted = new ConcurrentHashMap<>();
    /**
     * One map of query fields per gateway request, in arrival order.
     */
    protected final List<Map<String, String>> sms = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // ws_url must name a port: Uri.getPort gives -1 otherwise, and InetSocketAddress rejects
        // that.
        Uri ws = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ws_url));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", ws.getPort()), 0);
        server.createContext(ws.getPath(), ex -> {
            String path = ex.getRequestURI().getPath();
            // For a path ending in "/NM_versionChk" the method is "NM_versionChk".
            String method = path.substring(path.lastIndexOf('/') + 1);
            String reply = replies.get(method);
            // Recorded before the reply is sent, so by the time the app sees the reply, posted
            // already holds the call.
            posted.put(method, fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            send(ex, reply == null ? 404 : 200, reply == null ? "" : reply);
        });
        server.createContext("/SMSGateway/send", ex -> {
            // The gateway fields come from the query string, not the body.
            sms.add(fields(ex.getRequestURI().getRawQuery()));
            send(ex, 200, "sent");
        });
        server.start();
    }

    // the app's worker threads (a sleep before closing a progress dialog, reply parsing) end in
    // this test, not in the next one
    @After
    public void stopServer() throws InterruptedException {
        // Waits up to 6 s for each thread that has app classes on its stack, idles the main looper
        // to run what they posted back, and only then stops the server with no delay.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().startsWith("com.evvivia.swp."))) {
                t.join(6000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
    }

    /**
     * Splits on "&" and then on the first "=" only, URL-decoding both sides; pairs with no "=" are
     * dropped and a repeated key keeps its last value. "a=1&b=x%3Dy" gives a→1 and b→x=y; an empty
     * body gives an empty map.
     */
    private static Map<String, String> fields(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return f;
    }

    private static void send(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // HttpServer treats -1 as "no body"; 0 would start a chunked body instead.
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * result("SUCC", "ENT1003") gives {"Result":[{"SUCC":"ENT1003"}]}; values are not escaped, so
     * they must not contain quotes or backslashes.
     */
    protected static String result(String key, String value) {
        return "{\"Result\":[{\"" + key + "\":\"" + value + "\"}]}";
    }

    protected static String login(String url, String mpin) {
        return "{\"Result\":[{\"LoginURL\":\"" + url + "\",\"Mpin\":\"" + mpin + "\"}]}";
    }

    // runs the main looper until the condition holds; replies come back on other threads
    protected static void waitUntil(BooleanSupplier condition) {
        // 15 s deadline; each round idles the main looper, tests the condition, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    protected static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    protected Map<String, String> posted(String method) {
        waitUntil(() -> posted.containsKey(method));
        return posted.get(method);
    }

    protected static Intent nextStarted() {
        Intent[] next = new Intent[1];
        // A one-slot array carries the value out of the lambda; getNextStartedActivity removes the
        // intent it returns, so each call consumes one start.
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // opens the screen that the app started last
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Class<T> screen) {
        Intent intent = nextStarted();
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    protected static String dialogText() {
        // Progress dialogs are skipped, so this waits for the first showing message dialog after
        // any progress dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d.findViewById(android.R.id.message);
        assertNotNull(message);
        return message.getText().toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    protected static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    protected static void click(Activity a, int id) {
        // performClick runs the click listener at once on the test thread.
        a.findViewById(id).performClick();
    }
}
