/*
 * Shows the installed version of the app named by targetPackage next to a version value read from
 * FirebaseDatabase, and sets the floating button to download, update or open that app. While the
 * activity is resumed, refreshHandler calls checkVersion once a second, and each call recomputes
 * the button icon, click action, status icon and status text from scratch. Downloads go through
 * DownloadTask, which writes the APK into the app's external files directory and then hands it to
 * installApk. startDownload and DownloadTask build the same file path, so a finished file is
 * reused instead of fetched again.
 */
package com.alnorel.zbox;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class MainActivity extends AppCompatActivity {

    /**
     * Package that is looked up for its installed version, launched by openApp, and replaced by
     * the downloaded APK.
     */
    private String targetPackage = "com.caspermedya.z24play";
    /**
     * Used as the type argument of getExternalFilesDir and as a folder name under external
     * storage.
     */
    private String downloadDirName = Environment.DIRECTORY_DOWNLOADS;

    private FirebaseDatabase database = FirebaseDatabase.getInstance();

    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * exit toast.
     */
    private long lastBackPressTime = 0;

    private InterstitialAd interstitialAd;
    private AdView adView;

    private AlertDialog aboutDialog;

    /**
     * Each counter is incremented on every check that lands in its state, and a hint shows only
     * while it is still 0, so each hint appears once per activity instance.
     */
    private int installPromptCount = 0;
    private int updatePromptCount = 0;

    private LinearLayout mainLayout;

    private ImageView statusIcon;

    private TextView installVersionText;
    private TextView updateVersionText;

    private TextView statusText;

    private FloatingActionButton downloadFab;

    /**
     * Takes the text after the last slash up to and including the first ".apk"; for example
     * "x/y/app.apk?v=2" gives "app.apk". The URL is expected to contain ".apk" after its last
     * slash.
     */
    private String getFileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1, url.indexOf(".apk") + 4);
    }

    /**
     * Runs a single download: onPreExecute creates the progress dialog that downloadFile later
     * updates, doInBackground does the transfer, and onPostExecute passes downloadFile's result
     * on. totalBytes and downloadedBytes feed the byte-count label.
     */
    class DownloadTask extends AsyncTask<String, String, String> {

        long totalBytes;
        private ProgressDialog progressDialog;
        long downloadedBytes;

        private boolean hasStoragePermissions() {
            // PERMISSION_GRANTED is 0, so below Jelly Bean this value counts as granted and only
            // the write permission decides the result.
            int readPermission = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                readPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            int writePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED;
        }

        private void requestStoragePermissions() {
            // Runtime requests exist only from Marshmallow on, and nothing is requested when both
            // permissions are already held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasStoragePermissions()) {
                    return;
                }
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            }
        }

        /**
         * Picks the largest unit the size reaches and shows at most two decimals; for example 1536
         * is below 1024 * 1024, so it gives 1536 / 1024 = 1.5 KB. Any exception during formatting
         * falls back to the raw count in bytes.
         */
        public String formatSize(long size) {
            String formatSize;

            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(2);

            double kb = 1024.0;
            double mb = (kb * 1024);
            double gb = (mb * 1024);
            double tb = (gb * 1024);

            try {
                if (size < kb)
                    formatSize = decimalFormat.format(size) + " Byte";
                else if (size < mb)
                    formatSize = decimalFormat.format(size / kb) + " KB";
                else if (size < gb)
                    formatSize = decimalFormat.format(size / mb) + " MB";
                else if (size < tb)
                    formatSize = decimalFormat.format(size / gb) + " GB";
                else
                    formatSize = decimalFormat.format(size / tb) + " TB";
            } catch (Exception e) {
                return size + " Byte";
            }

            return formatSize;
        }

        /**
         * Returns null on success and the exception text on failure, which onDownloadFinished uses
         * to decide whether to show the error toast.
         */
        protected String downloadFile(String... f_url) {
            int count;
            InputStream inputStream = null;
            OutputStream output = null;
            File downloadFile = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                int lengthOfFile = connection.getContentLength();
                totalBytes = connection.getContentLength();
                // The dialog counts in units of 1000 bytes, so a 5,000,000 byte file gives a
                // maximum of 5000.
                progressDialog.setMax(lengthOfFile / 1000);

                inputStream = new BufferedInputStream(connection.getInputStream());

                File downloadFolder = new File(Environment.getExternalStorageDirectory(), downloadDirName);
                if (!downloadFolder.exists())
                    downloadFolder.mkdirs();

                // The path must match the one startDownload builds with getExternalFilesDir and
                // getFileNameFromUrl, so both agree on whether a cached APK exists.
                String fileName = getFileNameFromUrl(String.valueOf(url));
                downloadFile = new File(getExternalFilesDir(downloadDirName), fileName);

                // An APK left by an earlier run is installed as it is, without being downloaded
                // again.
                if (!downloadFile.exists()) {
                    requestStoragePermissions();

                    output = new FileOutputStream(downloadFile);
                    byte[] data = new byte[1024];
                    long total = 0;

                    while ((count = inputStream.read(data)) != -1) {
                        total += count;
                        downloadedBytes += count;

                        // Percent of the total received so far; for example 2,500,000 of 5,000,000
                        // bytes gives 50.
                        int progress = (int) total * 100 / lengthOfFile;

                        progressDialog.setProgress(progress);
                        // Progress in thousands of bytes, on the same scale as the maximum set
                        // from the content length, so 2,500,000 bytes shows 2500 of 5000.
                        progressDialog.setProgress((int) (total / 1000));
                        // Label such as "2.38 MB/4.77 MB", built from the running count and the
                        // content length.
                        progressDialog.setProgressNumberFormat(formatSize(downloadedBytes) + "/" + formatSize(totalBytes));

                        try {
                            output.write(data, 0, count);
                        } catch (IOError e) {

                        }
                    }

                    output.flush();
                    output.close();
                    inputStream.close();

                    // The install intent is started only after the file is flushed and closed, so
                    // the installer reads a complete file.
                    installApk(downloadFile);
                } else
                    installApk(downloadFile);

            } catch (Exception e) {
                e.printStackTrace();
                // A partly written file is deleted once its stream was opened, so the existence
                // checks in startDownload and downloadFile do not later treat it as a finished
                // APK.
                try {
                    if (output != null) {
                        output.close();
                        downloadFile.delete();
                    }
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException ignored) {
                }
                return e.toString();
            }

            return null;
        }

        /**
         * Runs on the UI thread and closes the dialog before calling checkVersion, so the button
         * and texts reflect the new install state right away.
         */
        protected void onDownloadFinished(String error) {
            progressDialog.dismiss();
            if (error != null)
                Toast.makeText(getApplicationContext(), R.string.download_error, Toast.LENGTH_SHORT).show();
            checkVersion();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Built here on the UI thread before doInBackground starts, because downloadFile
            // updates this dialog. It cannot be cancelled, so it stays until onDownloadFinished
            // dismisses it.
            progressDialog = new ProgressDialog(MainActivity.this, R.style.DarkDialog);
            progressDialog.setTitle(R.string.download_title);
            progressDialog.setMessage(getString(R.string.download_message));
            progressDialog.setProgress(0);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(String error) {
            onDownloadFinished(error);
        }
    }

    private void installApk(File file) {
        Intent intent;

        Log.d("download", String.valueOf(file));

        // From Nougat on, the APK is shared through the FileProvider authority as a content URI
        // with read permission granted to the installer. Older versions pass a file URI with the
        // package-archive MIME type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(this, "com.alnorel.zbox.provider", file);

            Log.d("provider", String.valueOf(contentUri));

            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            intent.setData(contentUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri fileUri = Uri.fromFile(file);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        startActivity(intent);
    }

    /**
     * Offered when a cached APK already exists. Installing reuses the cached file, while the
     * negative choice deletes it first so the new DownloadTask does not just install the old file
     * again.
     */
    private void showInstallDialog(final File file, final String downloadUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkDialog);

        builder.setMessage(R.string.config_message);

        builder.setPositiveButton(R.string.config_install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                installApk(file);
            }
        });

        builder.setNegativeButton(R.string.config_again_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                file.delete();
                new DownloadTask().execute(downloadUrl);
            }
        });

        builder.show();
    }

    // Re-checks the versions every second while the activity is resumed.
    @SuppressLint("HandlerLeak")
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            checkVersion();
            // Each message schedules the next, so the loop keeps running until onPause removes the
            // pending messages, and onResume starts it again.
            refreshHandler.sendEmptyMessageDelayed(0, 1000);
        }
    };

    /**
     * Anchored to the download button, and only called while installPromptCount or
     * updatePromptCount is still 0.
     */
    @SuppressLint("ResourceAsColor")
    private void showHintBubble(String title, String message) {
        new a.a.a.a.b.b_2(MainActivity.this)
                .a(findViewById(R.id.fabDownload))
                .a(title)
                .b(message)
                .a(R.color.colorPrimaryDark)
                .a(new a.a.a.a.b.c() {
                    @Override
                    public void a(a.a.a.a.b sneakerView, int position) {

                    }
                })
                .b();
    }

    /**
     * When offline, the content and button are hidden and a dialog that cannot be cancelled is
     * shown; its retry button calls this method again.
     */
    private void refreshUi() {
        if (isNetworkAvailable()) {
            mainLayout.setVisibility(View.VISIBLE);
            downloadFab.setVisibility(View.VISIBLE);
            checkVersion();
        } else {
            mainLayout.setVisibility(View.GONE);
            downloadFab.setVisibility(View.GONE);
            showNetworkError();
        }
    }

    /**
     * Loads the banner into adView and separately loads an interstitial with its own request.
     */
    private void initAds() {
        MobileAds.initialize(this, getResources().getString(R.string.admob_app_id));

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void a() {
                interstitialAd.a();
            }
        });
        interstitialAd.loadAd(interstitialAdRequest);
    }

    /**
     * Called each second by refreshHandler and after every download. It sets a default state
     * first: download if the package is missing or has an empty version name, open otherwise. A
     * newer remote version then overrides this with the update state.
     */
    private void checkVersion() {
        database.a("application")
                .a("version")
                .a(new ValueEventListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A null or empty value is shown as unknown and later skips the update
                        // comparison.
                        final String currentVersion = (String) dataSnapshot.a();

                        if (currentVersion != null && !currentVersion.isEmpty())
                            updateVersionText.setText(currentVersion);
                        else
                            updateVersionText.setText(R.string.message_unknown);

                        PackageInfo packageInfo;
                        try {
                            // Throws NameNotFoundException when the package is not installed,
                            // which leads to the catch branch below.
                            packageInfo = getPackageManager().getPackageInfo(targetPackage, 0);

                            // A package that is present but has an empty version name is still
                            // treated as not installed and gets the download action.
                            if (!isAppInstalled()) {
                                if (installPromptCount < 1)
                                    showHintBubble(getString(R.string.fab_info_download_title), getString(R.string.fab_info_download_message));

                                installPromptCount++;

                                downloadFab.setImageResource(R.drawable.ic_download);
                                downloadFab.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startDownload();
                                    }
                                });

                                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_error));

                                statusText.setText(R.string.message_conf_error);
                            } else {
                                downloadFab.setImageResource(R.drawable.ic_open);
                                downloadFab.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        openApp();
                                    }
                                });

                                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_config));

                                statusText.setText(R.string.message_conf_load);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            if (installPromptCount < 1)
                                showHintBubble(getString(R.string.fab_info_download_title), getString(R.string.fab_info_download_message));

                            installPromptCount++;

                            installVersionText.setText(R.string.message_unknown);

                            downloadFab.setImageResource(R.drawable.ic_download);
                            downloadFab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    startDownload();
                                }
                            });

                            statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_error));

                            statusText.setText(R.string.message_conf_error);

                            e.printStackTrace();
                            // Returns before the comparison, since there is no installed version
                            // to compare.
                            return;
                        }

                        String installVersion = packageInfo.versionName;
                        installVersionText.setText(installVersion);

                        // A negative result means the installed version is older; for example
                        // installed "1.9" against remote "1.10" compares 9 with 10 in the second
                        // part. The isFinishing check skips UI changes on an activity that is
                        // closing.
                        if (currentVersion != null && !currentVersion.isEmpty() && compareVersions(installVersion, currentVersion) < 0) {
                            if (!isFinishing()) {
                                if (updatePromptCount < 1)
                                    showHintBubble(getString(R.string.fab_info_update_title), getString(R.string.fab_info_update_message));

                                updatePromptCount++;

                                downloadFab.setImageResource(R.drawable.ic_update);
                                downloadFab.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startDownload();
                                    }
                                });

                                statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_new_releases));

                                statusText.setText(getString(R.string.message_conf_update));
                            }
                        }

                        Log.d("update", "Current version " + installVersion + " - Update version: " + currentVersion);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    // Compares dotted version names part by part, reading each part's leading digits (none reads as 0).
    private static int compareVersions(String first, String second) {
        // Missing parts count as 0, so "2" and "2.0" are equal. Parts are compared as numbers, so
        // "1.10" is newer than "1.9".
        String[] firstParts = first.split("\\."), secondParts = second.split("\\.");
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int result = Integer.compare(versionPart(firstParts, i), versionPart(secondParts, i));
            if (result != 0)
                return result;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int index) {
        // Keeps only the leading digits of the part, so "2-beta" reads as 2 and "rc1" reads as 0.
        // A digit run too long for an int makes parseInt throw NumberFormatException.
        String digits = index < parts.length ? parts[index].replaceAll("^(\\d*).*", "$1") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private void openApp() {
        startActivity(getPackageManager().getLaunchIntentForPackage(targetPackage));
    }

    private void showAboutDialog() {
        aboutDialog = new AlertDialog.Builder(this, R.style.DarkDialog).create();
        aboutDialog.setTitle(getString(R.string.app_name) + " v1.1");
        aboutDialog.setMessage(getString(R.string.about_message));
        aboutDialog.show();
    }

    private void showNetworkError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkDialog);

        builder.setMessage(R.string.network_error);

        builder.setPositiveButton(R.string.network_tryagain, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refreshUi();
            }
        });

        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Reads the download URL from the database only when a network is present. It then either
     * offers the cached APK through showInstallDialog or starts a new DownloadTask.
     */
    private void startDownload() {
        if (isNetworkAvailable()) {
            database.a("application")
                    .a("update-url")
                    .a(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String downloadUrl = (String) dataSnapshot.a();

                            String fileName = getFileNameFromUrl(String.valueOf(downloadUrl));
                            File cacheFile = new File(getExternalFilesDir(downloadDirName), fileName);

                            if (cacheFile.exists())
                                showInstallDialog(cacheFile, downloadUrl);
                            else
                                new DownloadTask().execute(downloadUrl);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
        } else {
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only when the package is found and its version name is not empty.
     */
    private boolean isAppInstalled() {
        try {
            String installVersion = getPackageManager().getPackageInfo(targetPackage, 0).versionName;
            return !installVersion.isEmpty();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shares the app name and the store listing address built from this app's own package name.
     */
    public void shareApp() {
        final String appPackageName = getApplicationContext().getPackageName();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.app_name) +
                        "\n" +
                        "https://play.google.com/store/apps/details?id=" +
                        appPackageName);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.app_name));

        startActivity(Intent.createChooser(shareIntent,
                getString(R.string.share_title)));
    }

    /**
     * Treats any active network as available, without checking that it can reach the internet.
     */
    public boolean isNetworkAvailable() {
        return ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }

    @Override
    public void onBackPressed() {
        final long currentBackPressTime = System.currentTimeMillis();

        // A second press within 2000 ms closes the activity. For example, presses at 10,000 and
        // 11,500 ms finish it, while a press at 12,500 ms only shows the toast again and restarts
        // the window.
        if (currentBackPressTime - lastBackPressTime > 2000) {
            lastBackPressTime = currentBackPressTime;
            Toast.makeText(getApplicationContext(), R.string.exit_message, Toast.LENGTH_SHORT).show();
        } else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Views are bound before refreshUi, because checkVersion writes to them as soon as the
        // version value arrives.
        mainLayout = findViewById(R.id.mainLayout);

        statusIcon = findViewById(R.id.statusIcon);

        installVersionText = findViewById(R.id.installVersion);
        updateVersionText = findViewById(R.id.updateVersion);
        statusText = findViewById(R.id.statusText);

        downloadFab = findViewById(R.id.fabDownload);

        refreshUi();

        initAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_share) {
            shareApp();
            return true;
        } else if (id == R.id.action_about) {
            showAboutDialog();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing every pending message stops the repeating version check while the activity is
        // not in the foreground.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the once-a-second loop right away, so checkVersion also runs on every return to
        // the activity.
        refreshHandler.sendEmptyMessage(0);
    }
}
