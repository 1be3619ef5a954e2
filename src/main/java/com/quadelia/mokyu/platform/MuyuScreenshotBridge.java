/*
 * Saves a PNG byte array into the shared Pictures collection on a background thread and reports
 * one integer outcome per job id through a native callback. start registers the job in a shared
 * map. On the UI thread it then either requests the storage write permission, on API 28 and below
 * only, or hands the job to a single-thread executor. permissions resumes a job parked on that
 * request once the platform answers. cancel and destroyed set a job's cancelled flag, which the
 * save loop checks between chunks, and ScreenshotJob.complete makes sure each job reports exactly
 * once.
 */
package com.quadelia.mokyu.platform;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MuyuScreenshotBridge {

    /**
     * Matched in permissions so that results for unrelated permission requests are ignored.
     */
    private static final int PERMISSION_REQUEST = 61742;
    /**
     * These outcome values are what nativeResult receives for each job.
     */
    private static final int SAVE_SUCCESS = 0;
    private static final int SAVE_DENIED = 1;
    private static final int SAVE_NO_SPACE = 2;
    private static final int SAVE_ERROR = 3;
    private static final int SAVE_CANCELLED = 4;

    /**
     * A single thread, so saves run one at a time in submission order.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Keyed by job id, which lets start drop a second request whose id is still live.
     */
    private static final ConcurrentHashMap<String, ScreenshotJob> JOBS =
            new ConcurrentHashMap<>();
    /**
     * Only one permission request can be outstanding; this holds the id of the job waiting on it,
     * and permissionOwner always changes together with it.
     */
    private static volatile String permissionJob;
    private static volatile WeakReference<Activity> permissionOwner =
            new WeakReference<>(null);

    private MuyuScreenshotBridge() {
    }

    public static void start(Activity activity, String jobId, byte[] imageBytes) {
        ScreenshotJob job = new ScreenshotJob(activity, jobId, imageBytes);
        // A duplicate id returns without reporting anything, and the existing job carries on.
        if (JOBS.putIfAbsent(jobId, job) != null) {
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                // Checked again here because the activity may finish or the job may be cancelled
                // before this runnable reaches the UI thread.
                if (job.cancelled.get() || activity.isFinishing() || activity.isDestroyed()) {
                    job.complete(SAVE_CANCELLED);
                    return;
                }
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    int permission = activity.checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        // A second job needing the permission while a request is pending fails
                        // with SAVE_ERROR instead of waiting in a queue.
                        if (permissionJob != null) {
                            job.complete(SAVE_ERROR);
                            return;
                        }
                        permissionJob = jobId;
                        permissionOwner = new WeakReference<>(activity);
                        activity.requestPermissions(new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, PERMISSION_REQUEST);
                        // The job stays in JOBS, and permissions picks it up again by id.
                        return;
                    }
                }
                IO.execute(() -> save(job));
            } catch (RuntimeException exception) {
                // Clears the pending slot only if this job claimed it, so a failed request cannot
                // leave a stale slot that blocks later jobs.
                if (jobId.equals(permissionJob)) {
                    permissionJob = null;
                    permissionOwner = new WeakReference<>(null);
                }
                job.complete(exception instanceof SecurityException
                        ? SAVE_DENIED
                        : SAVE_ERROR);
            }
        });
    }

    /**
     * Reports only for a job parked on the permission request, which permissions can no longer
     * find; any other job sees the flag and reports SAVE_CANCELLED itself.
     */
    public static void cancel(String jobId) {
        ScreenshotJob job = JOBS.remove(jobId);
        if (job != null) {
            job.cancelled.set(true);
            job.imageBytes = null;
            if (jobId.equals(permissionJob)) {
                job.complete(SAVE_CANCELLED);
            }
        }
    }

    /**
     * Clears the permission slot if this activity owns it, then cancels and reports every job
     * started from it. The map's iterator tolerates complete removing entries during the loop.
     */
    public static void destroyed(Activity activity) {
        if (permissionOwner.get() == activity) {
            permissionJob = null;
            permissionOwner = new WeakReference<>(null);
        }
        for (ScreenshotJob job : JOBS.values()) {
            if (job.activityRef.get() == activity) {
                job.cancelled.set(true);
                job.imageBytes = null;
                job.complete(SAVE_CANCELLED);
            }
        }
    }

    public static void permissions(
            Activity activity,
            int request,
            String[] permissions,
            int[] results
    ) {
        // Identity comparison, so a result delivered to a different activity instance is ignored.
        if (request != PERMISSION_REQUEST || permissionOwner.get() != activity) {
            return;
        }
        String jobId = permissionJob;
        // The slot is freed before any outcome, so a new job can request the permission at once.
        permissionJob = null;
        permissionOwner = new WeakReference<>(null);
        ScreenshotJob job = jobId == null ? null : JOBS.get(jobId);
        if (job == null) {
            return;
        }
        if (job.cancelled.get()) {
            job.complete(SAVE_CANCELLED);
            return;
        }
        // An empty results array, as when the request is interrupted, counts as denied.
        if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED) {
            job.complete(SAVE_DENIED);
            return;
        }
        IO.execute(() -> save(job));
    }

    /**
     * Runs on the IO thread: inserts a MediaStore row, streams the bytes into it, then publishes
     * it. On any failure the finally block deletes the row and any file it left behind.
     */
    private static void save(ScreenshotJob job) {
        ContentResolver resolver = job.appContext.getContentResolver();
        Uri uri = null;
        File file = null;
        boolean success = false;
        try {
            // Read once into a local, so clearing job.imageBytes later cannot break the write
            // loop; from here on, cancellation is seen only through the flag.
            byte[] bytes = job.imageBytes;
            if (job.cancelled.get() || bytes == null) {
                job.complete(SAVE_CANCELLED);
                return;
            }
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Requires 1 MiB of headroom, computed in long: a 3,000,000-byte image needs at least
            // 4,048,576 available bytes.
            if (stat.getAvailableBytes() < bytes.length + (1024L * 1024L)) {
                job.complete(SAVE_NO_SPACE);
                return;
            }

            String name = "Mokyu-" + job.jobId + ".png";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            Uri collection;
            // From API 29 the entry goes under a relative path and is hidden by IS_PENDING until
            // it is published at the end. Earlier versions create the directory and pass the
            // absolute file path in the DATA column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                collection = MediaStore.Images.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY);
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/CyberMokyu");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            } else {
                File directory = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES),
                        "CyberMokyu");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Directory unavailable");
                }
                file = new File(directory, name);
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("MediaStore insert failed");
            }
            try (OutputStream out = resolver.openOutputStream(uri, "w")) {
                if (out == null) {
                    throw new IOException("MediaStore stream unavailable");
                }
                // Write in chunks so a cancellation is noticed between them.
                int offset = 0;
                while (offset < bytes.length) {
                    if (job.cancelled.get()) {
                        // InterruptedException serves as the cancel signal and is caught below,
                        // which reports SAVE_CANCELLED and triggers cleanup.
                        throw new InterruptedException();
                    }
                    // Chunks are at most 256 KiB, so a 600 KiB image is written as 256, 256 and 88
                    // KiB.
                    int requested = Math.min(256 * 1024, bytes.length - offset);
                    out.write(bytes, offset, requested);
                    offset += requested;
                }
                out.flush();
            }
            // A cancel that lands during the last chunk or the flush still discards the entry.
            if (job.cancelled.get()) {
                throw new InterruptedException();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues publish = new ContentValues();
                publish.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Anything other than exactly one updated row counts as failure, and the pending
                // entry is deleted.
                if (resolver.update(uri, publish, null, null) != 1) {
                    throw new IOException("MediaStore publish failed");
                }
            }
            // Set before complete, so the finally block keeps the saved entry.
            success = true;
            job.complete(SAVE_SUCCESS);
        } catch (SecurityException exception) {
            job.complete(SAVE_DENIED);
        } catch (InterruptedException exception) {
            job.complete(SAVE_CANCELLED);
        } catch (Exception exception) {
            // Walks the whole cause chain, so a disk-full errno wrapped inside an IOException
            // still reports SAVE_NO_SPACE.
            boolean noSpace = false;
            Throwable current = exception;
            while (current != null) {
                if (current instanceof ErrnoException
                        && ((ErrnoException) current).errno == OsConstants.ENOSPC) {
                    noSpace = true;
                }
                current = current.getCause();
            }
            job.complete(noSpace ? SAVE_NO_SPACE : SAVE_ERROR);
        } finally {
            if (!success) {
                if (uri != null) {
                    try {
                        resolver.delete(uri, null, null);
                    } catch (Exception ignored) {
                    }
                }
                // Before API 29 a file may exist on disk even when the row insert or write failed.
                if (file != null && file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
    }

    static void reportResult(String jobId, int result) {
        nativeResult(jobId, result);
    }

    /**
     * Returns the live map itself, not a snapshot.
     */
    static ConcurrentHashMap<String, ScreenshotJob> jobs() {
        return JOBS;
    }

    private static native void nativeResult(String jobId, int result);

    /**
     * One per save request. It holds the application context strongly so the resolver works after
     * the activity is gone, and the activity weakly so destroyed can match jobs without keeping it
     * alive.
     */
    private static final class ScreenshotJob {
        final String jobId;
        final Context appContext;
        final WeakReference<Activity> activityRef;
        final AtomicBoolean cancelled = new AtomicBoolean();
        final AtomicBoolean finished = new AtomicBoolean();
        volatile byte[] imageBytes;

        ScreenshotJob(Activity activity, String jobId, byte[] imageBytes) {
            this.jobId = jobId;
            this.appContext = activity.getApplicationContext();
            this.activityRef = new WeakReference<>(activity);
            this.imageBytes = imageBytes;
        }

        /**
         * compareAndSet lets only the first caller report, whether it runs on the UI or the IO
         * thread. remove(jobId, this) deletes the entry only if it still maps to this instance, so
         * a newer job with the same id is left untouched.
         */
        void complete(int result) {
            if (!finished.compareAndSet(false, true)) {
                return;
            }
            JOBS.remove(jobId, this);
            imageBytes = null;
            reportResult(jobId, result);
        }
    }
}
