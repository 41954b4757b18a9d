/*
 * STAND-IN PHONE (not part of the app). The app's host here is Robolectric: this small program plays the phone and
 * its launcher. It creates the app's Application, taps the app's icon (its launcher activity with the app's name), keeps the main looper
 * running in step with the clock (the app's background threads post to it), starts and binds the activities and services
 * that the app asks for, fires its alarms when they fall due, and takes commands, one a line, from standard input or a script file:
 *   show | click <id, text or link text> | type <id> <text> | scroll <id> <row> | grant | deny | back | wait <seconds> | later <seconds>
 *   | shot <file.png> | start <activity> | launch [label] | push <json> | quit
 *   insert <uri> col=value ... | query <uri> [cols] | put <local file> <phone path> | ls <phone path>   (the phone's data)
 * The phone's content stores (contacts, calendar, call log, SMS/MMS, bookmarks, media) are TableProvider's; its system
 * settings are content://settings/system.
 * Options (system properties, set by the README's start command):
 *   phone.data=DIR      the phone's own data folder: the app's data (preferences, databases, files) is kept in DIR/app
 *                       across restarts; two phones can run side by side
 *   phone.server=URL    the server stand-in's address, handed to the app as its server setting
 *   phone.script=FILE   read the commands from FILE instead of standard input
 *   phone.apps=P1,P2    user apps installed on the phone (package names; the label is the last part)
 * The phone's Wi-Fi ("StandInWiFi") is connected with this machine's loopback address, so the transfer between two
 * phones stays here; its storage is mounted; its Android id is made from its data folder.
 */

package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import android.os.Environment;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

public final class StandInPhone {

    static final String APP_CLASS = "com.zenvira.smartio.App";

    public static void main(String[] args) {
        String data = System.getProperty("phone.data", "");
        if (!data.isEmpty()) {
            File dir = new File(data).getAbsoluteFile();
            dir.mkdirs();
            System.setProperty("java.io.tmpdir", dir.getPath());
            System.out.println("phone data folder: " + dir);
        }
        Class<?> runner = Phone.class;
        try {
            Class.forName(APP_CLASS);
        } catch (ClassNotFoundException e) {
            System.out.println("not there yet: " + APP_CLASS + " is out of the build; the phone runs a plain Application");
            runner = PhoneWithoutApp.class;
        }
        Result r = new JUnitCore().run(Request.method(runner, "run"));
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The phone's web view: a posted form goes to its server; the page's text is printed and the app's client told it loaded. */
    @Implements(WebView.class)
    public static class PhoneWebView extends ShadowWebView {
        @RealObject WebView view;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            WebViewClient client = getWebViewClient();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(postData);
                String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("web page " + url + ": " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                if (client != null) new Handler(Looper.getMainLooper()).post(() -> client.onPageFinished(view, url));
            } catch (IOException e) {
                System.out.println("web page " + url + ": " + e);
                if (client != null) new Handler(Looper.getMainLooper()).post(() -> client.onReceivedError(view, -2, e.toString(), url));
            }
        }
    }

    /** The phone's contexts: the app's own data (preferences, databases, files) is kept in the data folder's "app", so a restart finds it; binding a service goes to the phone. */
    @Implements(className = "android.app.ContextImpl")
    public static class PhoneContext extends org.robolectric.shadows.ShadowContextImpl {
        @Implementation
        protected File getDataDir() {
            File dir = new File(System.getProperty("phone.data", "target/phone"), "app").getAbsoluteFile();
            dir.mkdirs();
            return dir;
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return Services.bind(intent, connection);
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            Services.unbind(connection);
        }
    }

    /** The phone's running services, one instance each, as Android keeps them: started, bound, stopped. */
    static final class Services {
        static final java.util.Map<String, Service> running = new java.util.HashMap<>();
        static final java.util.Map<String, IBinder> binders = new java.util.HashMap<>();
        static final java.util.Map<ServiceConnection, Intent> connections = new java.util.HashMap<>();
        static final java.util.Set<String> started = new java.util.HashSet<>();
        static int startId;

