/*
 * Robolectric tests that click MainActivity's buttons and check the intent, toast, dialog or file
 * that results. The download cases share download(). It serves APK with a chosen status from a
 * local HTTP server and reroutes FileDownloader's connections there. It then gives the app an
 * in-process binder for FileDownloadService, clicks download, answers the permission request with
 * one result for every permission, and waits for the latest dialog to close. The binder sits in a
 * static field so that later tests reuse the first one.
 */
package id.belveza.pocophonelauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.view.ViewGroup;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Body the local server sends whatever the status, and the bytes the saved file must equal.
     */
    private static final byte[] APK = "served apk".getBytes();
    private static IBinder service;

    @Test
    public void startShowsBothButtons() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.findViewById(R.id.btn_download).isShown());
        assertTrue(activity.findViewById(R.id.btn_instruction).isShown());
    }

    @Test
    public void instructionButtonOpensInstructions() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_instruction).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), intent.getComponent().getClassName());
        InstructionActivity instructions = Robolectric.buildActivity(InstructionActivity.class, intent).setup().get();
        ViewGroup content = instructions.findViewById(android.R.id.content);
        assertEquals(instructions.getString(R.string.instruction_text), ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void grantedDownloadStartsInstaller() throws Exception {
        MainActivity activity = download(200, PackageManager.PERMISSION_GRANTED);
        // A 200 leaves the served bytes in pocolauncher.apk under the external files directory,
        // and the installer intent reaches that file through a content URI of the app's provider.
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getExternalFilesDir(null), "pocolauncher.apk").toPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("content://id.belveza.pocophonelauncher.provider/files/pocolauncher.apk", intent.getData().toString());
    }

    @Test
    public void refusedPermissionAsksForIt() throws Exception {
        download(200, PackageManager.PERMISSION_DENIED);
        assertEquals("Cannot install POCO Launcher, please grant permission.", ShadowToast.getTextOfLatestToast());
        // A denial stops before any dialog is shown, so download() skips its wait loop.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedDownloadAsksToTryAgain() throws Exception {
        // The 404 still carries a body, so only the status makes this a failure.
        MainActivity activity = download(404, PackageManager.PERMISSION_GRANTED);
        assertEquals("Cannot procced your request, please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void oldAndroidIsNotSupported() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Set after setup, so onCreate runs on the default SDK and only the click sees 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        activity.findViewById(R.id.btn_download).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sorry, your device is not supported"));
    }

    private MainActivity download(int status, int grant) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        // Rewrites that URL prefix to the local server, so MainActivity's download URL must start
        // with it for the request to land here.
        FileDownloader.setupOnApplicationOnCreate(RuntimeEnvironment.getApplication()).connectionCreator(
                url -> new FileDownloadUrlConnection(url.replace("https://downloads.example", "http://127.0.0.1:" + server.getAddress().getPort())));
        // FileDownloader stays bound to its first service for the whole JVM
        if (service == null) {
            service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get().onBind(null);
        }
        // Makes the app's bindService for this component return the stored binder directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FileDownloadService.SeparateProcessService.class), service);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btn_download).performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Pops the intent, if any, that the click started, so tests read only what follows the
        // permission answer.
        shadowOf(activity).getNextStartedActivity();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant);
        // Delivered straight to the activity, as the system would after the permission dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The download runs off the main thread: each round sleeps 50 ms of real time and runs
        // main-looper tasks due within 100 ms, for at most 200 rounds, about 10 s in all.
        for (int i = 0; dialog != null && dialog.isShowing() && i < 200; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        server.stop(0);
        return activity;
    }
}
