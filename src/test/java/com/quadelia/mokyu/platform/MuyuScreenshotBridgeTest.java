/*
 * Drives MuyuScreenshotBridge the way the engine and the platform would, and checks two things:
 * the outcome codes that EngineStandIn queues as "jobId=code", and the rows and files left in
 * MediaStoreStandIn. Each test gets a fresh store, plenty of free space and a set-up MuyuActivity.
 * It then calls start, cancel, a permission answer or the activity's destroy, and reads outcomes
 * in order through next. The codes the tests expect are 0 for a save, 1 for a denied or empty
 * permission answer, 2 when space runs out, 3 for other failures, and 4 for cancelled or imageless
 * jobs.
 */
package com.quadelia.mokyu.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MuyuScreenshotBridgeTest {

    /**
     * Used both as the expected permission request and as the names sent back in answer.
     */
    private static final String[] WRITE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MediaStoreStandIn store;
    private ActivityController<MuyuActivity> controller;
    private MuyuActivity activity;

    @Before
    public void setUp() {
        // OUTCOMES is static, so outcomes left over from an earlier test would otherwise be read
        // by next here.
        EngineStandIn.OUTCOMES.clear();
        // Registering under the media authority routes the bridge's resolver calls to this
        // in-memory store; its ids restart at 1 for each test.
        store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // 1 << 20 blocks is far more than any image here needs; the space test lowers it again.
        freeBlocks(1 << 20);
        controller = Robolectric.buildActivity(MuyuActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void saveWritesEachImageWhole() throws Exception {
        byte[] small = image(1000);
        byte[] large = image(600 * 1024);
        MuyuScreenshotBridge.start(activity, "a", small);
        MuyuScreenshotBridge.start(activity, "b", large);
        assertEquals("a=0", next());
        assertEquals("b=0", next());
        for (String id : new String[] {"a", "b"}) {
            ContentValues row = row(id);
            assertEquals("Pictures/CyberMokyu",
                    row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            // Comparing every byte catches a file cut short or written with chunks out of order.
            assertArrayEquals(id.equals("a") ? small : large,
                    Files.readAllBytes(MediaStoreStandIn.file(row).toPath()));
        }
    }

    @Test
    public void saveNeedsTheImageSizePlusOneMebibyteFree() throws Exception {
        // 257 blocks leave 256 blocks (1 MiB at 4096 bytes a block) plus one block. An image of
        // exactly one block fits, and one byte more gives 2 with no row kept.
        freeBlocks(257);
        MuyuScreenshotBridge.start(activity, "fits", image(ShadowStatFs.BLOCK_SIZE));
        assertEquals("fits=0", next());
        MuyuScreenshotBridge.start(activity, "full", image(ShadowStatFs.BLOCK_SIZE + 1));
        assertEquals("full=2", next());
        assertNull(row("full"));
    }

    @Test
    public void cancelWhileWritingDropsTheRowAndItsFile() throws Exception {
        // The first insert into a fresh store gets id 1, so this is the row the save creates.
        Uri uri = rowUri(1);
        File file = new File(Environment.getExternalStorageDirectory(),
                "Pictures/CyberMokyu/Mokyu-c.png");
        int[] writes = {0};
        // The stream writes through to the store's real file, then cancels the job from inside its
        // first write, so the cancel lands in the middle of a save.
        shadowOf(resolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FilterOutputStream(
                        new ParcelFileDescriptor.AutoCloseOutputStream(store.openFile(uri, "w"))) {
                    @Override
                    public void write(byte[] bytes, int offset, int length) throws IOException {
                        out.write(bytes, offset, length);
                        writes[0]++;
                        MuyuScreenshotBridge.cancel("c");
                    }
                };
            } catch (IOException exception) {
                throw new AssertionError(exception);
            }
        });
        MuyuScreenshotBridge.start(activity, "c", image(600 * 1024));
        // Only one write may happen. A second chunk after the cancel would raise writes[0] to 2.
        assertEquals("c=4", next());
        assertEquals("no chunk after the cancel", 1, writes[0]);
        // Waits for the save's cleanup to finish before checking that the row and the file are
        // gone.
        drainSaves();
        assertTrue(store.rows.isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void grantedPermissionResumesTheSave() throws Exception {
        // At SDK 28 the bridge asks for WRITE_EXTERNAL_STORAGE first, and no outcome arrives until
        // the answer does.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        byte[] bytes = image(1000);
        MuyuScreenshotBridge.start(activity, "p", bytes);
        assertArrayEquals(WRITE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(EngineStandIn.OUTCOMES.isEmpty());
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("p=0", next());
        ContentValues row = row("p");
        // At this SDK level the row carries a DATA path, and the file is read from there.
        assertArrayEquals(bytes,
                Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
    }

    @Test
    public void permissionRequestRules() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        MuyuScreenshotBridge.start(activity, "first", image(10));
        // Starting the same id while it is still live yields no outcome at all.
        MuyuScreenshotBridge.start(activity, "first", image(10));
        assertTrue("a live id is dropped", EngineStandIn.OUTCOMES.isEmpty());
        MuyuScreenshotBridge.start(activity, "second", image(10));
        // A new id while a request is still unanswered fails at once with 3 and does not queue.
        assertEquals("second=3", next());
        // An empty results array counts as a denial, so the parked first job reports 1.
        answer(activity);
        assertEquals("first=1", next());
        MuyuScreenshotBridge.start(activity, "third", image(10));
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("third=1", next());
        MuyuScreenshotBridge.start(activity, "parked", image(10));
        MuyuScreenshotBridge.cancel("parked");
        assertEquals("parked=4", next());
        // The cancelled job was already removed, so a later grant writes no row.
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(store.rows.isEmpty());
    }

    @Test
    public void destroyCancelsWaitingJobsAndFreesThePermission() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        MuyuScreenshotBridge.start(activity, "waiting", image(10));
        // Destroying the activity reports 4 for the parked job. The new activity's request shows
        // that the pending permission state was released.
        controller.pause().stop().destroy();
        assertEquals("waiting=4", next());
        ActivityController<MuyuActivity> other =
                Robolectric.buildActivity(MuyuActivity.class).setup();
        MuyuScreenshotBridge.start(other.get(), "next", image(10));
        assertNotNull(shadowOf(other.get()).getLastRequestedPermission());
        other.pause().stop().destroy();
        assertEquals("next=4", next());
    }

    @Test
    public void writeFailuresReportNoSpaceOrErrorAndDropTheRow() throws Exception {
        // The two saves get rows 1 and 2 in order. An IOException caused by ENOSPC maps to 2, and
        // any other IOException maps to 3.
        shadowOf(resolver()).registerOutputStream(rowUri(1), failing(
                new IOException(new ErrnoException("write", OsConstants.ENOSPC))));
        shadowOf(resolver()).registerOutputStream(rowUri(2), failing(new IOException("broken")));
        MuyuScreenshotBridge.start(activity, "nospace", image(10));
        assertEquals("nospace=2", next());
        MuyuScreenshotBridge.start(activity, "broken", image(10));
        assertEquals("broken=3", next());
        drainSaves();
        assertTrue(store.rows.isEmpty());
    }

    /**
     * Delivers the answer to the last permission request as the platform does, so that the
     * activity takes a new request afterwards.
     */
    private static void answer(MuyuActivity target, int... results) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, WRITE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // "@android:requestPermissions:" is the prefix Activity uses to route results to
        // onRequestPermissionsResult.
        shadowOf(target).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(target).getLastRequestedPermission().requestCode, Activity.RESULT_OK,
                data);
    }

    private static byte[] image(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Mixing in i / 251 breaks the 256-byte period of i * 31, so a chunk written twice or
            // in the wrong place changes the bytes.
            bytes[i] = (byte) (i * 31 + i / 251);
        }
        return bytes;
    }

    private static void freeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
                blocks, blocks, blocks);
    }

    private static String next() throws InterruptedException {
        // Gives null after 10 seconds, so a missing outcome fails the assertion instead of hanging
        // the test.
        return EngineStandIn.OUTCOMES.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Saves run one at a time in order, so once a job with no image reports, every earlier save
     * has finished, its cleanup included.
     */
    private void drainSaves() throws InterruptedException {
        // A null image is reported as 4. Because jobs run in order, this report means every
        // earlier job is done.
        MuyuScreenshotBridge.start(activity, "drain", null);
        assertEquals("drain=4", next());
    }

    private ContentResolver resolver() {
        return activity.getApplicationContext().getContentResolver();
    }

    private static Uri rowUri(long id) {
        return ContentUris.withAppendedId(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), id);
    }

    private ContentValues row(String jobId) {
        String name = "Mokyu-" + jobId + ".png";
        // Matches on the display name the bridge builds from the job id. It gives null when no row
        // exists, as the space test expects.
        return store.rows.values().stream()
                .filter(row -> name.equals(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)))
                .findFirst().orElse(null);
    }

    /**
     * Only write(int) is overridden. OutputStream's bulk write calls it for each byte, so the
     * first byte written throws.
     */
    private static OutputStream failing(IOException failure) {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw failure;
            }
        };
    }
}
