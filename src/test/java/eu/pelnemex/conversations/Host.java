package eu.pelnemex.conversations;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import eu.pelnemex.conversations.common.util.ConversationApplication;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.login.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

/** Plays the parts of Android that Robolectric leaves to the caller: starting activities and services, binding. */
public final class Host {
    public static final String SERVER = System.getProperty("conversations.server", "http://127.0.0.1:8090");

    private Host() {
    }

    /**
     * A new process: points the app at the servers of this machine, gives bindService the real
     * XmppConnectionService, and drops the statics an earlier test's app left.
     */
    public static void boot(Application app) {
        System.setProperty("conversations.server", SERVER);
        ConversationApplication.currentAccount = null;
        LoginActivity.started = false;
        XmppConnectionService service = Robolectric.setupService(XmppConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XmppConnectionService.class), service.onBind(new Intent(app, XmppConnectionService.class)));
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis, last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            if (now > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts the activity as Android shows it, its window with focus. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
    }

    /** The next activity that `activity` (or the application) asked to start, or null. */
    public static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        return next == null || next.getComponent() == null ? null : next;
    }

    /** Creates and starts a service the app asked for, as Android would. */
    public static Service startService(Application app) throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        return service;
    }

    /** The last code the backend replacement "sent by SMS" to this mobile (it writes them to its log). */
    public static String smsCode(String mobile) throws java.io.IOException {
        String data = System.getenv().getOrDefault("STUBS_DATA", "/tmp/conversations-stubs");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\[sms\\] to \\S+ " + mobile + " code (\\d{6})")
                .matcher(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(data, "server.log"))));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** Calls the backend with query parameters, as the app does; returns its envelope. */
    public static JsonObject api(String path, String token, String... kv) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            q.append(i == 0 ? "?" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path + q).openConnection();
        c.setRequestMethod("POST");
        if (token != null) {
            c.setRequestProperty("token", token);
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** Bytes the backend serves at this /download/ path with the token, or null when it has none. */
    public static byte[] download(String path, String token) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "/download/" + path).openConnection();
        c.setRequestProperty("token", token);
        if (c.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** A user registered over HTTP as the app would: {id, token, mobile}. */
    public static String[] register(String name) throws Exception {
        String mobile = newMobile();
        api("/user/register/check", null, "country", "+86", "mobile", mobile);
        JsonObject r = api("/user/register", null, "country", "+86", "mobile", mobile, "password", "abc12345",
                "username", name, "identifycode", smsCode(mobile)).getAsJsonObject("result");
        return new String[]{r.getAsJsonObject("userInfo").get("id").getAsString(), r.get("token").getAsString(), mobile};
    }

    /** A mobile number no test has used. */
    public static String newMobile() {
        return "139" + String.format("%08d", (long) (Math.random() * 1e8));
    }

    /** Types into an EditText of the activity. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks a view of the activity and runs what the click posts. */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        waitFor(() -> false, 100);
    }

    /** Waits until the activity starts another one, and starts it. */
    public static Activity next(Activity activity, long millis) throws ClassNotFoundException {
        Intent[] next = new Intent[1];
        if (!waitFor(() -> (next[0] = nextStarted(activity)) != null, millis)) {
            throw new AssertionError("no screen after " + screen(activity));
        }
        return launch(next[0]);
    }

    /**
     * Signs a new user up from the welcome screen, as a person would: number, code from the SMS, password, nickname;
     * with the long waits a shared machine needs.
     */
    public static Activity signUp(Activity welcome, String mobile, String password, String nickname) throws Exception {
        click(welcome, R.id.start_button);
        Activity login = next(welcome, 30000);
        type(login, R.id.login_edittext, mobile);
        click(login, R.id.login_button);
        Activity code = next(login, 60000);
        String sms = smsCode(mobile);
        type(code, R.id.identify_code_edittext, sms);
        Activity passwordScreen = next(code, 60000);
        type(passwordScreen, R.id.forgetpw_newpw_edittext, password);
        click(passwordScreen, R.id.forgetpw_newpw_button);
        Activity name = next(passwordScreen, 30000);
        type(name, R.id.register_setnickname_edittext, nickname);
        click(name, R.id.register_setnickname_button);
        return next(name, 90000);
    }

    /** The activity's name and the texts its window shows. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
