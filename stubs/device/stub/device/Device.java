/*
 * Stand-in for the phone: its OS and its screen. Not a test.
 *
 * It runs PhoneBooth as a phone would, in its host Robolectric (NATIVE graphics, 720x1280 xhdpi):
 * the app's own Application, manifest and resources, started from its launcher activity. It does
 * the OS's part that Robolectric alone only records:
 * - services of the manifest are created when the app starts or binds them (explicit or by
 *   action), get onStartCommand / onBind, and their binder reaches the app's ServiceConnection;
 *   stopService, stopSelf and the last unbind end them (onUnbind, onDestroy);
 * - activities the app starts (explicit or by action) are launched and kept on a back stack with
 *   the phone's lifecycle (pause, stop, restart, resume, destroy); finish() and back pop it;
 *   results of startActivityForResult go back to the activity or support fragment that asked;
 * - other apps: the dialer (tel:), maps (geo:), the store (market:) and the browser (http, https)
 *   are installed as stand-ins; an intent for one is printed as "OUTSIDE <app>: <intent>";
 *   "noapp" removes one so the app's "no such app" branches run;
 * - after every command it runs background work (AsyncTask and other app threads, HTTP to the
 *   API stand-in) and the main looper until the app is quiet (at most device.settleMs, 30 s),
 *   then prints what changed: activities, services, toasts, dialogs, outside intents.
 * The API stand-in (stub.api.ApiServer, 127.0.0.1:18080) is started in this process unless one
 * already answers there (or -Ddevice.server=none).
 *
 * Start: stubs/run-app [script]   (builds first when needed; commands from the script file, or
 * from standard input when none is given). What run-app runs, from the project root:
 *   mvn -q test-compile dependency:build-classpath -DincludeScope=test -DexcludeTypes=aar \
 *       -Dmdep.outputFile=target/test-classpath.txt
 *   java -Drobolectric.usePreinstrumentedJars=false [-Ddevice.script=FILE] \
 *       -cp target/test-classes:target/classes:$(cat target/test-classpath.txt) \
 *       org.junit.runner.JUnitCore stub.device.Device
 * Options (java -D..., through JAVA_OPTS for run-app): device.script=FILE, device.cwd=DIR (base of
 * relative file names), device.settleMs=30000, device.server=stub.api.ApiServer|none; the API
 * stand-in's own options (e.g. api.min, api.max) work here too.
 *
 * Commands, one a line, # starts a comment. ID is a view id name of the app ("btn_send_sms") or of
 * Android ("android:list"), or "#hex" as screen prints an id without a name; list commands take "*"
 * for the first list on screen. The app is launched from its launcher before the first command that
 * is not location, prop, noapp, app or start (a first "start" launches that activity instead).
 *   tap ID [LIST POS]      touch down/up on the view (in row POS of LIST when given)
 *   type ID TEXT           focus the field, clear it and type TEXT ("$SMS": the last SMS code)
 *   item ID POS            tap row POS of a list or grid; expandable lists: G (group) or G/C
 *   longitem ID POS        long press on that row
 *   swipe ID POS right|left  drag across that row
 *   menu ID                options-menu item (or the item of the action mode shown)
 *   button positive|negative|neutral   button of the dialog on top
 *   home                   the action bar's home / up
 *   back                   the back key (to the dialog on top, else to the activity)
 *   check ID [LIST POS] [on|off]  tap a check box if it is not on (default) or off
 *   rate ID VALUE          touch a rating bar at VALUE stars
 *   spinner ID POS         select position POS of a spinner
 *   start CLASS [K=V ...]  start an activity of the app (simple or full class name) with extras;
 *   broadcast ACTION [K=V ...]  send a broadcast; extras are strings, or K:int=, K:long=,
 *                          K:bool=, K:double= for other types
 *   location LAT LON       the device location (last known for gps and network, listeners told)
 *   prop KEY [VALUE]       set (or clear) a system property, e.g. stub.facebook.profile
 *   noapp dialer|maps|store|browser, app KIND   remove / reinstall an outside app
 *   wait MS                let MS milliseconds pass
 *   screen                 every visible view of the top window (dialog if one shows)
 *   shot FILE.png          screenshot of the top window, dialogs included
 *   quit
 * Example: printf 'screen\nshot sms.png\n' | stubs/run-app
 */
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Device.ImplicitServiceIntents.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Device {

	/** Outside apps: name, package, activity, actions, data schemes. */
	private static final String[][] OUTSIDE_APPS = {
		{"dialer", "com.android.dialer", "com.android.dialer.DialtactsActivity",
				Intent.ACTION_DIAL + "," + Intent.ACTION_CALL + "," + Intent.ACTION_VIEW, "tel"},
		{"maps", "com.google.android.apps.maps", "com.google.android.maps.MapsActivity", Intent.ACTION_VIEW, "geo"},
		{"store", "com.android.vending", "com.android.vending.AssetBrowserActivity", Intent.ACTION_VIEW, "market"},
		{"browser", "com.android.browser", "com.android.browser.BrowserActivity", Intent.ACTION_VIEW, "http,https"},
	};
	private static final String[] APP_FRAMES = {"kz.dorvaro.", "com.normetix.", "com.facebook.", "com.vk.",
			"com.google.analytics.", "com.crashlytics.", "android.os.AsyncTask"};
	private static final int CREATED = 1, STARTED = 2, RESUMED = 3, PAUSED = 4, STOPPED = 5;

	/** A command the device cannot do (no such view, ...): reported, the session goes on. */
	private static class CmdError extends RuntimeException {
		CmdError(String m) { super(m); }
	}

	/** An activity on the back stack. */
	private static class Act {
		ActivityController<? extends Activity> ctl;
		Activity a;
		Act requester;
		int requestCode;
		Intent request;
		int state;
	}

	/** A running service of the app. */
	private static class Svc {
		ComponentName cn;
		Service service;
		boolean started, bound, rebind;
		int startId;
		Intent bindIntent;
		Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
		List<Object> wrappers = new ArrayList<>();
	}

	/**
	 * Robolectric refuses every service intent without a component or package; a phone refuses
	 * them only for apps targeting SDK 21 or later, and the app (target 19) starts and binds its SIP
	 * service by action.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class ImplicitServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP)
				return;
			super.validateServiceIntent(intent);
		}
	}

	private Application app;
	private String pkg;
	private PackageManager pm;
	private ShadowApplication shadowApp;
	private ShadowLooper looper;
	private Handler mainHandler;
	private Object shadowInstr;
	private Constructor<?> wrapperCtor;
	private Field wrapperBinder;
	private Map<ServiceConnection, Object> connData;

	private final List<Act> stack = new ArrayList<>();
	private final Map<ComponentName, Svc> services = new LinkedHashMap<>();
	/** Starts and binds posted to the main thread and not yet done, by service. */
	private final Map<ComponentName, Integer> pending = new HashMap<>();
	private Object apiServer;
	private boolean launched, closed = true;
	private long settleMs;
	private File cwd;
	private volatile Throwable crash;
	private volatile String lastSmsCode;
	/** What kept settle waiting last. */
	private String busy;

	@Test
	public void run() throws Exception {
		settleMs = Long.getLong("device.settleMs", 30000L);
		cwd = new File(System.getProperty("device.cwd", System.getProperty("user.dir")));
		PrintStream out = System.out;
		teeOutput();
		setUpDevice();
		startApiServer();
		say("DEVICE phone stand-in: " + pkg + ", screen " + app.getResources().getDisplayMetrics().widthPixels + "x"
				+ app.getResources().getDisplayMetrics().heightPixels + ", outside apps: dialer maps store browser");
		String file = System.getProperty("device.script");
		BufferedReader in = file != null
				? new BufferedReader(new InputStreamReader(new FileInputStream(resolve(file)), StandardCharsets.UTF_8))
				: new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				System.out.println("> " + line);
				if (line.equals("quit"))
					break;
				command(line);
			}
			if (!launched)
				command("launch");
		} finally {
			in.close();
			if (apiServer != null)
				apiServer.getClass().getMethod("stop").invoke(apiServer);
			System.out.println("DEVICE end");
			System.setOut(out);
		}
	}

	private static void say(String s) {
		System.out.println("  " + s);
	}

	private File resolve(String name) {
		File f = new File(name);
		return f.isAbsolute() ? f : new File(cwd, name);
	}

	/** Copies standard output and remembers the last SMS code the API stand-in prints ("$SMS"). */
	private void teeOutput() {
		final PrintStream out = System.out;
		final Pattern sms = Pattern.compile("SMS to \\+?\\d+: code (\\S+)");
		System.setOut(new PrintStream(new OutputStream() {
			private final StringBuilder line = new StringBuilder();

			@Override
			public synchronized void write(int b) {
				out.write(b);
				scan(b);
			}

			@Override
			public synchronized void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				for (int i = off; i < off + len; i++)
					scan(b[i]);
			}

			private void scan(int b) {
				if (b == '\n') {
					Matcher m = sms.matcher(line);
					if (m.find())
						lastSmsCode = m.group(1);
					line.setLength(0);
				} else
					line.append((char) (b & 0xff));
			}

			@Override
			public void flush() {
				out.flush();
			}
		}, true));
	}

	// ---------------------------------------------------------------- the OS

	private void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		pkg = app.getPackageName();
		pm = app.getPackageManager();
		shadowApp = shadowOf(app);
		looper = shadowOf(Looper.getMainLooper());
		mainHandler = new Handler(Looper.getMainLooper());
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			if (crash == null)
				crash = e;
		});
		// Install-time permissions of a targetSdk 19 app.
		PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
		if (info.requestedPermissions != null)
			shadowApp.grantPermissions(info.requestedPermissions);
		// Starting an activity no app handles throws ActivityNotFoundException, as on a phone.
		shadowApp.checkActivities(true);
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
		// A phone's screen is in touch mode once touched.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		for (String[] o : OUTSIDE_APPS)
			installOutside(o[0], true);
		hookServices();
	}

	/**
	 * Robolectric records startService and answers bindService with a binder fixed beforehand. Its
	 * records are swapped for ones that create the service on the main thread, as the OS does, in
	 * the order the calls were made: start posts create + onStartCommand; bind posts create +
	 * onBind and fills the binder Robolectric then hands to onServiceConnected; stop posts the end
	 * of the started state.
	 */
	@SuppressWarnings("unchecked")
	private void hookServices() throws Exception {
		shadowInstr = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		Class<?> wrapperClass = Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper");
		wrapperCtor = wrapperClass.getDeclaredConstructor(ComponentName.class, IBinder.class);
		wrapperCtor.setAccessible(true);
		wrapperBinder = wrapperClass.getDeclaredField("binderForBindService");
		wrapperBinder.setAccessible(true);
		connData = (Map<ServiceConnection, Object>) field("serviceConnectionDataForServiceConnection").get(shadowInstr);

		Field bindField = field("serviceConnectionDataForIntent");
		Map<Intent.FilterComparison, Object> fixed = (Map<Intent.FilterComparison, Object>) bindField.get(shadowInstr);
		bindField.set(shadowInstr, new HashMap<Intent.FilterComparison, Object>(fixed) {
			@Override
			public Object getOrDefault(Object key, Object dflt) {
				if (containsKey(key))
					return get(key);
				final Intent intent = new Intent(((Intent.FilterComparison) key).getIntent());
				final ComponentName cn = serviceOf(intent);
				if (cn == null)
					return dflt;
				try {
					final Object wrapper = wrapperCtor.newInstance(cn, null);
					pend(cn, 1);
					mainHandler.post(() -> {
						pend(cn, -1);
						bound(cn, intent, wrapper);
					});
					return wrapper;
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		});

		Field startField = field("startedServices");
		List<Intent.FilterComparison> started = (List<Intent.FilterComparison>) startField.get(shadowInstr);
		startField.set(shadowInstr, Collections.synchronizedList(new ArrayList<Intent.FilterComparison>(started) {
			@Override
			public boolean add(Intent.FilterComparison fc) {
				// bindService lands here too, after the binder lookup above.
				for (StackTraceElement f : new Throwable().getStackTrace())
					if (f.getMethodName().equals("bindService"))
						return super.add(fc);
				final Intent intent = new Intent(fc.getIntent());
				final ComponentName cn = serviceOf(intent);
				if (cn != null) {
					pend(cn, 1);
					mainHandler.post(() -> {
						pend(cn, -1);
						startedService(cn, intent);
					});
				}
				return super.add(fc);
			}
		}));

		Field stopField = field("stoppedServices");
		List<Intent.FilterComparison> stopped = (List<Intent.FilterComparison>) stopField.get(shadowInstr);
		stopField.set(shadowInstr, Collections.synchronizedList(new ArrayList<Intent.FilterComparison>(stopped) {
			@Override
			public boolean add(Intent.FilterComparison fc) {
				final ComponentName cn = serviceOf(new Intent(fc.getIntent()));
				if (cn != null) {
					pend(cn, 1);
					mainHandler.post(() -> {
						pend(cn, -1);
						Svc s = services.get(cn);
						if (s != null && s.started) {
							s.started = false;
							say("SERVICE STOP " + simple(cn));
						}
					});
				}
				return super.add(fc);
			}
		}));
	}

	private static String simple(ComponentName cn) {
		return cn.getClassName().substring(cn.getClassName().lastIndexOf('.') + 1);
	}

	private void pend(ComponentName cn, int n) {
		synchronized (pending) {
			pending.merge(cn, n, Integer::sum);
		}
	}

	private boolean pending(ComponentName cn) {
		synchronized (pending) {
			return pending.getOrDefault(cn, 0) > 0;
		}
	}

	private Field field(String name) throws NoSuchFieldException {
		Field f = ShadowInstrumentation.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** The app's service an intent names or, by its action, resolves to through the manifest. */
	private ComponentName serviceOf(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			ResolveInfo ri = pm.resolveService(intent, 0);
			if (ri != null && ri.serviceInfo != null)
				cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		return cn != null && cn.getPackageName().equals(pkg) ? cn : null;
	}

	private Svc service(ComponentName cn, Intent intent) throws Exception {
		Svc s = services.get(cn);
		if (s == null) {
			s = new Svc();
			s.cn = cn;
			s.service = (Service) Class.forName(cn.getClassName(), true, Device.class.getClassLoader())
					.getDeclaredConstructor().newInstance();
			ServiceController.of(s.service, intent);
			services.put(cn, s);
			say("SERVICE CREATE " + simple(cn));
			s.service.onCreate();
		}
		return s;
	}

	private void startedService(ComponentName cn, Intent intent) {
		try {
			Svc s = service(cn, intent);
			s.started = true;
			say("SERVICE START " + simple(cn) + extras(intent));
			s.service.onStartCommand(intent, 0, ++s.startId);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void bound(ComponentName cn, Intent intent, Object wrapper) {
		try {
			Svc s = service(cn, intent);
			Intent.FilterComparison fc = new Intent.FilterComparison(intent);
			if (!s.binders.containsKey(fc)) {
				say("SERVICE BIND " + simple(cn));
				s.binders.put(fc, s.service.onBind(intent));
			} else if (!s.bound) {
				say("SERVICE REBIND " + simple(cn));
				if (s.rebind)
					s.service.onRebind(intent);
			}
			s.bound = true;
			s.bindIntent = intent;
			s.wrappers.add(wrapper);
			wrapperBinder.set(wrapper, s.binders.get(fc));
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Bindings still held: binds not yet connected, and connections not unbound. */
	private int bindings(Svc s) {
		Set<Object> connected = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		connected.addAll(connData.values());
		List<ServiceConnection> held = shadowApp.getBoundServiceConnections();
		int n = 0;
		for (Iterator<Object> it = s.wrappers.iterator(); it.hasNext();) {
			Object w = it.next();
			boolean keep = !connected.contains(w);
			for (Map.Entry<ServiceConnection, Object> e : connData.entrySet())
				if (e.getValue() == w && held.contains(e.getKey()))
					keep = true;
			if (keep)
				n++;
			else
				it.remove();
		}
		return n;
	}

	/** stopSelf and unbinds end services as the OS does (not while a start, stop or bind waits). */
	private boolean serviceStops() {
		boolean did = false;
		for (Svc s : new ArrayList<>(services.values())) {
			if (s.started && shadowOf(s.service).isStoppedBySelf()) {
				s.started = false;
				say("SERVICE STOPSELF " + simple(s.cn));
				did = true;
			}
			if (pending(s.cn))
				continue;
			int n = bindings(s);
			if (s.bound && n == 0) {
				s.bound = false;
				say("SERVICE UNBIND " + simple(s.cn));
				s.rebind = s.service.onUnbind(s.bindIntent);
				did = true;
			}
			if (!s.started && n == 0) {
				services.remove(s.cn);
				say("SERVICE DESTROY " + simple(s.cn));
				s.service.onDestroy();
				did = true;
			}
		}
		return did;
	}

	/** Installs or removes an outside app that handles its intents. */
	private void installOutside(String name, boolean install) {
		for (String[] o : OUTSIDE_APPS) {
			if (!o[0].equals(name))
				continue;
			ComponentName cn = new ComponentName(o[1], o[2]);
			ShadowPackageManager spm = shadowOf(pm);
			if (install) {
				spm.addActivityIfNotPresent(cn);
				IntentFilter f = new IntentFilter();
				for (String a : o[3].split(","))
					f.addAction(a);
				for (String s : o[4].split(","))
					f.addDataScheme(s);
				f.addCategory(Intent.CATEGORY_DEFAULT);
				f.addCategory(Intent.CATEGORY_BROWSABLE);
				spm.addIntentFilterForActivity(cn, f);
			} else
				spm.removeActivity(cn);
			return;
		}
		throw new CmdError("no outside app " + name + " (dialer, maps, store, browser)");
	}

	private String outsideName(String packageName) {
		for (String[] o : OUTSIDE_APPS)
			if (o[1].equals(packageName))
				return o[0];
		return packageName;
	}

	private Act top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Launches what the app started since the last look, in the order it started them. */
	private boolean activityStarts() throws Exception {
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		for (ShadowActivity.IntentForResult r; (r = shadowApp.getNextStartedActivityForResult()) != null;)
			started.add(0, r);
		for (ShadowActivity.IntentForResult r : started) {
			ComponentName cn = r.intent.getComponent();
			if (cn == null) {
				ResolveInfo ri = pm.resolveActivity(r.intent, PackageManager.MATCH_DEFAULT_ONLY);
				if (ri != null)
					cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			}
			if (cn != null && cn.getPackageName().equals(pkg))
				launch(cn.getClassName(), r.intent, r.requestCode);
			else
				say("OUTSIDE " + (cn == null ? "?" : outsideName(cn.getPackageName())) + ": " + describe(r.intent));
		}
		return !started.isEmpty();
	}

	@SuppressWarnings("unchecked")
	private void launch(String className, Intent request, int requestCode) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className, true,
				Device.class.getClassLoader());
		Intent intent = new Intent(request);
		if (intent.getComponent() == null)
			intent.setComponent(new ComponentName(pkg, className));
		Act prev = top();
		if (prev != null && prev.state == RESUMED) {
			prev.ctl.windowFocusChanged(false);
			prev.ctl.pause();
			prev.state = PAUSED;
		}
		Act e = new Act();
		e.requester = prev;
		e.requestCode = requestCode;
		e.request = request;
		e.ctl = Robolectric.buildActivity(cls, intent);
		e.a = e.ctl.get();
		stack.add(e);
		closed = false;
		say("ACTIVITY START " + cls.getSimpleName() + extras(intent)
				+ (requestCode >= 0 ? " (for result, request " + requestCode + ")" : ""));
		e.ctl.create();
		e.state = CREATED;
		if (!e.a.isFinishing()) {
			e.ctl.start();
			e.state = STARTED;
			e.ctl.postCreate(null);
		}
		if (!e.a.isFinishing()) {
			e.ctl.resume();
			e.state = RESUMED;
			e.ctl.visible();
			e.ctl.topActivityResumed(true);
			e.ctl.windowFocusChanged(true);
		}
		if (prev != null && prev.state == PAUSED && !prev.a.isFinishing() && stack.contains(prev)) {
			prev.ctl.saveInstanceState(new Bundle());
			prev.ctl.stop();
			prev.state = STOPPED;
		}
	}

	/** Pops a finishing activity; the one below comes back and gets the result it asked for. */
	private boolean activityFinishes() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Act e = stack.get(i);
			if (!e.a.isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			ShadowActivity sa = shadowOf(e.a);
			say("ACTIVITY FINISH " + e.a.getClass().getSimpleName()
					+ (e.requestCode >= 0 ? " (result " + resultName(sa.getResultCode()) + extras(sa.getResultIntent()) + ")" : ""));
			if (e.state == RESUMED) {
				e.ctl.windowFocusChanged(false);
				e.ctl.pause();
				e.state = PAUSED;
			}
			stack.remove(i);
			Act below = wasTop ? top() : null;
			if (below != null && below.state == STOPPED) {
				below.ctl.restart();
				below.state = STARTED;
			}
			if (e.requestCode >= 0 && e.requester != null && stack.contains(e.requester))
				shadowOf(e.requester.a).receiveResult(e.request, sa.getResultCode(), sa.getResultIntent());
			if (below != null && (below.state == STARTED || below.state == PAUSED) && !below.a.isFinishing()) {
				below.ctl.resume();
				below.state = RESUMED;
				below.ctl.topActivityResumed(true);
				below.ctl.windowFocusChanged(true);
				say("ACTIVITY RESUME " + below.a.getClass().getSimpleName());
			}
			if (e.state != STOPPED && e.state != CREATED)
				e.ctl.stop();
			e.ctl.destroy();
			// What it started while finishing is launched before the next one is popped.
			return true;
		}
		if (stack.isEmpty() && !closed) {
			closed = true;
			say("NO ACTIVITY LEFT (the app is closed)");
		}
		return false;
	}

	private static CharSequence title(Activity a) {
		return a.getActionBar() != null && a.getActionBar().getTitle() != null ? a.getActionBar().getTitle() : a.getTitle();
	}

	private static String resultName(int code) {
		return code == Activity.RESULT_OK ? "OK" : code == Activity.RESULT_CANCELED ? "CANCELED" : String.valueOf(code);
	}

	private static String extras(Intent intent) {
		if (intent == null || intent.getExtras() == null || intent.getExtras().isEmpty())
			return "";
		StringBuilder sb = new StringBuilder(" {");
		Bundle b = intent.getExtras();
		for (String k : b.keySet())
			sb.append(sb.length() > 2 ? ", " : "").append(k).append('=').append(b.get(k));
		return sb.append('}').toString();
	}

	private static String describe(Intent intent) {
		StringBuilder sb = new StringBuilder();
		if (intent.getAction() != null)
			sb.append("act=").append(intent.getAction());
		if (intent.getDataString() != null)
			sb.append(" dat=").append(intent.getDataString());
		if (intent.getComponent() != null)
			sb.append(" cmp=").append(intent.getComponent().flattenToShortString());
		return sb.toString().trim() + extras(intent);
	}

	/** True while an app thread works: AsyncTasks queued or running, app code running or sleeping. */
	private boolean backgroundBusy() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		busy = "an AsyncTask";
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
			return true;
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		synchronized (serial) {
			if (ReflectionHelpers.getField(serial, "mActive") != null
					|| !((java.util.Collection<?>) ReflectionHelpers.getField(serial, "mTasks")).isEmpty())
				return true;
		}
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			Thread th = t.getKey();
			StackTraceElement[] st = t.getValue();
			if (th == Thread.currentThread() || st.length == 0)
				continue;
			Thread.State state = th.getState();
			boolean working = state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED
					|| (st[0].getClassName().equals("java.lang.Thread") && st[0].getMethodName().startsWith("sleep"));
			if (!working)
				continue;
			for (StackTraceElement f : st)
				for (String p : APP_FRAMES)
					if (f.getClassName().startsWith(p)) {
						busy = "thread \"" + th.getName() + "\" at " + f;
						return true;
					}
		}
		return false;
	}

	private void checkCrash() {
		if (crash != null)
			throw new RuntimeException("uncaught in a background thread", crash);
	}

	/**
	 * Runs the OS's part, the main looper and background work until the app is quiet: nothing due
	 * on the main looper, no app thread working, nothing to launch, pop or stop, three looks in a
	 * row. Then, for up to one second of device time, the screen's frames are drawn while a window
	 * needs it (animations driven by drawing, like the drawer's) and tasks due within half a second
	 * (pressed states, animation steps) run. It waits at most settleMs of real time after the last
	 * launch, pop or service change, and 4 x settleMs in all.
	 */
	private void settle() throws Exception {
		long cap = System.currentTimeMillis() + 4 * settleMs;
		long end = System.currentTimeMillis() + settleMs;
		long advanced = 0;
		int quiet = 0;
		busy = "main thread work";
		while (true) {
			checkCrash();
			// One kind at a time: what a launch or a pop started is launched before anything is
			// popped. The OS's own work restarts the time limit (launches are slow on a busy machine).
			if ((activityStarts() || activityFinishes() || serviceStops()) && System.currentTimeMillis() < cap) {
				end = Math.min(cap, System.currentTimeMillis() + settleMs);
				quiet = 0;
				continue;
			}
			if (System.currentTimeMillis() > end) {
				say("(still busy after " + settleMs + " ms: " + busy + ")");
				return;
			}
			if (!looper.isIdle()) {
				busy = "main thread work";
				looper.idle();
				quiet = 0;
				continue;
			}
			if (backgroundBusy()) {
				quiet = 0;
				Thread.sleep(20);
				continue;
			}
			if (++quiet < 3) {
				Thread.sleep(5);
				continue;
			}
			if (advanced + 16 <= 1000 && drawFrame()) {
				looper.idleFor(Duration.ofMillis(16));
				advanced += 16;
				quiet = 0;
				continue;
			}
			long next = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			if (next > 0 && next <= 500 && advanced + next <= 1000) {
				looper.idleFor(Duration.ofMillis(next));
				advanced += next;
				quiet = 0;
				continue;
			}
			return;
		}
	}

	/**
	 * Draws the windows of the top activity that changed since their last frame, as the screen
	 * would; Robolectric lays windows out but does not draw them. True if one was drawn.
	 */
	private boolean drawFrame() {
		if (top() == null)
			return false;
		List<View> windows = new ArrayList<>();
		windows.add(top().a.getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && (d.getOwnerActivity() == top().a || activityOf(d.getContext()) == top().a))
				windows.add(d.getWindow().getDecorView());
		boolean drew = false;
		for (View w : windows) {
			if (!w.isDirty() || w.getWidth() == 0 || w.getHeight() == 0)
				continue;
			Picture p = new Picture();
			w.draw(p.beginRecording(w.getWidth(), w.getHeight()));
			p.endRecording();
			drew = true;
		}
		return drew;
	}

	// ---------------------------------------------------------------- commands

	private void command(String line) throws Exception {
		if (line.contains("$SMS")) {
			if (lastSmsCode == null) {
				say("ERROR: no SMS code seen yet");
				return;
			}
			line = line.replace("$SMS", lastSmsCode);
		}
		List<String> w = words(line);
		String cmd = w.get(0);
		boolean setup = cmd.equals("location") || cmd.equals("prop") || cmd.equals("noapp") || cmd.equals("app");
		if (cmd.equals("start"))
			launched = true;
		int toasts = shadowApp.getShownToasts().size();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		int dialogCount = dialogs.size();
		List<Dialog> showing = new ArrayList<>();
		for (Dialog d : dialogs)
			if (d.isShowing())
				showing.add(d);
		Activity before = top() == null ? null : top().a;
		try {
			if (!launched && !setup) {
				launched = true;
				Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
				ResolveInfo ri = pm.resolveActivity(main, 0);
				if (ri == null)
					throw new CmdError("the manifest has no launcher activity");
				main.setClassName(pkg, ri.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				say("LAUNCH " + ri.activityInfo.name);
				app.startActivity(main);
				settle();
				if (cmd.equals("launch"))
					return;
			}
			run(cmd, w, line);
			settle();
		} catch (CmdError e) {
			say("ERROR: " + e.getMessage());
		} catch (Throwable t) {
			say("CRASH: the app stopped");
			t.printStackTrace(System.out);
			throw new AssertionError("the app crashed: " + t);
		} finally {
			List<Toast> shown = shadowApp.getShownToasts();
			for (int i = toasts; i < shown.size(); i++)
				say("TOAST \"" + toastText(shown.get(i)) + "\"");
			List<Dialog> now = ShadowDialog.getShownDialogs();
			for (Dialog d : showing)
				if (!d.isShowing())
					say("DIALOG CLOSED " + describe(d));
			for (int i = dialogCount; i < now.size(); i++)
				say("DIALOG " + (now.get(i).isShowing() ? "OPENED " : "OPENED AND CLOSED ") + describe(now.get(i)));
			Activity after = top() == null ? null : top().a;
			if (after != before && after != null)
				say("TOP " + after.getClass().getSimpleName() + " \"" + title(after) + "\"");
		}
	}

	/** Splits a line into words; "double quotes" keep spaces. */
	private static List<String> words(String line) {
		List<String> w = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find())
			w.add(m.group(1) != null ? m.group(1) : m.group(2));
		return w;
	}

	private static String arg(List<String> w, int i) {
		if (i >= w.size())
			throw new CmdError("missing argument " + i + " of " + w.get(0));
		return w.get(i);
	}

	/** The text after the first n words, with surrounding quotes taken off. */
	private static String rest(String line, int n) {
		Matcher m = Pattern.compile("^(\\s*\\S+){" + n + "}\\s?").matcher(line);
		String r = m.find() ? line.substring(m.end()) : "";
		return r.length() >= 2 && r.startsWith("\"") && r.endsWith("\"") ? r.substring(1, r.length() - 1) : r;
	}

	private void run(String cmd, List<String> w, String line) throws Exception {
		switch (cmd) {
		case "tap":
			tap(w.size() >= 4 ? inRow(arg(w, 1), arg(w, 2), arg(w, 3)) : view(arg(w, 1)));
			break;
		case "type":
			type(view(arg(w, 1)), rest(line, 2));
			break;
		case "item":
		case "longitem":
			row(list(arg(w, 1)), arg(w, 2), cmd.equals("longitem"));
			break;
		case "swipe":
			swipe(list(arg(w, 1)), arg(w, 2), arg(w, 3));
			break;
		case "menu":
			menu(arg(w, 1));
			break;
		case "button":
			button(arg(w, 1));
			break;
		case "home":
			home();
			break;
		case "back":
			back();
			break;
		case "check":
			check(w.size() >= 4 ? inRow(arg(w, 1), arg(w, 2), arg(w, 3)) : view(arg(w, 1)),
					!((w.size() == 3 || w.size() == 5) && w.get(w.size() - 1).equals("off")));
			break;
		case "rate":
			rate(view(arg(w, 1)), (float) decimal(arg(w, 2)));
			break;
		case "spinner": {
			View v = view(arg(w, 1));
			if (!(v instanceof Spinner))
				throw new CmdError(arg(w, 1) + " is not a spinner");
			((Spinner) v).setSelection((int) decimal(arg(w, 2)));
			settle();
			say("SELECTED " + ((Spinner) v).getSelectedItemPosition() + " \"" + ((Spinner) v).getSelectedItem() + "\"");
			break;
		}
		case "start": {
			String cls = activityClass(arg(w, 1));
			Intent i = new Intent().setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			putExtras(i, w);
			app.startActivity(i);
			break;
		}
		case "broadcast": {
			Intent i = new Intent(arg(w, 1));
			putExtras(i, w);
			app.sendBroadcast(i);
			say("BROADCAST " + describe(i) + " to " + pm.queryBroadcastReceivers(i, 0).size() + " receiver(s) of the manifest");
			break;
		}
		case "location":
			location(decimal(arg(w, 1)), decimal(arg(w, 2)));
			break;
		case "prop":
			if (w.size() < 3)
				System.clearProperty(arg(w, 1));
			else
				System.setProperty(arg(w, 1), rest(line, 2));
			break;
		case "noapp":
		case "app":
			installOutside(arg(w, 1), cmd.equals("app"));
			say("OUTSIDE APP " + arg(w, 1) + (cmd.equals("app") ? " installed" : " removed"));
			break;
		case "wait":
			waitFor((long) decimal(arg(w, 1)));
			break;
		case "screen":
			screen();
			break;
		case "shot":
			shot(resolve(arg(w, 1)));
			break;
		default:
			throw new CmdError("unknown command " + cmd);
		}
	}

	private static double decimal(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new CmdError("not a number: " + s);
		}
	}

	private String activityClass(String name) throws Exception {
		for (ActivityInfo ai : pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities)
			if (ai.name.equals(name) || ai.name.endsWith("." + name))
				return ai.name;
		throw new CmdError("no activity " + name + " in the manifest");
	}

	private static void putExtras(Intent i, List<String> w) {
		for (String kv : w.subList(2, w.size())) {
			int eq = kv.indexOf('=');
			if (eq < 0)
				throw new CmdError("extra " + kv + " is not KEY=VALUE");
			String k = kv.substring(0, eq), v = kv.substring(eq + 1);
			if (k.endsWith(":int"))
				i.putExtra(k.substring(0, k.length() - 4), (int) decimal(v));
			else if (k.endsWith(":long"))
				i.putExtra(k.substring(0, k.length() - 5), (long) decimal(v));
			else if (k.endsWith(":bool"))
				i.putExtra(k.substring(0, k.length() - 5), Boolean.parseBoolean(v));
			else if (k.endsWith(":double"))
				i.putExtra(k.substring(0, k.length() - 7), decimal(v));
			else
				i.putExtra(k, v);
		}
	}

	private void location(double lat, double lon) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		slm.setLocationEnabled(true);
		for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location l = new Location(p);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setAccuracy(p.equals(LocationManager.GPS_PROVIDER) ? 10 : 50);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			slm.setProviderEnabled(p, true);
			slm.simulateLocation(l);
			slm.setLastKnownLocation(p, l);
		}
		say("LOCATION " + lat + ", " + lon);
	}

	/** Time passes: background work goes on and the main looper's clock moves with it. */
	private void waitFor(long ms) throws Exception {
		long left = ms;
		while (left > 0) {
			checkCrash();
			while (activityStarts() || activityFinishes() || serviceStops())
				checkCrash();
			long step = Math.min(left, 20);
			Thread.sleep(step);
			looper.idleFor(Duration.ofMillis(step));
			left -= step;
		}
	}

	// ---------------------------------------------------------------- windows and views

	private static Activity activityOf(Context c) {
		while (c instanceof ContextWrapper) {
			if (c instanceof Activity)
				return (Activity) c;
			c = ((ContextWrapper) c).getBaseContext();
		}
		return null;
	}

	/** The dialog showing over the top activity, the newest one; null when none. */
	private Dialog topDialog() {
		Act t = top();
		Dialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && t != null && (d.getOwnerActivity() == t.a || activityOf(d.getContext()) == t.a))
				found = d;
		return found;
	}

	private Act needTop() {
		if (top() == null)
			throw new CmdError("no activity is shown");
		return top();
	}

	/** The windows to look in, top first: the dialog if one shows, then the activity. */
	private List<View> roots() {
		List<View> r = new ArrayList<>();
		Dialog d = topDialog();
		if (d != null)
			r.add(d.getWindow().getDecorView());
		r.add(needTop().a.getWindow().getDecorView());
		return r;
	}

	private int id(String name) {
		if (name.startsWith("#"))
			return Integer.parseInt(name.substring(1), 16);
		String p = pkg, n = name;
		if (name.startsWith("android:")) {
			p = "android";
			n = name.substring(8);
		}
		int id = app.getResources().getIdentifier(n, "id", p);
		if (id == 0)
			throw new CmdError("no id " + name);
		return id;
	}

	private String idName(View v) {
		if (v.getId() == View.NO_ID)
			return null;
		if (v.getId() >>> 24 == 0) // not a resource id: set by code
			return "#" + Integer.toHexString(v.getId());
		try {
			String p = v.getResources().getResourcePackageName(v.getId());
			String n = v.getResources().getResourceEntryName(v.getId());
			return p.equals("android") ? "android:" + n : n;
		} catch (RuntimeException e) {
			return "#" + Integer.toHexString(v.getId());
		}
	}

	private static void collect(View v, int id, List<View> out) {
		if (v.getId() == id)
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), id, out);
	}

	/** The first shown view with that id, in the dialog on top and then in the activity. */
	private View view(String name) {
		return find(roots(), id(name), name);
	}

	private View find(List<View> roots, int id, String name) {
		View hidden = null;
		for (View root : roots) {
			List<View> found = new ArrayList<>();
			collect(root, id, found);
			for (View v : found)
				if (v.isShown())
					return v;
			if (!found.isEmpty() && hidden == null)
				hidden = found.get(0);
		}
		throw new CmdError(hidden != null ? name + " is not visible" : "no view " + name + " on screen");
	}

	private AdapterView<?> list(String name) {
		if (name.equals("*")) {
			for (View root : roots()) {
				AdapterView<?> l = firstList(root);
				if (l != null)
					return l;
			}
			throw new CmdError("no list on screen");
		}
		View v = view(name);
		if (!(v instanceof AdapterView))
			throw new CmdError(name + " is not a list");
		return (AdapterView<?>) v;
	}

	private static AdapterView<?> firstList(View v) {
		if (v instanceof AbsListView && v.isShown())
			return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> l = firstList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** Position in the list of "N", or for an expandable list "G" (group) or "G/C" (child). */
	private static int position(AdapterView<?> l, String pos) {
		if (l instanceof ExpandableListView) {
			ExpandableListView e = (ExpandableListView) l;
			String[] gc = pos.split("/");
			long packed = gc.length == 1 ? ExpandableListView.getPackedPositionForGroup((int) decimal(gc[0]))
					: ExpandableListView.getPackedPositionForChild((int) decimal(gc[0]), (int) decimal(gc[1]));
			int flat = e.getFlatListPosition(packed);
			if (flat < 0)
				throw new CmdError("no row " + pos + " (group closed?)");
			return flat;
		}
		int p = (int) decimal(pos);
		if (p < 0 || l.getAdapter() == null || p >= l.getCount())
			throw new CmdError("no row " + pos + " (" + l.getCount() + " rows)");
		return p;
	}

	/** The row view at that position, scrolled into view first. */
	private View rowView(AdapterView<?> l, int p) throws Exception {
		if (p < l.getFirstVisiblePosition() || p > l.getLastVisiblePosition() || l.getChildAt(p - l.getFirstVisiblePosition()) == null) {
			l.setSelection(p);
			looper.idle();
		}
		View row = l.getChildAt(p - l.getFirstVisiblePosition());
		if (row == null)
			throw new CmdError("row " + p + " is not laid out");
		return row;
	}

	private View inRow(String id, String listName, String pos) throws Exception {
		AdapterView<?> l = list(listName);
		View row = rowView(l, position(l, pos));
		return find(Collections.singletonList(row), id(id), id);
	}

	private static MotionEvent event(long down, long at, int action, float x, float y) {
		return MotionEvent.obtain(down, at, action, x, y, 0);
	}

	/**
	 * Touch down and up in the middle of the view, dispatched on it so its touch listener runs.
	 * Only when the view took neither event (not clickable) is performClick called.
	 */
	private void tap(View v) throws Exception {
		final boolean[] clicked = {false};
		View.AccessibilityDelegate old = v.getAccessibilityDelegate();
		v.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void sendAccessibilityEvent(View host, int type) {
				if (type == AccessibilityEvent.TYPE_VIEW_CLICKED)
					clicked[0] = true;
				if (old != null)
					old.sendAccessibilityEvent(host, type);
				else
					super.sendAccessibilityEvent(host, type);
			}
		});
		try {
			float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
			long t = SystemClock.uptimeMillis();
			boolean took = v.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
			looper.idleFor(Duration.ofMillis(50));
			took |= v.dispatchTouchEvent(event(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y));
			looper.idle();
			looper.idleFor(Duration.ofMillis(100));
			if (!clicked[0] && !took) {
				say("(the view took no touch: performClick)");
				v.performClick();
			}
		} finally {
			v.setAccessibilityDelegate(old);
		}
	}

	private void type(View v, String text) throws Exception {
		if (!(v instanceof EditText))
			throw new CmdError("not a text field: " + v.getClass().getSimpleName());
		EditText e = (EditText) v;
		e.requestFocus();
		e.getText().clear();
		for (char c : text.toCharArray()) {
			e.getText().append(c);
			looper.idle();
		}
		e.setSelection(e.getText().length());
	}

	/** Tap or long press on a row, dispatched on the list so its touch listeners run. */
	private void row(AdapterView<?> l, String pos, boolean longPress) throws Exception {
		int p = position(l, pos);
		View row = rowView(l, p);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
		looper.idleFor(Duration.ofMillis(longPress
				? ViewConfiguration.getTapTimeout() + 2L * ViewConfiguration.getLongPressTimeout() : 50));
		l.dispatchTouchEvent(event(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y));
		looper.idle();
		looper.idleFor(Duration.ofMillis(100));
	}

	/** Drags across the row from 15% to 85% of its width (or back), in 12 moves of 16 ms. */
	private void swipe(AdapterView<?> l, String pos, String dir) throws Exception {
		if (!dir.equals("right") && !dir.equals("left"))
			throw new CmdError("swipe direction is right or left");
		View row = rowView(l, position(l, pos));
		float y = row.getTop() + row.getHeight() / 2f;
		float from = row.getLeft() + row.getWidth() * 0.15f, to = row.getLeft() + row.getWidth() * 0.85f;
		if (dir.equals("left")) {
			float s = from;
			from = to;
			to = s;
		}
		long t = SystemClock.uptimeMillis();
		l.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, from, y));
		for (int i = 1; i <= 12; i++) {
			looper.idleFor(Duration.ofMillis(16));
			l.dispatchTouchEvent(event(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from + (to - from) * i / 12, y));
		}
		looper.idleFor(Duration.ofMillis(16));
		l.dispatchTouchEvent(event(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y));
		looper.idle();
	}

	private ActionMode actionMode(Activity a) {
		try {
			return (ActionMode) ReflectionHelpers.getField(a.getWindow().getDecorView(), "mPrimaryActionMode");
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The options menu the window made for the action bar, or null. */
	private Menu optionsMenu(Activity a) {
		try {
			Object st = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
					ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
					ReflectionHelpers.ClassParameter.from(boolean.class, false));
			return st == null ? null : (Menu) ReflectionHelpers.getField(st, "menu");
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void menu(String name) {
		Activity a = needTop().a;
		int id = id(name);
		ActionMode mode = actionMode(a);
		if (mode != null && mode.getMenu().findItem(id) != null) {
			say("ACTION MODE ITEM " + name);
			mode.getMenu().performIdentifierAction(id, 0);
			return;
		}
		Menu m = optionsMenu(a);
		MenuItem it = m == null ? null : m.findItem(id);
		if (it != null && (!it.isVisible() || !it.isEnabled()))
			throw new CmdError("menu item " + name + " is hidden or disabled");
		if (!a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0)) {
			if (it == null)
				throw new CmdError("no menu item " + name + (m == null ? "" : " (menu: " + items(m) + ")"));
			say("(nothing handled menu item " + name + (it.getActionView() != null ? "; it shows a view in the action bar" : "") + ")");
		}
	}

	private String items(Menu m) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m.size(); i++) {
			MenuItem it = m.getItem(i);
			String n = it.getItemId() == 0 ? "?" : app.getResources().getResourceEntryName(it.getItemId());
			sb.append(i > 0 ? ", " : "").append(n).append(" \"").append(it.getTitle()).append('"')
					.append(it.isVisible() ? "" : " hidden").append(it.isEnabled() ? "" : " disabled");
		}
		return sb.toString();
	}

	private void button(String which) throws Exception {
		Dialog d = topDialog();
		if (!(d instanceof AlertDialog))
			throw new CmdError(d == null ? "no dialog is shown" : "the dialog on top has no standard buttons");
		int b = which.equals("positive") ? DialogInterface.BUTTON_POSITIVE
				: which.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
				: which.equals("neutral") ? DialogInterface.BUTTON_NEUTRAL : 0;
		if (b == 0)
			throw new CmdError("button is positive, negative or neutral");
		View v = ((AlertDialog) d).getButton(b);
		if (v == null || !v.isShown())
			throw new CmdError("the dialog has no " + which + " button");
		tap(v);
	}

	/** The action bar's home view, tapped; when the bar has none, the home item is selected. */
	private void home() throws Exception {
		Activity a = needTop().a;
		List<View> found = new ArrayList<>();
		collect(a.getWindow().getDecorView(), android.R.id.home, found);
		for (View v : found) {
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
				if (p.isClickable() && p.isShown()) {
					tap(p);
					return;
				}
		}
		if (!found.isEmpty())
			throw new CmdError("the action bar's home is not enabled");
		say("(no home view in the action bar: home item selected)");
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
	}

	private void back() {
		Dialog d = topDialog();
		long t = SystemClock.uptimeMillis();
		KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
		KeyEvent up = new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0);
		if (d != null) {
			d.dispatchKeyEvent(down);
			d.dispatchKeyEvent(up);
		} else {
			Activity a = needTop().a;
			a.dispatchKeyEvent(down);
			a.dispatchKeyEvent(up);
		}
	}

	private void check(View v, boolean on) throws Exception {
		if (!(v instanceof Checkable))
			throw new CmdError("not a check box: " + v.getClass().getSimpleName());
		if (((Checkable) v).isChecked() != on)
			tap(v);
		say("CHECKED " + idName(v) + " " + (((Checkable) v).isChecked() ? "on" : "off"));
	}

	/** Touches the rating bar where VALUE stars end, so its listener hears it from the user. */
	private void rate(View v, float value) throws Exception {
		if (!(v instanceof RatingBar))
			throw new CmdError("not a rating bar: " + v.getClass().getSimpleName());
		RatingBar r = (RatingBar) v;
		// The bar adds its touch offset to the progress under the finger, then rounds.
		float offset = 0;
		try {
			offset = (Float) ReflectionHelpers.getField(r, "mTouchProgressOffset");
		} catch (RuntimeException e) {
			// no offset
		}
		float width = r.getWidth() - r.getPaddingLeft() - r.getPaddingRight();
		float progress = value * r.getMax() / r.getNumStars();
		float x = value <= 0 ? r.getPaddingLeft() - 1
				: r.getPaddingLeft() + width * Math.max(0, progress - offset) / (r.getMax() - r.getMin());
		float y = r.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		r.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, x, y));
		r.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_UP, x, y));
		looper.idle();
		say("RATING " + idName(r) + " " + r.getRating());
	}

	private static String toastText(Toast t) {
		Object text = ReflectionHelpers.getField(Shadow.extract(t), "text");
		if (text == null && t.getView() != null) {
			List<String> s = new ArrayList<>();
			texts(t.getView(), s);
			text = String.join(" ", s);
		}
		return String.valueOf(text);
	}

	/** Texts of the visible views under v (also of a window already closed). */
	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	private static String describe(Dialog d) {
		List<String> s = new ArrayList<>();
		if (d.getWindow() != null)
			texts(d.getWindow().getDecorView(), s);
		StringBuilder sb = new StringBuilder(d.getClass().getSimpleName());
		for (int i = 0; i < s.size() && i < 4; i++)
			sb.append(" \"").append(s.get(i).replace("\n", "\\n")).append('"');
		return sb.toString();
	}

	/** Prints every visible view of the top window, indented by depth, with id name and state. */
	private void screen() {
		Act t = needTop();
		Dialog d = topDialog();
		System.out.println("SCREEN " + t.a.getClass().getSimpleName() + " \"" + title(t.a) + "\""
				+ (d != null ? ", dialog on top: " + d.getClass().getSimpleName() : ""));
		ActionMode mode = actionMode(t.a);
		Menu m = mode != null ? mode.getMenu() : optionsMenu(t.a);
		if (m != null && m.size() > 0)
			System.out.println((mode != null ? "ACTION MODE MENU: " : "MENU: ") + items(m));
		dump(d != null ? d.getWindow().getDecorView() : t.a.getWindow().getDecorView(), 1, "");
	}

	private void dump(View v, int depth, String prefix) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append(prefix).append(v.getClass().getSimpleName());
		String id = idName(v);
		if (id != null)
			sb.append(" id=").append(id);
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			sb.append(" \"").append(tv.getText().toString().replace("\n", "\\n")).append('"');
			if (tv.getText().length() == 0 && tv.getHint() != null)
				sb.append(" hint=\"").append(tv.getHint()).append('"');
		}
		if (v instanceof Checkable)
			sb.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
		if (v instanceof RatingBar)
			sb.append(" rating=").append(((RatingBar) v).getRating()).append('/').append(((RatingBar) v).getNumStars());
		else if (v instanceof ProgressBar && ((ProgressBar) v).isIndeterminate())
			sb.append(" (busy)");
		if (v instanceof ImageView) {
			Drawable dr = ((ImageView) v).getDrawable();
			sb.append(dr == null ? " (no image)" : dr instanceof BitmapDrawable && ((BitmapDrawable) dr).getBitmap() != null
					? " image " + ((BitmapDrawable) dr).getBitmap().getWidth() + "x" + ((BitmapDrawable) dr).getBitmap().getHeight()
					: " image");
		}
		if (v instanceof AdapterView) {
			AdapterView<?> l = (AdapterView<?>) v;
			Adapter ad = l.getAdapter();
			sb.append(" rows=").append(ad == null ? 0 : ad.getCount());
			if (v instanceof Spinner)
				sb.append(" selected=").append(l.getSelectedItemPosition());
		}
		if (!v.isEnabled())
			sb.append(" disabled");
		if (v.isFocused())
			sb.append(" focused");
		System.out.println(sb);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			boolean rows = v instanceof AdapterView && !(v instanceof Spinner);
			for (int i = 0; i < g.getChildCount(); i++)
				dump(g.getChildAt(i), depth + 1,
						rows ? "[row " + (((AdapterView<?>) v).getFirstVisiblePosition() + i) + "] " : "");
		}
	}

	/** Draws the top activity's window, then each dialog over it (dimmed behind, centred). */
	private void shot(File file) throws Exception {
		Act t = needTop();
		View decor = t.a.getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		if (w == 0 || h == 0)
			throw new CmdError("the window is not laid out");
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.WHITE);
		decor.draw(c);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing() || (d.getOwnerActivity() != t.a && activityOf(d.getContext()) != t.a))
				continue;
			WindowManager.LayoutParams lp = d.getWindow().getAttributes();
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
				c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			View dv = d.getWindow().getDecorView();
			c.save();
			c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
			dv.draw(c);
			c.restore();
		}
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null)
			parent.mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("SHOT " + file + " (" + w + "x" + h + ")");
	}

	// ---------------------------------------------------------------- the API stand-in

	private static boolean answers(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 300);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void startApiServer() throws Exception {
		String cls = System.getProperty("device.server", "stub.api.ApiServer");
		if (cls.equals("none"))
			return;
		if (answers(18080)) {
			say("API stand-in already answers on 127.0.0.1:18080");
			return;
		}
		Object server = Class.forName(cls).getDeclaredConstructor().newInstance();
		Method start = server.getClass().getMethod("start");
		start.invoke(server);
		apiServer = server;
		say("API stand-in " + cls + " started on 127.0.0.1:18080");
	}
}