        static Service get(Intent intent) {
            ComponentName cn = intent.getComponent();
            if (cn == null) return null;
            Service s = running.get(cn.getClassName());
            if (s != null) return s;
            try {
                Class<? extends Service> cls = Class.forName(cn.getClassName()).asSubclass(Service.class);
                System.out.println("create service " + cls.getSimpleName());
                s = Robolectric.buildService(cls, intent).create().get();
                running.put(cn.getClassName(), s);
                return s;
            } catch (ClassNotFoundException e) {
                System.out.println("not there yet: service " + cn.getClassName() + " is out of the build");
                return null;
            }
        }

        static void start(Intent intent) {
            Service s = get(intent);
            if (s == null) return;
            System.out.println("start service " + s.getClass().getSimpleName());
            started.add(s.getClass().getName());
            s.onStartCommand(intent, 0, ++startId);
        }

        /** Creates the service if need be and hands its binder to the connection, on the main thread. */
        static boolean bind(Intent intent, ServiceConnection connection) {
            Service s = get(intent);
            if (s == null) return false;
            String name = s.getClass().getName();
            IBinder binder = binders.containsKey(name) ? binders.get(name) : s.onBind(intent);
            binders.put(name, binder);
            connections.put(connection, intent);
            System.out.println("bind service " + s.getClass().getSimpleName());
            ComponentName cn = new ComponentName(s, s.getClass());
            new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(cn, binder));
            return true;
        }

        static void unbind(ServiceConnection connection) {
            Intent intent = connections.remove(connection);
            if (intent == null) throw new IllegalArgumentException("Service not registered: " + connection);
            stopIfDone(intent.getComponent().getClassName());
        }

