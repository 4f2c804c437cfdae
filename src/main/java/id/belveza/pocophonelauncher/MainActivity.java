/*
 * Main screen that downloads an APK, hands it to the package installer, opens an instruction
 * screen and shows ads. onCreate wires both buttons, loads a banner on a coin flip and always
 * loads an interstitial, which loadIntsAds may show later. A download click on Android 6.0 or
 * newer asks for all manifest permissions and then runs downloadPocoLauncher, which saves the file
 * to app-specific external storage and shows progress in a blocking dialog. The dialog and the
 * target file are fields because the download listener reads them after the method has returned.
 */
package id.belveza.pocophonelauncher;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btnDownload;
    private TextView btnInstruction;
    /**
     * Created in downloadPocoLauncher and updated or dismissed by the download listener callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * Set before the download starts, then read in completed() to build the install URI.
     */
    private File pocoFile;
    private AdView adView;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnDownload = findViewById(R.id.btn_download);
        btnInstruction = findViewById(R.id.btn_instruction);

        adView = findViewById(R.id.adView);

        btnDownload.setOnClickListener(this);
        btnInstruction.setOnClickListener(this);

        // The banner is requested only on a coin flip, so on about half of all launches the AdView
        // stays empty.
        if (DataManager.isShowAds()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        // The interstitial is loaded here so that isLoaded() can be true by the time loadIntsAds
        // runs, with an ad unit chosen at random.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(DataManager.getInterstitialId());
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_download:
                // Below API 23 (Android 6.0) no download happens; the user gets an explanatory
                // dialog and possibly an interstitial.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                    alertDialog.setMessage("Sorry, your device is not supported to install POCO Launcher. Poco Launcher required android 6.0 and above.");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog dialog = alertDialog.create();
                    dialog.show();

                    loadIntsAds();
                } else {
                    // onGranted runs only when every permission declared in the manifest is held,
                    // so downloadPocoLauncher never starts with a permission missing.
                    PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(MainActivity.this, new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            downloadPocoLauncher();
                        }

                        @Override
                        public void onDenied(String permission) {
                            Toast.makeText(getApplicationContext(), "Cannot install POCO Launcher, please grant permission.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }


                break;
            case R.id.btn_instruction:
                Intent intent = new Intent(getApplicationContext(), InstructionActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void downloadPocoLauncher() {
        String fileName = "pocolauncher.apk";
        String filePath = getExternalFilesDir(null).getAbsolutePath() + "/" + fileName;
        pocoFile = new File(filePath);

        // setup must come before getImpl() so the downloader has an application context.
        FileDownloader.setup(getApplicationContext());

        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage("Starting download  ...");
        progressDialog.setIndeterminate(true);
        // A non-cancelable, indeterminate dialog blocks the screen until completed() or error()
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        FileDownloader.getImpl().create("https://downloads.example/file/pocophone.apk")
                .setPath(filePath)
                .setListener(new FileDownloadLargeFileListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        // Integer division by 1,000,000 truncates: 2,500,000 of 10,000,000 bytes
                        // shows as "2 MB from 10 MB".
                        progressDialog.setMessage("Downloading " + soFarBytes / 1000000 + " MB from " + totalBytes / 1000000 + " MB");
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        progressDialog.dismiss();
                        // Installing apk

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // From Android 7.0 a file URI passed to another app is rejected, so a
                            // content URI is built through FileProvider. The authority string must
                            // match a provider declared for this app, and the read grant lets the
                            // installer open the file.
                            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "id.belveza.pocophonelauncher.provider", pocoFile);
                            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            intent.setData(contentUri);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } else {
                            // Before Android 7.0 a plain file URI works; the APK MIME type routes
                            // ACTION_VIEW to the package installer.
                            Uri apkUri = Uri.fromFile(pocoFile);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                        // The installer was started just above, so the interstitial, if shown,
                        // appears after that launch.
                        loadIntsAds();
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // The dialog is dismissed first, because being non-cancelable it would
                        // otherwise block the screen.
                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, "Cannot procced your request, please try again.", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }
                }).start();
    }

    private void loadIntsAds() {
        // Both conditions must hold, a fresh coin flip and a loaded ad, otherwise nothing is
        // shown.
        if (DataManager.isShowAds() && interstitialAd.isLoaded()) {
            // The total time is 1,000 ms and the tick interval is 10,000 ms, so onFinish shows the
            // ad after about one second.
            new CountDownTimer(1000, 10000) {
                public void onTick(long millisUntilFinished) {
                    // Do nothing
                }

                public void onFinish() {
                    interstitialAd.show();
                }
            }.start();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passing the results to PermissionsManager is what triggers the onGranted or onDenied
        // callback registered in onClick; without this forward neither runs.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
}
