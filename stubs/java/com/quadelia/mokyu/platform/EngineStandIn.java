/*
 * Stand-in for the game's native engine, a host that is not rebuilt here. As a Robolectric shadow
 * of MuyuScreenshotBridge it receives each outcome that nativeResult would hand the engine and keeps
 * it in OUTCOMES as "jobId=code". Run as a test, it plays the engine's calls in the start run: it
 * launches MuyuActivity, starts one save per PNG file named in -Dpng=a.png,b.png (the job id is the
 * file's name without .png) and prints each outcome until none has come for a few seconds.
 */
package com.quadelia.mokyu.platform;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@Implements(MuyuScreenshotBridge.class)
@RunWith(RobolectricTestRunner.class)
public class EngineStandIn {

    public static final BlockingQueue<String> OUTCOMES = new LinkedBlockingQueue<>();

    @Implementation
    protected static void nativeResult(String jobId, int result) {
        OUTCOMES.add(jobId + "=" + result);
    }

    @Test
    public void run() throws Exception {
        String png = System.getProperty("png", "");
        if (png.isEmpty()) {
            throw new IllegalArgumentException(
                    "usage: mvn -B -q test -Dtest=EngineStandIn -Dpng=a.png,b.png");
        }
        File storage = new File("target/storage").getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        int blocks = (int) Math.min(Integer.MAX_VALUE,
                storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
                blocks, blocks, blocks);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        MuyuActivity activity = Robolectric.buildActivity(MuyuActivity.class).setup().get();
        for (String name : png.split(",")) {
            File file = new File(name);
            MuyuScreenshotBridge.start(activity, file.getName().replaceFirst("\\.png$", ""),
                    Files.readAllBytes(file.toPath()));
        }
        shadowOf(Looper.getMainLooper()).idle();
        String outcome;
        while ((outcome = OUTCOMES.poll(3, TimeUnit.SECONDS)) != null) {
            System.out.println(outcome);
        }
    }
}
