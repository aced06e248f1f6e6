/*
 * Drives MainActivity under Robolectric against a local HTTP server that answers both the database
 * reads and the APK download from the served map. Before each test, a fresh server starts on a
 * free port and serves version 1.5, an update URL that points back at the same server, and a
 * 300,000-byte APK. Tests then launch the activity and wait with settle, which alternates idling
 * the main looper with real sleeps so the background read and download threads can finish.
 * Installed packages, network state, dialogs, toasts and started intents are set or read through
 * Robolectric shadows, and the requests counter proves when no HTTP traffic happened.
 */
package com.alnorel.zbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Package whose installed version the app compares with the served one; tests register it both
     * as an installed package and as a launcher target.
     */
    private static final String TARGET_PACKAGE = "com.caspermedya.z24play";

    /**
     * Request path to response body; a path with no entry gets a 404. It is concurrent because the
     * server thread reads it while a test rewrites values mid-test.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Counts every request handled by the "/" context; requests to a more specific context, such
     * as the cut.apk one, do not reach that handler and are not counted.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Filled in serveDatabase, so the download, the saved file and the provider stream can all be
     * compared against these same bytes.
     */
    private final byte[] apk = new byte[300_000];
    private HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured once while the default network is active, so setOnline(true) can restore it after a
     * test has set it to null.
     */
    private final NetworkInfo network = connectivityManager.getActiveNetworkInfo();

    @Before
    public void serveDatabase() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // In HttpServer, a length of -1 means the response has no body, which is what the 404
            // needs; a 200 sends the exact length of the served bytes.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The database client reads this property on every request, so it must be set before the
        // activity launches.
        System.setProperty("firebase.database.url", base);
        // The fixed seed makes the APK contents the same on every run.
        new Random(7).nextBytes(apk);
        serve("version", "1.5");
        serve("update-url", base + "/files/target.apk");
        served.put("/files/target.apk", apk);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String key, String value) {
        // For example, serve("version", "1.5") stores the four bytes "1.5", quotes included, at
        // /application/version.json, which the reader parses as the JSON string 1.5.
        served.put("/application/" + key + ".json", ("\"" + value + "\"").getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper, its clock going on, until the condition holds, while the database and download threads work. */
    static void settle(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms of looper clock plus a 20 ms real sleep give about 10 seconds of
        // simulated time and about 20 seconds of wall time before the test fails.
        for (int i = 0; i < 500; i++) {
            // Advancing the paused clock runs delayed tasks such as the per-second version polls,
            // and it runs callbacks that other threads have posted to the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Launches MainActivity and waits for the first versions it reads. */
    static ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView latest = controller.get().findViewById(R.id.updateVersion);
        // The latest version only appears after the first database answer has been posted back, so
        // waiting for it means the screen has its first data.
        settle(() -> latest.length() > 0);
        return controller;
    }

    private void installTarget(String versionName) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = TARGET_PACKAGE;
        packageInfo.versionName = versionName;
        // After this, the shadow package manager reports TARGET_PACKAGE as installed with the
        // given versionName.
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int imageOf(MainActivity activity, int id) {
        // Gives the resource id that the view's drawable was created from, so it can be compared
        // with R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private File downloadedFile() {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "target.apk");
    }

    private void setOnline(boolean online) {
        // A null active network is how the app sees being offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(online ? network : null);
    }

    @Test
    public void targetMissingShowsErrorLatestVersionAndDownloadHintOnce() throws Exception {
        MainActivity activity = launch().get();

        assertEquals(context.getString(R.string.message_conf_error), text(activity, R.id.statusText));
        assertEquals(context.getString(R.string.message_unknown), text(activity, R.id.installVersion));
        assertEquals("1.5", text(activity, R.id.updateVersion));
        assertEquals(R.drawable.ic_error, imageOf(activity, R.id.statusIcon));
        assertEquals(R.drawable.ic_download, imageOf(activity, R.id.fabDownload));

        // With the target missing, the download hint popup appears on launch.
        PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(hint.isShowing());
        assertTrue(((TextView) hint.getContentView()).getText().toString().startsWith(context.getString(R.string.fab_info_download_title)));

        // A later poll changes the screen; because the latest popup is still the same object, no
        // second hint was shown.
        serve("version", "1.6");
        settle(() -> text(activity, R.id.updateVersion).equals("1.6"));
        assertSame(hint, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void installedTargetShowsOpenWhenCurrentAndUpdateWhenOlder() throws Exception {
        // The installed 1.5 equals the served 1.5, so the app shows the current state with the
        // open button and no hint.
        installTarget("1.5");
        MainActivity activity = launch().get();

        assertEquals(context.getString(R.string.message_conf_load), text(activity, R.id.statusText));
        assertEquals("1.5", text(activity, R.id.installVersion));
        assertEquals(R.drawable.ic_config, imageOf(activity, R.id.statusIcon));
        assertEquals(R.drawable.ic_open, imageOf(activity, R.id.fabDownload));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        // A newer served version switches the same screen to the update state and shows the update
        // hint.
        serve("version", "1.6");
        settle(() -> text(activity, R.id.updateVersion).equals("1.6"));
        assertEquals(context.getString(R.string.message_conf_update), text(activity, R.id.statusText));
        assertEquals(R.drawable.ic_new_releases, imageOf(activity, R.id.statusIcon));
        assertEquals(R.drawable.ic_update, imageOf(activity, R.id.fabDownload));
        PopupWindow hint = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(((TextView) hint.getContentView()).getText().toString().startsWith(context.getString(R.string.fab_info_update_title)));
    }

    @Test
    public void versionNamesWithSeveralDotsCompareByPart() throws Exception {
        // Compared part by part, 1 equals 1 and then 10 is greater than 2, so an update is
        // offered; a plain string comparison would put "1.10.0" before "1.2.9" because '1' sorts
        // before '2'.
        installTarget("1.2.9");
        serve("version", "1.10.0");
        MainActivity activity = launch().get();

        assertEquals(context.getString(R.string.message_conf_update), text(activity, R.id.statusText));

        serve("version", "1.2.9");
        settle(() -> text(activity, R.id.updateVersion).equals("1.2.9"));
        assertEquals(context.getString(R.string.message_conf_load), text(activity, R.id.statusText));
    }

    @Test
    public void databaseWithoutVersionShowsUnknownLatestAndOffersNoUpdate() throws Exception {
        installTarget("1.5");
        // A literal JSON null, which the reader turns into a null snapshot value.
        served.put("/application/version.json", "null".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = launch().get();

        assertEquals(context.getString(R.string.message_unknown), text(activity, R.id.updateVersion));
        assertEquals(context.getString(R.string.message_conf_load), text(activity, R.id.statusText));
        assertEquals(R.drawable.ic_open, imageOf(activity, R.id.fabDownload));
    }

    @Test
    public void versionsAreReadEverySecondUntilPaused() throws Exception {
        ActivityController<MainActivity> controller = launch();

        serve("version", "1.7");
        settle(() -> text(controller.get(), R.id.updateVersion).equals("1.7"));

        // After the pause, the sleeps let any read already in flight reach the server before the
        // count is taken. The 5 simulated seconds would have fired five polls if polling were
        // still running.
        controller.pause();
        Thread.sleep(300);
        int requestsAtPause = requests.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        assertEquals(requestsAtPause, requests.get());
    }

    @Test
    public void noNetworkAtLaunchHidesScreenUntilTryAgain() throws Exception {
        setOnline(false);
        // launch() is not used here because updateVersion never fills while the app is offline.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fabDownload).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.network_error), shadowOf(dialog).getMessage().toString());

        // The network must be back before the retry button is tapped, or the retry would see the
        // app as still offline.
        setOnline(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabDownload).getVisibility());
        settle(() -> text(activity, R.id.updateVersion).equals("1.5"));
    }

    @Test
    public void downloadTapWhileOfflineShowsToastAndDownloadsNothing() throws Exception {
        MainActivity activity = launch().get();
        // Going offline only after launch means the versions are already loaded, so the tap is the
        // only step that checks the network.
        setOnline(false);
        int requestsBefore = requests.get();

        activity.findViewById(R.id.fabDownload).performClick();
        // The sleep gives a download thread that should not exist time to reach the server before
        // the counter is compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(requestsBefore, requests.get());
        assertFalse(downloadedFile().exists());
    }

    @Test
    public void downloadSavesApkAndStartsInstallerOnProviderUri() throws Exception {
        MainActivity activity = launch().get();

        activity.findViewById(R.id.fabDownload).performClick();
        settleDownload();

        assertArrayEquals(apk, Files.readAllBytes(downloadedFile().toPath()));
        assertInstallerStartedOnApk(activity);
    }

    @Test
    public void alreadyDownloadedApkOffersInstallOrDownloadAgain() throws Exception {
        MainActivity activity = launch().get();
        // A file already at the download path makes the tap ask the user instead of downloading.
        Files.write(downloadedFile().toPath(), apk);

        activity.findViewById(R.id.fabDownload).performClick();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertInstallerStartedOnApk(activity);

        // Different contents, so the byte comparison after the negative button proves the file was
        // replaced by a fresh download.
        Files.write(downloadedFile().toPath(), new byte[]{1, 2, 3});
        // The reset is needed because without it settle would find the first dialog at once
        // instead of waiting for the new one.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.fabDownload).performClick();
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settleDownload();
        assertArrayEquals(apk, Files.readAllBytes(downloadedFile().toPath()));
        assertInstallerStartedOnApk(activity);
    }

    @Test
    public void cutOffDownloadShowsErrorAndLeavesNoPartialFile() throws Exception {
        // A more specific context than "/" takes these requests. Length 0 selects chunked
        // transfer, and throwing after half the bytes breaks the exchange midway.
        server.createContext("/files/cut.apk", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(apk, 0, apk.length / 2);
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        serve("update-url", "http://127.0.0.1:" + server.getAddress().getPort() + "/files/cut.apk");
        MainActivity activity = launch().get();

        activity.findViewById(R.id.fabDownload).performClick();
        settleDownload();

        assertEquals(context.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        // Looks for the file under the URL's last segment, the naming that downloadedFile relies
        // on for the default URL.
        assertFalse(new File(downloadedFile().getParentFile(), "cut.apk").exists());
    }

    /** Waits until the download's progress dialog has closed. */
    private static void settleDownload() throws InterruptedException {
        // ProgressDialog is an AlertDialog, so this holds once the latest dialog is the progress
        // dialog and it has closed, whether the download succeeded or failed. While no dialog or
        // another dialog is latest, the condition stays false.
        settle(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    private void assertInstallerStartedOnApk(MainActivity activity) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one started activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("com.alnorel.zbox.provider", intent.getData().getAuthority());
        // Resolving the URI goes through the registered provider, which proves that the URI leads
        // back to the saved file's bytes.
        try (InputStream in = context.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void openStartsTargetAppWhenCurrent() throws Exception {
        installTarget("1.5");
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = TARGET_PACKAGE;
        launcher.activityInfo.name = TARGET_PACKAGE + ".Main";
        // Without a resolvable launcher activity for the package, the app would have no launch
        // intent to start.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TARGET_PACKAGE), launcher);
        MainActivity activity = launch().get();

        activity.findViewById(R.id.fabDownload).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TARGET_PACKAGE, intent.getComponent().getPackageName());
    }

    @Test
    public void shareSendsAppNameAndStoreLinkThroughChooser() throws Exception {
        MainActivity activity = launch().get();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_share));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(context.getString(R.string.app_name)));
        assertTrue(text.endsWith("details?id=com.alnorel.zbox"));
    }

    @Test
    public void aboutShowsAppNameAndVersion() throws Exception {
        MainActivity activity = launch().get();

        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.app_name) + " v1.1", shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(R.string.about_message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void secondBackPressWithinTwoSecondsExits() throws Exception {
        MainActivity activity = launch().get();

        activity.onBackPressed();
        assertEquals(context.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // 2100 ms is past the two-second window, so this press counts as a first press again; only
        // the immediate third press falls inside the window and finishes the activity.
        Thread.sleep(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsLoadBannerAndShowInterstitialAtLaunch() throws Exception {
        launch();

        // The ad stubs only write these messages under the tag ads; no ad service is reached.
        assertTrue(ShadowLog.getLogsForTag("ads").stream().anyMatch(log -> log.msg.equals("Banner loaded")));
        assertTrue(ShadowLog.getLogsForTag("ads").stream().anyMatch(log -> log.msg.equals("Interstitial shown")));
    }
}