        /** A service ends when it is stopped (or never started) and no one is bound to it. */
        static void stopIfDone(String name) {
            Service s = running.get(name);
            if (s == null) return;
            boolean bound = false;
            for (Intent i : connections.values()) bound |= name.equals(i.getComponent().getClassName());
            if (bound || (started.contains(name) && !shadowOf(s).isStoppedBySelf())) return;
            if (binders.remove(name) != null) s.onUnbind(new Intent().setClassName(s, name));
            running.remove(name);
            started.remove(name);
            s.onDestroy();
            System.out.println("service ended " + s.getClass().getSimpleName());
        }
    }

    /** The phone's system settings as a store (content://settings/system): query lists them, insert name=N value=V sets one. */
    public static class SystemSettings extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] cols, String where, String[] args, String order) {
            java.util.TreeSet<String> names = new java.util.TreeSet<>();
            try {
                for (String field : new String[]{"DEFAULTS", "settingsByUser"}) {
                    java.lang.reflect.Field f = org.robolectric.shadows.ShadowSettings.ShadowSystem.class.getDeclaredField(field);
                    f.setAccessible(true);
                    Object v = f.get(null);
                    names.addAll(v instanceof java.util.Map ? ((java.util.Map<String, ?>) v).keySet() : ((com.google.common.collect.Table<Integer, String, ?>) v).row(0).keySet());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{"name", "value"});
            for (String name : names) c.addRow(new Object[]{name, android.provider.Settings.System.getString(getContext().getContentResolver(), name)});
            return c;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            String name = values.getAsString("name");
            android.provider.Settings.System.putString(getContext().getContentResolver(), name, values.getAsString("value"));
            return android.provider.Settings.System.getUriFor(name);
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String where, String[] args) {
            return 0;
        }

        @Override
        public int delete(android.net.Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {PhoneWebView.class, PhoneContext.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LooperMode(LooperMode.Mode.PAUSED)
    public static class Phone {
        @Test
        public void run() throws Exception {
            new Session().run();
        }
    }

    @Config(application = Application.class)
    public static class PhoneWithoutApp extends Phone {
    }

    /** One screen on the phone's activity stack. */
    static final class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    static final class Session {
        final Application app = RuntimeEnvironment.getApplication();
        final List<Screen> stack = new ArrayList<>();
        final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
        int toastsSeen;
        /** How far the phone's clock is ahead of this machine's (the later command moves it). */
        long clockAhead;
        final java.util.Set<android.app.Notification> notificationsSeen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        Object permissionsAnswered;
        volatile boolean inputClosed;

        void run() throws Exception {
            useLoopbackWifi();
            // The phone's storage is the disk that holds its data folder.
            File disk = new File(System.getProperty("java.io.tmpdir"));
            for (File dir : new File[]{Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
                ShadowStatFs.registerStats(dir, (int) (disk.getTotalSpace() / 4096), (int) (disk.getFreeSpace() / 4096),
                        (int) (disk.getUsableSpace() / 4096));
            }
            usePhoneStores();
            String server = System.getProperty("phone.server", "");
            if (!server.isEmpty()) System.out.println("server: " + server);
            System.out.println("app: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
            // the app's own icon (the one with the app's name) is tapped
            if (!launch(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString())) {
                System.out.println("not there yet: the manifest has no launcher activity with the app's name");
            }
            startReader();
            while (true) {
                String line = commands.poll(20, TimeUnit.MILLISECONDS);
                step(20);
                if (line == null) {
                    if (inputClosed && commands.isEmpty()) break;
                    continue;
                }
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    if (!command(line)) break;
                } catch (Throwable t) {
                    System.out.println("error: " + t);
                    for (StackTraceElement e : t.getStackTrace()) {
                        if (e.getClassName().startsWith("phone.")) break;
                        System.out.println("    at " + e);
                    }
                }
                step(20);
            }
            // preferences saved with apply() are written before the phone goes off
            Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);
        }

        /** The phone's Wi-Fi is this machine's loopback address (a one-address subnet), so discovery and connections stay here. */
        void useLoopbackWifi() {
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
            shadowOf(info).setSSID("StandInWiFi");
            shadowOf(wifi).setConnectionInfo(info);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.ipAddress = info.getIpAddress();
            dhcp.netmask = 0xffffffff;
            shadowOf(wifi).setDhcpInfo(dhcp);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(cm).setActiveNetworkInfo(net);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
            ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            ShadowEnvironment.addExternalDir("sdcard");
            for (String pkg : System.getProperty("phone.apps", "").split(",")) {
                if (pkg.isBlank()) continue;
                android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
                p.packageName = pkg.trim();
                p.applicationInfo = new android.content.pm.ApplicationInfo();
                p.applicationInfo.packageName = p.packageName;
                p.applicationInfo.name = p.packageName.substring(p.packageName.lastIndexOf('.') + 1);
                p.applicationInfo.nonLocalizedLabel = p.applicationInfo.name;
                shadowOf(app.getPackageManager()).installPackage(p);
            }
            String data = new File(System.getProperty("phone.data", "target/phone")).getAbsolutePath();
            android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                    String.format("%016x", (long) data.hashCode() & 0xffffffffL));
            // a phone's screen brightness (Robolectric's settings have none)
            android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 102);
        }

        /** The phone's content stores (TableProvider) and one storage root, .../storage/emulated/0, holding the public folders, as on a phone. */
        void usePhoneStores() throws IOException {
            for (String a : new String[]{"com.android.contacts", "com.android.calendar", "call_log", "sms", "mms", "mms-sms",
                    "browser", "com.android.chrome.browser", "media"}) {
                org.robolectric.Robolectric.setupContentProvider(TableProvider.class, a);
            }
            org.robolectric.Robolectric.setupContentProvider(SystemSettings.class, "settings");
            // named as a phone names it (the app reads paths under ".../0/")
            java.nio.file.Path root = java.nio.file.Files.createDirectories(RuntimeEnvironment.getTempDirectory().create("storage").resolve("emulated/0"));
            ShadowEnvironment.setExternalStoragePublicDirectory(root);
            ShadowEnvironment.setExternalStorageDirectory(root);
        }

        /** adb-like data commands: insert <uri> col=value ..., query <uri> [cols], put <local file> <phone path>, ls <phone path>. */
        void data(String[] w, String line) throws Exception {
            File storage = android.os.Environment.getExternalStorageDirectory();
            switch (w[0]) {
                case "insert": {
                    android.content.ContentValues v = new android.content.ContentValues();
                    for (String pair : line.split("\\s+(?=[A-Za-z_0-9]+=)")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0 && !pair.startsWith("insert ")) {
                            String value = pair.substring(eq + 1);
                            if (value.matches("-?(0|[1-9]\\d{0,17})")) v.put(pair.substring(0, eq), Long.parseLong(value));
                            // col=@<local file>: the file's bytes (e.g. a contact's photo in data15)
                            else if (value.startsWith("@")) v.put(pair.substring(0, eq), java.nio.file.Files.readAllBytes(new File(value.substring(1)).toPath()));
                            else v.put(pair.substring(0, eq), value);
                        }
                    }
                    System.out.println("inserted: " + app.getContentResolver().insert(android.net.Uri.parse(w[1]), v));
                    return;
                }
                case "query": {
                    String[] cols = w.length > 2 ? w[2].trim().split("[\\s,]+") : null;
                    try (android.database.Cursor c = app.getContentResolver().query(android.net.Uri.parse(w[1]), cols, null, null, null)) {
                        while (c != null && c.moveToNext()) {
                            StringBuilder b = new StringBuilder("row:");
                            for (int i = 0; i < c.getColumnCount(); i++) b.append(' ').append(c.getColumnName(i)).append('=')
                                    .append(c.getType(i) == android.database.Cursor.FIELD_TYPE_BLOB ? c.getBlob(i).length + " bytes" : c.getString(i));
                            System.out.println(b);
                        }
                    }
                    return;
                }
                case "put": {
                    File to = new File(storage, w[2]);
                    to.getParentFile().mkdirs();
                    java.nio.file.Files.copy(new File(w[1]).toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    // the media scanner lists pictures, videos and songs in MediaStore
                    String name = to.getName().toLowerCase(), table = name.matches(".*\\.(jpe?g|png|gif)") ? "images"
                            : name.matches(".*\\.(mp4|3gp|mkv)") ? "video" : name.matches(".*\\.(mp3|m4a|ogg|wav)") ? "audio" : null;
                    if (table != null) {
                        android.content.ContentValues row = new android.content.ContentValues();
                        row.put("_data", to.getPath());
                        row.put("bucket_display_name", to.getParentFile().getName());
                        app.getContentResolver().insert(android.net.Uri.parse("content://media/external/" + table + "/media"), row);
                    }
                    System.out.println("put: " + to);
                    return;
                }
                default: {
                    File dir = new File(storage, w.length > 1 ? w[1] : "");
                    String[] names = dir.list();
                    System.out.println(names == null ? "no such folder: " + dir : "ls " + dir + ": " + String.join(" ", new java.util.TreeSet<>(java.util.Arrays.asList(names))));
                }
            }
        }

        void startReader() {
            Thread t = new Thread(() -> {
                String script = System.getProperty("phone.script", "");
                try (Reader r = script.isEmpty() ? new InputStreamReader(System.in) : new FileReader(script);
                     BufferedReader in = new BufferedReader(r)) {
                    String line;
                    while ((line = in.readLine()) != null) commands.add(line);
                } catch (Exception e) {
                    System.out.println("input: " + e);
                }
                inputClosed = true;
            }, "phone-input");
            t.setDaemon(true);
            t.start();
        }

        /** Lets the main looper run for ms milliseconds of real time, then does what the system would do. */
        void step(long ms) throws InterruptedException {
            Thread.sleep(ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            system();
        }

        /** Starts what the app asked for, finishes what it finished, and reports toasts. */
        void system() {
            org.robolectric.shadows.ShadowActivity.IntentForResult next;
            while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
                shadowOf(app).getNextStartedActivity(); // the same start, in the plain list
                start(next.intent, next.requestCode);
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) Services.start(service);
            while ((service = shadowOf(app).getNextStoppedService()) != null) {
                if (service.getComponent() != null) Services.started.remove(service.getComponent().getClassName());
            }
            // a stopped (or self-stopped) service that no one is bound to ends
            for (String name : new ArrayList<>(Services.running.keySet())) Services.stopIfDone(name);
            for (Screen s : new ArrayList<>(stack)) {
                Activity a = s.activity();
                Intent fromActivity;
                while ((fromActivity = shadowOf(a).getNextStartedActivity()) != null) {
                    start(fromActivity, -1);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                if (s.activity().isFinishing() || s.activity().isDestroyed()) finish(i);
            }
            // the alarms that fall due by the phone's clock (RTC: wall time; ELAPSED: time since start)
            org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                boolean wall = alarm.type == android.app.AlarmManager.RTC || alarm.type == android.app.AlarmManager.RTC_WAKEUP;
                long now = wall ? System.currentTimeMillis() + clockAhead : android.os.SystemClock.elapsedRealtime();
                if (alarm.triggerAtTime > now) continue;
                System.out.println("alarm: " + (alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName() : "listener"));
                alarms.fireAlarm(alarm);
            }
            for (android.app.Notification n : shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                if (notificationsSeen.add(n)) System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
            int shown = ShadowToast.shownToastCount();
            if (shown > toastsSeen) {
                toastsSeen = shown;
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        void start(Intent intent, int requestCode) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            ComponentName cn = intent.getComponent();
            String name = cn != null ? cn.getClassName() : (ri != null && ri.activityInfo != null ? ri.activityInfo.name : null);
            boolean ours = name != null && (cn == null || app.getPackageName().equals(cn.getPackageName()) || name.startsWith("com.zenvira"));
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                System.out.println("permission request: " + String.join(", ", intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (answer: grant | deny)");
                return;
            }
            if (!ours) {
                System.out.println("intent sent to another app: " + intent.toUri(0));
                return;
            }
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("not there yet: activity " + name + " is out of the build");
                return;
            }
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> top = stack.get(stack.size() - 1).controller;
                top.pause().stop();
            }
            System.out.println("start activity " + cls.getSimpleName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            stack.add(new Screen(c, requestCode));
            c.setup();
        }

        void finish(int index) {
            Screen s = stack.remove(index);
            Activity done = s.activity();
            int resultCode = shadowOf(done).getResultCode();
            Intent resultData = shadowOf(done).getResultIntent();
            if (!done.isDestroyed()) s.controller.pause().stop().destroy();
            System.out.println("finished " + done.getClass().getSimpleName());
            if (index == stack.size() && !stack.isEmpty()) {
                Screen top = stack.get(stack.size() - 1);
                if (s.requestCode >= 0) {
                    shadowOf(top.activity()).receiveResult(done.getIntent(), resultCode, resultData);
                }
                top.controller.restart().resume();
            }
        }

        Activity top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
        }

        Dialog dialog() {
            Dialog d = ShadowDialog.getLatestDialog();
            // a dialog goes with the screen that showed it (its owner, or the activity it was made with): the window
            // manager removes a finished screen's windows
            Activity owner = d == null ? null : d.getOwnerActivity();
            for (Context c = d == null ? null : d.getContext(); owner == null && c instanceof android.content.ContextWrapper; c = ((android.content.ContextWrapper) c).getBaseContext()) {
                if (c instanceof Activity) owner = (Activity) c;
            }
            boolean ownerGone = owner != null && (owner.isFinishing() || owner.isDestroyed());
            return d != null && d.isShowing() && !ownerGone ? d : null;
        }

        /** A popup window open over the screen (the app's pickers), else null. */
        android.widget.PopupWindow popup() {
            android.widget.PopupWindow p = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing() ? p : null;
        }

        View window() {
            android.widget.PopupWindow p = popup();
            if (p != null) return p.getContentView();
            Dialog d = dialog();
            if (d != null) return d.getWindow().getDecorView();
            Activity a = top();
            return a == null ? null : a.getWindow().getDecorView();
        }

        boolean command(String line) throws Exception {
            String[] w = line.split("\\s+", 3);
            switch (w[0]) {
                case "show":
                    show();
                    return true;
                case "click": {
                    String key = line.substring(line.indexOf(' ') + 1).trim();
                    if (clickLink(window(), key)) return true;
                    View v = find(window(), key);
                    if (v == null) {
                        System.out.println("no such view");
                        return true;
                    }
                    click(v);
                    return true;
                }
                case "type": {
                    View v = find(window(), w[1]);
                    if (!(v instanceof TextView)) {
                        System.out.println("no such field");
                        return true;
                    }
                    ((TextView) v).setText(w.length > 2 ? w[2] : "");
                    return true;
                }
                case "grant":
                case "deny": {
                    Activity a = top();
                    org.robolectric.shadows.ShadowActivity.PermissionsRequest r = a == null ? null : shadowOf(a).getLastRequestedPermission();
                    if (r == null || r == permissionsAnswered) {
                        System.out.println("no permission request");
                        return true;
                    }
                    permissionsAnswered = r;
                    boolean grant = w[0].equals("grant");
                    if (grant) shadowOf(app).grantPermissions(r.requestedPermissions);
                    int[] results = new int[r.requestedPermissions.length];
                    java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
                    return true;
                }
                case "scroll": {
                    // a list's rows further down: the list shows from row N on
                    View v = find(window(), w[1]);
                    if (v instanceof androidx.recyclerview.widget.RecyclerView) {
                        ((androidx.recyclerview.widget.RecyclerView) v).scrollToPosition(Integer.parseInt(w[2]));
                    } else if (v instanceof AdapterView) {
                        ((AdapterView<?>) v).setSelection(Integer.parseInt(w[2]));
                    } else {
                        System.out.println("no such list");
                        return true;
                    }
                    step(20);
                    return true;
                }
                case "back": {
                    // the back key, as the system delivers it: down, then up; an open popup closes
                    android.widget.PopupWindow p = popup();
                    if (p != null) {
                        p.dismiss();
                        return true;
                    }
                    Dialog d = dialog();
                    for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                        KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                        if (d != null) d.dispatchKeyEvent(key);
                        else if (top() != null) top().dispatchKeyEvent(key);
                    }
                    return true;
                }
                case "wait": {
                    long until = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                    while (System.currentTimeMillis() < until) step(20);
                    return true;
                }
                case "shot":
                    shot(w[1]);
                    return true;
                case "start": // as the shell's "am start": opens one of the app's activities by its class name
                    start(new Intent().setClassName(app, w[1].contains(".") ? w[1] : "com.zenvira.smartio.activities." + w[1]), -1);
                    return true;
                case "launch":
                    if (!launch(w.length > 1 ? line.substring(line.indexOf(' ') + 1).trim() : "")) System.out.println("launcher icons: " + String.join(", ", launchers().keySet()));
                    return true;
                case "push":
                    push.PushService.deliver(RuntimeEnvironment.getApplication(), line.substring(line.indexOf(' ') + 1).trim());
                    return true;
                case "later": {
                    // the phone's clock jumps ahead at once, as if it lay idle: timers run, alarms due by then fire
                    long ms = (long) (Double.parseDouble(w[1]) * 1000);
                    clockAhead += ms;
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                    system();
                    System.out.println("phone clock: " + new java.util.Date(System.currentTimeMillis() + clockAhead));
                    return true;
                }
                case "quit":
                    return false;
                case "insert":
                case "query":
                case "put":
                case "ls":
                    data(w, line);
                    return true;
                default:
                    System.out.println("commands: show | click <id or text> | type <id> <text> | scroll <id> <row> | grant | deny | back | wait <s> | later <s> | shot <file.png> | start <activity> | launch [label] | push <json> | insert | query | put | ls | quit");
                    return true;
            }
        }

        /** A tap on one of the app's launcher icons, by its label; false if it has none such. */
        boolean launch(String label) {
            String activity = launchers().get(label);
            if (activity != null) {
                start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, activity)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
            }
            return activity != null;
        }

        /** The app's launcher icons: each label (any case) and its activity. */
        java.util.Map<String, String> launchers() {
            java.util.Map<String, String> icons = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(main, 0)) icons.put(ri.loadLabel(app.getPackageManager()).toString(), ri.activityInfo.name);
            return icons;
        }

        void show() {
            Activity a = top();
            System.out.println("activity: " + (a == null ? "(none)" : a.getClass().getName()));
            if (a != null) dump(a.getWindow().getDecorView(), 1);
            Dialog d = dialog();
            if (d != null) {
                System.out.println("dialog: " + d.getClass().getSimpleName());
                dump(d.getWindow().getDecorView(), 1);
            }
            android.widget.PopupWindow p = popup();
            if (p != null) {
                System.out.println("popup:");
                dump(p.getContentView(), 1);
            }
        }

        static String idName(View v) {
            if (v.getId() == View.NO_ID) return "";
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                return "";
            }
        }

        static void dump(View v, int depth) {
            if (v.getVisibility() != View.VISIBLE) return;
            String id = idName(v);
            boolean leaf = !(v instanceof ViewGroup) || v instanceof AdapterView;
            if (v.getClass().getName().endsWith(".TapTargetView")) { // the tutorial's step, over the screen
                try {
                    java.lang.reflect.Field title = v.getClass().getDeclaredField("title"), text = v.getClass().getDeclaredField("description");
                    title.setAccessible(true);
                    text.setAccessible(true);
                    System.out.println("  ".repeat(depth) + "TapTargetView \"" + title.get(v) + "\" \"" + text.get(v) + "\"");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (!id.isEmpty() || v instanceof TextView) {
                StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
                if (!id.isEmpty()) sb.append(" #").append(id);
                if (v instanceof TextView) {
                    CharSequence t = ((TextView) v).getText();
                    if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) {
                        sb.append(" hint \"").append(((EditText) v).getHint()).append('"');
                    } else {
                        sb.append(" \"").append(t).append('"');
                    }
                }
                if (!v.isEnabled()) sb.append(" disabled");
                if (v instanceof android.widget.CompoundButton) sb.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
                if (v instanceof AdapterView) sb.append(" items=").append(((AdapterView<?>) v).getCount());
                if (v instanceof androidx.recyclerview.widget.RecyclerView && ((androidx.recyclerview.widget.RecyclerView) v).getAdapter() != null)
                    sb.append(" items=").append(((androidx.recyclerview.widget.RecyclerView) v).getAdapter().getItemCount());
                System.out.println(sb);
            }
            if (v instanceof ViewGroup && (!leaf || v instanceof AdapterView)) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
            }
        }

        static View find(View v, String key) {
            if (v == null || v.getVisibility() != View.VISIBLE) return null;
            if (key.equals(idName(v))) return v;
            if (v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View f = find(g.getChildAt(i), key);
                    if (f != null) return f;
                }
            }
            return null;
        }

        /** Clicks a link (a clickable span) whose text is key, in any visible text view. */
        static boolean clickLink(View v, String key) {
            if (v == null || v.getVisibility() != View.VISIBLE) return false;
            if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
                Spanned text = (Spanned) ((TextView) v).getText();
                for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                    if (key.equalsIgnoreCase(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                        span.onClick(v);
                        return true;
                    }
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) if (clickLink(g.getChildAt(i), key)) return true;
            }
            return false;
        }

        /** A tutorial's overlay (TapTargetView) lies over the screen: a tap at the view's place goes to it, as on a phone. */
        static boolean tapOverlay(View v) {
            if (!(v.getRootView() instanceof ViewGroup)) return false;
            ViewGroup root = (ViewGroup) v.getRootView();
            for (int i = root.getChildCount() - 1; i >= 0; i--) {
                View o = root.getChildAt(i);
                if (o == v || o.getVisibility() != View.VISIBLE || !o.getClass().getName().endsWith(".TapTargetView")) continue;
                int[] at = new int[2], base = new int[2];
                v.getLocationOnScreen(at);
                o.getLocationOnScreen(base);
                float x = at[0] - base[0] + v.getWidth() / 2f, y = at[1] - base[1] + v.getHeight() / 2f;
                long t = android.os.SystemClock.uptimeMillis();
                o.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                o.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
                return true;
            }
            return false;
        }

        static void click(View v) {
            if (tapOverlay(v)) return;
            // a tap goes to the nearest view that takes clicks (a cell's clickable frame), else the list's item click
            for (View c = v; !c.isClickable() && c.getParent() instanceof View && !(c.getParent() instanceof AdapterView); ) {
                c = (View) c.getParent();
                if (c.isClickable()) v = c;
            }
            View child = v;
            ViewParent p = v.getParent();
            while (p instanceof View && !(p instanceof AdapterView)) {
                child = (View) p;
                p = p.getParent();
            }
            if (p instanceof AdapterView && !v.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(child);
                list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
            } else {
                v.performClick();
            }
        }

        void shot(String file) throws Exception {
            Activity a = top();
            if (a == null) {
                System.out.println("nothing on screen");
                return;
            }
            View root = a.getWindow().getDecorView();
            int w = root.getWidth() > 0 ? root.getWidth() : 480;
            int h = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            root.draw(canvas);
            Dialog d = dialog();
            if (d != null) {
                View dv = d.getWindow().getDecorView();
                canvas.save();
                canvas.translate(Math.max(0, (w - dv.getWidth()) / 2f), Math.max(0, (h - dv.getHeight()) / 2f));
                dv.draw(canvas);
                canvas.restore();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot " + w + "x" + h + " -> " + file);
        }
    }
}
