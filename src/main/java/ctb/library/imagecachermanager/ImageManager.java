/*
 * Runs a singleton image-loading pipeline for views. Each request is either read from a disk LRU
 * cache or downloaded, then decoded, using three separate thread pools, and its outcome is posted
 * to the main thread so the requesting view can react. Workers report progress through the three
 * handleState overloads, which either pass the request to the next pool or turn the state into a
 * Message whose what is an IMAGE_MANAGER_REQUEST_STATE value. onActivityStart must run before
 * startDownload, which returns null while no instance exists. onActivityStop shuts the pools down,
 * closes the cache and drops the instance, while finished requests are recycled into a pool for
 * reuse.
 */
package ctb.library.imagecachermanager;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ctb.library.imagecachermanager.interfaces.AbstractViewMethods;
import ctb.library.imagecachermanager.interfaces.cache.ICacheMethods;
import ctb.library.imagecachermanager.interfaces.imagerequest.ImageDecodeListener;
import ctb.library.imagecachermanager.interfaces.imagerequest.ImageDownloadListener;
import ctb.library.imagecachermanager.interfaces.imagerequest.ReadFromCacheListener;
import ctb.library.imagecachermanager.objects.CacheParams;
import com.jakewharton.disklrucache.DiskLruCache;
import ctb.library.imagecachermanager.objects.ImageRequest;
import ctb.library.imagecachermanager.objects.LIFOBlockingDeque;
import ctb.library.imagecachermanager.objects.ThreadConnectionSettings;
import ctb.library.imagecachermanager.runnables.cache.InitCacheRunnable;
import ctb.library.imagecachermanager.threadpools.PausingThreadPool;
import ctb.library.imagecachermanager.utils.Utils;
import ctb.utils.com.utils.UtilsAPI;

import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The Handler built in the constructor is an anonymous inner class and so keeps a reference to
 * this manager; the annotation silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class ImageManager extends AbstractNetworkManager implements
        ICacheMethods {


    private static final boolean showLogs = false;

    public static final int DECODE_STARTED = 6;
    /**
     * Capacity of each of the three work deques when no ThreadConnectionSettings are given.
     */
    private static final int DEFAULT_QUEUE_SIZE = 15;
    /**
     * Keep-alive given to all three pools; combined with the millisecond unit below it means 100
     * ms.
     */
    private final static int KEEP_ALIVE_TIME = 100;
    public static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
    private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;
    /**
     * Message what for the cache-space prompt; 8 lies outside the -1 to 6 range of
     * IMAGE_MANAGER_REQUEST_STATE values, so the handler tests for it before decoding a state.
     */
    public final static int NO_CACHE_NEED_APROVE = 8;

    public static final int DISK_CACHE_INDEX = 0;
    /**
     * Set to false by showCacheProblemDialog.
     */
    public static boolean canContinue;
    public static final int TASK_COMPLETE = 7;
    // A static instance of ImageManager, used to track thread instances
    // for the life of an app
    private static ImageManager instance = null;
    /**
     * Parameters of the cache being set up; stored by addImageCache only when a new initialization
     * starts, read on the main thread for the responder, then disposed and nulled by
     * onActivityStop.
     */
    public CacheParams cacheParams;
    /**
     * Cache handed in through setDiskCache; canUseCache treats null or closed as unusable, and
     * onActivityStop closes and nulls it.
     */
    public DiskLruCache diskLruCache;
    /**
     * True while cache initialization or a removeFromCache call is using the cache; addImageCache
     * skips starting another initialization while it is set, and removeFromCache waits for it to
     * clear.
     */
    public boolean diskCacheStarted;
    /**
     * Monitor that removeFromCache waits on and notifies around diskCacheStarted; exposed through
     * getDiskCacheLock.
     */
    public final Object diskCacheLock;
    // A queue of Runnables for the image download pool
    private LinkedBlockingDeque<Runnable> mDownloadWorkQueue;
    // A queue of Runnables for the image decoding pool

    private LIFOBlockingDeque<Runnable> mDecodeWorkQueue;
    /**
     * Backing deque for readFromCacheExecutor, bounded by the same queue size as the other two.
     */
    private LinkedBlockingDeque<Runnable> mReadFromCacheWorkQueue;
    // A queue of tasks. Tasks are handed to a ThreadPool.
    private Queue<ImageRequest> mPhotoTaskWorkQueue;
    // A managed pool of background threads reading from the disk cache
    final private PausingThreadPool readFromCacheExecutor;

    // A handler object, used for deilvering messages back to the UI thread
    private Handler mHandler;
    public final static int READ_CACHE_STARTED = 3;
    public final static int READ_CACHE_COMPLETE = 4;
    public final static int READ_CACHE_FAILED = 5;


    /*
     * Creates a ImageManger consisting of a Cache object and Threadpool
     * objects.
     */
    private ImageManager(ThreadConnectionSettings tcs) {
        super();
        // One capacity is shared by all three work deques; settings, when present, override the
        // default of 15.
        int threadQueueSize = DEFAULT_QUEUE_SIZE;
        if (tcs != null) {
            threadQueueSize = tcs.getThreadQueueSize();
        }
        diskCacheStarted = false;
        diskCacheLock = new Object();
        mDownloadWorkQueue = new LIFOBlockingDeque<Runnable>(threadQueueSize);
        mDecodeWorkQueue = new LIFOBlockingDeque<Runnable>(threadQueueSize);
        mReadFromCacheWorkQueue = new LIFOBlockingDeque<Runnable>(
                threadQueueSize);

        // Unbounded pool of recycled ImageRequest objects, so offer in recycleTask never fails;
        // startDownload polls from it.
        mPhotoTaskWorkQueue = new LinkedBlockingQueue<ImageRequest>();

        // Download pool with 5 core and 10 maximum threads on its bounded deque; setWorkPaused
        // pauses and resumes it.
        downloadRequestExecutor = new PausingThreadPool(
                5, 10,
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDownloadWorkQueue);

        // Decode pool with a fixed 5 threads; since core equals maximum, the keep-alive never
        // applies, and a full decode deque makes execute throw RejectedExecutionException under
        // the default handler.
        decodeRequestExecutor = new ThreadPoolExecutor(
                5, 5,
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDecodeWorkQueue);
        // Cache-read pool sized like the download pool; startDownload feeds it when checkCache is
        // true.
        readFromCacheExecutor = new PausingThreadPool(
                5,
                10,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT, mReadFromCacheWorkQueue);

        // Bound to the main looper so every view callback and responder call below runs on the UI
        // thread, whichever pool thread posted the message.
        mHandler = new Handler(Looper.getMainLooper()) {

            /*
             * handleMessage() defines the operations to perform when the
             * Handler receives a new Message to process.
             */
            @Override
            public void handleMessage(Message inputMessage) {
                // Gets the image task from the incoming Message object.
                if (inputMessage.what == NO_CACHE_NEED_APROVE) {
                    // The message object is the available size boxed into a Long by
                    // showCacheProblemDialog; without params or a responder the prompt is dropped.
                    if (cacheParams != null && cacheParams.getResponder() != null) {
                        cacheParams.getResponder().onCannotInitCache((Long) inputMessage.obj);
                    }
                } else {
                    ImageRequest photoTask = (ImageRequest) inputMessage.obj;
                    // A request whose view is null is ignored and is not recycled.
                    AbstractViewMethods localView = photoTask.getPhotoView();

                    if (localView != null) {
                        String localURL = localView.getLocation();
                        // Results are delivered only while the view still points at this request's
                        // link; the test uses ==, a reference comparison, so a view rebound to
                        // another image ignores older messages.
                        if (photoTask.getImageLink() == localURL) {
                            // Unknown what values fall back to REQUEST_FAILED, which lands in the
                            // default branch and is reported as a failure.
                            IMAGE_MANAGER_REQUEST_STATE state = IMAGE_MANAGER_REQUEST_STATE
                                    .getStateByValue(inputMessage.what);
                            switch (state) {
                                case REQUEST_SUCCEED:
                                    localView.imageDownloadSucced();
                                    // Success and failure end the request, so it returns to the
                                    // pool; the started branch leaves it in use.
                                    recycleTask(photoTask);
                                    break;
                                case REQUEST_STARTED:
                                    localView.imageDownloadStarted();
                                    break;
                                default:
                                    localView.imageDownloadFailed(state);
                                    recycleTask(photoTask);
                                    break;
                            }
                        }

                    }
                }
            }

        };
    }

    /**
     * Called by download workers. The start and failure states become main-thread messages, and
     * any other state passes the request to the decode pool. For example, LOCAL_GENERAL_EXCEPTION
     * is posted as REQUEST_FAILED_NO_STORAGE (4) and REMOTE_GENERAL_EXCEPTION as
     * REQUEST_FAILED_NO_INTERNET (5).
     */
    public void handleState(ImageRequest photoTask,
                            ImageDownloadListener.DownloadImageStates state) {
        Message completeMessage;
        switch (state) {
            case DOWNLOAD_STARTED:
                completeMessage = mHandler.obtainMessage(
                        IMAGE_MANAGER_REQUEST_STATE.REQUEST_STARTED
                                .getStateValue(), photoTask);
                completeMessage.sendToTarget();
                break;
            case DOWNLOAD_CANCELED:
                completeMessage = mHandler.obtainMessage(
                        IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED_CANCELED
                                .getStateValue(), photoTask);
                completeMessage.sendToTarget();
                break;
            case LOCAL_GENERAL_EXCEPTION:
                completeMessage = mHandler.obtainMessage(
                        IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED_NO_STORAGE
                                .getStateValue(), photoTask);
                completeMessage.sendToTarget();
                break;
            case REMOTE_GENERAL_EXCEPTION:
                completeMessage = mHandler.obtainMessage(
                        IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED_NO_INTERNET
                                .getStateValue(), photoTask);
                completeMessage.sendToTarget();
                break;
            // BAD_IMAGE_SOURCE maps to value 2 and CAN_NOT_USE_CACHE to value 6; in the handler
            // each failure calls imageDownloadFailed with that state and recycles the request.
            case BAD_IMAGE_SOURCE:
                completeMessage = mHandler.obtainMessage(
                        IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED_BAD_URL
                                .getStateValue(), photoTask);
                completeMessage.sendToTarget();
                break;
            case CAN_NOT_USE_CACHE:
                completeMessage = mHandler.obtainMessage(
                        IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED_CAN_NOT_USE_CACHE
                                .getStateValue(), photoTask);
                completeMessage.sendToTarget();
                break;
            default:
                // A shut-down executor rejects new work, so once onActivityStop has begun the
                // request is reported as REQUEST_FAILED instead of being submitted.
                if (!decodeRequestExecutor.isShutdown() &&
                        !decodeRequestExecutor.isTerminated() &&
                        !decodeRequestExecutor.isTerminating()) {
                    decodeRequestExecutor
                            .execute(photoTask.getDecodeRunnable());
                } else {
                    completeMessage = mHandler.obtainMessage(
                            IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED
                                    .getStateValue(), photoTask);
                    completeMessage.sendToTarget();
                }
                break;
        }
    }

    /**
     * Called by cache-read workers. A failed read falls through to a download, any state other
     * than started or failed goes to decode, and started posts nothing.
     */
    public void handleState(ImageRequest photoTask,
                            ReadFromCacheListener.ReadCacheState state) {
        Message completeMessage;
        switch (state) {
            case READ_CACHE_STATE_STARTED:
                break;
            case READ_CACHE_STATE_FAILED:
                // The download pool gets the same shutdown check; if it is stopping, the view
                // receives REQUEST_FAILED.
                if (!downloadRequestExecutor.isShutdown() &&
                        !downloadRequestExecutor.isTerminated() &&
                        !downloadRequestExecutor.isTerminating()) {
                    downloadRequestExecutor
                            .execute(photoTask.getDownloadRunnable());
                } else {
                    completeMessage = mHandler.obtainMessage(
                            IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED
                                    .getStateValue(), photoTask);
                    completeMessage.sendToTarget();
                }
                break;
            default:
                if (!decodeRequestExecutor.isShutdown() &&
                        !decodeRequestExecutor.isTerminated() &&
                        !decodeRequestExecutor.isTerminating()) {
                    decodeRequestExecutor
                            .execute(photoTask.getDecodeRunnable());
                } else {
                    completeMessage = mHandler.obtainMessage(
                            IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED
                                    .getStateValue(), photoTask);
                    completeMessage.sendToTarget();
                }
                break;
        }
    }

    /**
     * Called by decode workers, the last stage: failure posts REQUEST_FAILED, and any state other
     * than started posts REQUEST_SUCCEED. Both make the handler recycle the request.
     */
    public void handleState(ImageRequest photoTask, ImageDecodeListener.DecodeDataState state
    ) {
        Message completeMessage;
        switch (state) {
            case DECODE_STATE_STARTED:
                break;
            case DECODE_STATE_FAILED:
                completeMessage = mHandler.obtainMessage(
                        IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED
                                .getStateValue(), photoTask);
                completeMessage.sendToTarget();
                break;
            default:
                completeMessage = mHandler.obtainMessage(
                        IMAGE_MANAGER_REQUEST_STATE.REQUEST_SUCCEED
                                .getStateValue(), photoTask);
                completeMessage.sendToTarget();
                break;
        }

    }


    /**
     * Resets the request and puts it back for startDownload to reuse; after onActivityStop the
     * pool is null and the request is simply dropped.
     */
    protected void recycleTask(ImageRequest photoTask) {
        photoTask.recycle();
        if (mPhotoTaskWorkQueue != null) {
            mPhotoTaskWorkQueue.offer(photoTask);
        }
    }


    /*
     * Returns the ImageManager object
     */
    public static ImageManager onActivityStart(CacheParams cacheParams) {

        /*
         * Checks if the singleton has already been defined.
         */
        if (instance == null) {
            // Thread settings are read only when the singleton is first built, so later calls keep
            // the existing pools; cacheParams must be non-null here because it is dereferenced.
            instance = new ImageManager(cacheParams.getThreadSettings());
        }
        // Runs on every start so that a missing or closed cache is initialized again.
        addImageCache(cacheParams);
        return instance;

    }

    /**
     * Teardown order is the pools first, then the cache, the work queues, the params, and finally
     * the instance reference.
     */
    public static void onActivityStop() {
        if (instance != null) {

            // Each runnable returned by shutdownNow is run on a fresh thread that is interrupted
            // right after start().
            List<Runnable> liRe = instance.readFromCacheExecutor
                    .shutdownNow();
            for (Runnable runnable : liRe) {
                Thread t = new Thread(runnable);
                t.start();
                t.interrupt();
            }
            liRe = instance.downloadRequestExecutor
                    .shutdownNow();
            for (Runnable runnable : liRe) {
                Thread t = new Thread(runnable);
                t.start();
                t.interrupt();
            }
            liRe = instance.decodeRequestExecutor.shutdownNow();
            for (Runnable runnable : liRe) {
                Thread thread = new Thread(runnable);
                thread.start();
                thread.interrupt();
            }
            // A failing close is only printed, so teardown still goes on to clear the queues.
            try {
                if (instance.diskLruCache != null) {
                    instance.diskLruCache.close();
                    instance.diskLruCache = null;
                }
            } catch (IOException ec) {
                ec.printStackTrace();
            }
            // Nulling the queue fields is what recycleTask and cancelAll check to know the manager
            // has stopped.
            if (instance.mReadFromCacheWorkQueue != null) {
                instance.mReadFromCacheWorkQueue.clear();
                instance.mReadFromCacheWorkQueue = null;
            }
            if (instance.mDownloadWorkQueue != null) {
                instance.mDownloadWorkQueue.clear();
                instance.mDownloadWorkQueue = null;
            }
            if (instance.mDecodeWorkQueue != null) {
                instance.mDecodeWorkQueue.clear();
                instance.mDecodeWorkQueue = null;
            }
            if (instance.mPhotoTaskWorkQueue != null) {
                instance.mPhotoTaskWorkQueue.clear();
                instance.mPhotoTaskWorkQueue = null;
            }
            if (instance.cacheParams != null)
                instance.cacheParams.dispose();
            instance.cacheParams = null;
        }
        ImageManager.cancelAll();
        // With instance null, startDownload returns null, and the next onActivityStart builds new
        // pools, since a shut-down executor cannot be restarted.
        instance = null;
    }

    /**
     * Requires the singleton to exist: instance is dereferenced in the log call before any check.
     */
    private static void addImageCache(CacheParams cacheParams) {
        UtilsAPI.logI(showLogs, UtilsAPI.prepareLog(ImageManager.class,
                "addImageCache " + instance.diskCacheStarted
                        + " " + instance.canUseCache() + " " + cacheParams));
        // Nothing happens when an initialization or removal is running or an open cache exists.
        // Otherwise, for non-null params, the flag is set before InitCacheRunnable starts on its
        // own thread, so a later call sees the flag and does not start a second initialization.
        if (instance.diskCacheStarted
                || instance.canUseCache()) {
            /*
             * we got cache: if state is true then init cache is in works if we
             * can use cache then let it use it
             */
        } else {
            if (cacheParams != null) {
                instance.cacheParams = cacheParams;
                instance.diskCacheStarted = true;
                InitCacheRunnable init = new InitCacheRunnable(
                        cacheParams, instance);
                Thread initThread = new Thread(init);
                initThread.start();
            }
        }
    }

    /*
     * Queues a request for the given view, reading from the cache first when
     * checkCache is set
     */
    public static ImageRequest startDownload(AbstractViewMethods cellView,
                                             boolean checkCache) {
        // Logs when no manager exists; the method then returns null below.
        if (instance == null)
            UtilsAPI.logD(showLogs, UtilsAPI.prepareLog(ImageManager.class, "in if startDownload " + instance))
            ;
        // Gets a task from the pool of tasks, returning null if the pool is
        // empty
        ImageRequest downloadTask;
        if (instance != null) {
            downloadTask = instance.mPhotoTaskWorkQueue.poll();

            // If the queue was empty, create a new task instead.
            if (null == downloadTask) {
                downloadTask = new ImageRequest();
            }

            // Initializes the task
            downloadTask.initializeDownloaderTask(instance, cellView,
                    checkCache);

            // With checkCache the request starts with a cache read and only downloads after
            // READ_CACHE_STATE_FAILED; without it, it goes straight to the download pool.
            if (checkCache) {
                instance.readFromCacheExecutor.execute(downloadTask
                        .getReadFromCacheRunnable());
            } else {
                instance.downloadRequestExecutor.execute(downloadTask
                        .getDownloadRunnable());
            }

            // Callers keep this request to pass to removeDownload later.
            return downloadTask;
        }

        return null;

    }

    /**
     * Cancels all of the current tasks in the queue.
     */
    public static void cancelAll() {
        // Does nothing once onActivityStop has nulled the pool; the array is a snapshot, so
        // changes to the queue during the loop are not seen.
        if (instance != null && instance.mPhotoTaskWorkQueue != null) {

        /*
         * Creates an array of tasks that's the same size as the task work
         * queue
         */
            ImageRequest[] taskArray = new ImageRequest[instance.mPhotoTaskWorkQueue
                    .size()];

        /* populates the array with the task objects in the queue */
            instance.mPhotoTaskWorkQueue.toArray(taskArray);

        // Stores the array length in order to iterate over the array
            int taskArraylen = taskArray.length;

        /*
         * Locks on the singleton to ensure that other processes aren't
         * mutating Threads, then iterates over the array of tasks and
         * interrupts the task's current Thread.
         */
            synchronized (instance) {

            // Iterates over the array of tasks
                for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {

                /*
                 * Gets the task's current thread
                 */
                    ImageRequest request = taskArray[taskArrayIndex];
                    Thread thread = request.getCurrentThread();

                // if the Thread exists, post an interrupt to it
                    if (null != thread) {
                        thread.interrupt();
                    }
                }
            }
        }
    }

    /**
     * Cancels a request only while its link still equals pictureURL by content, so a request
     * already reused for another link is left alone. Its running thread is interrupted, and its
     * runnables are removed from all three pools if still queued.
     */
    public static void removeDownload(ImageRequest downloaderTask,
                                      String pictureURL) {
        if (instance != null && downloaderTask != null) {

            if (downloaderTask.getImageLink().equals(pictureURL)) {
                synchronized (instance) {

                    Thread thread = downloaderTask.getCurrentThread();
                    if (null != thread) {
                        thread.interrupt();
                    }
                }

                instance.downloadRequestExecutor.remove(downloaderTask
                        .getDownloadRunnable());
                instance.readFromCacheExecutor
                        .remove(downloaderTask.getReadFromCacheRunnable());
                instance.decodeRequestExecutor.remove(downloaderTask.getDecodeRunnable());
            }
        }
    }

    /**
     * Deletes the entry keyed by Utils.hashKeyForDisk(pictureURL) on a new maximum-priority
     * thread, so the caller never blocks on the cache lock.
     */
    public static void removeFromCache(final String pictureURL) {
        if (instance != null) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    Object lockObject = instance.getDiskCacheLock();
                    synchronized (lockObject) {
                        // Waits while an initialization or another removal holds the flag; the
                        // while loop rechecks after each wake-up because notifyAll wakes every
                        // waiter.
                        while (instance.isCacheWorkStarted()) {
                            try {
                                lockObject.wait();
                            } catch (InterruptedException e) {
                                // On interrupt the removal is abandoned, and notifyAll passes the
                                // wake-up on to other waiters before returning.
                                lockObject.notifyAll();
                                Thread.interrupted();
                                return;

                            }
                        }

                        try {
                            // Claims the flag while holding the lock, so other removals wait and
                            // addImageCache skips initializing while the entry is removed.
                            instance.setDiskCacheStarted(true);
                            DiskLruCache diskcache = instance
                                    .getDiskCache();
                            // A missing or closed cache is turned into an IOException so it shares
                            // the catch below.
                            if (diskcache == null || diskcache.isClosed())
                                throw new IOException();
                            diskcache.remove(Utils
                                    .hashKeyForDisk(pictureURL));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Runs after success and after an IOException alike, so waiters in the
                        // loop above are released in both cases.
                        instance
                                .setDiskCacheStarted(false);
                        lockObject.notifyAll();
                    }
                }
            });
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }


    @Override
    public void setDiskCache(DiskLruCache diskCache) {
        this.diskLruCache = diskCache;
    }

    @Override
    public void setDiskCacheStarted(boolean started) {
        this.diskCacheStarted = started;
    }

    @Override
    public DiskLruCache getDiskCache() {
        return diskLruCache;
    }

    /**
     * Open means non-null and not closed; addImageCache uses this to skip a new initialization.
     */
    private boolean canUseCache() {
        return (diskLruCache != null && !diskLruCache.isClosed());
    }

    @Override
    public Object getDiskCacheLock() {
        return diskCacheLock;
    }

    /**
     * Restarts initialization with the stored params; it does nothing if they are null or if a
     * cache is open or being set up.
     */
    @Override
    public void initCache() {
        addImageCache(cacheParams);
    }

    /**
     * Pauses or resumes only the cache-read and download pools; the decode pool keeps running, so
     * requests already past those stages still finish.
     */
    public void setWorkPaused(boolean workPuase) {
        if (workPuase) {
            readFromCacheExecutor.pause();
            downloadRequestExecutor.pause();
        } else {
            readFromCacheExecutor.resume();
            downloadRequestExecutor.resume();
        }
    }

    @Override
    public boolean isCacheWorkStarted() {
        return diskCacheStarted;
    }

    @Override
    public void showCacheProblemDialog(long avilableSize) {
        canContinue = false;
        // The long is boxed into a Long message object, which the main-thread handler casts back
        // and passes to the responder.
        mHandler.obtainMessage(NO_CACHE_NEED_APROVE, avilableSize)
                .sendToTarget();
    }

    /**
     * Values carried as Message.what from handleState to the main-thread handler: -1 is success, 0
     * is started, and 1 to 6 are failures.
     */
    public enum IMAGE_MANAGER_REQUEST_STATE {
        REQUEST_SUCCEED(-1), REQUEST_STARTED(0), REQUEST_FAILED(1), REQUEST_FAILED_BAD_URL(
                2), REQUEST_FAILED_CANCELED(3), REQUEST_FAILED_NO_STORAGE(4), REQUEST_FAILED_NO_INTERNET(
                5), REQUEST_FAILED_CAN_NOT_USE_CACHE(6);
        private int stateValue;

        private IMAGE_MANAGER_REQUEST_STATE(int state) {
            this.stateValue = state;
        }

        public int getStateValue() {
            return stateValue;
        }

        /**
         * Linear search over the eight constants; an unknown value such as 7 maps to
         * REQUEST_FAILED.
         */
        public static IMAGE_MANAGER_REQUEST_STATE getStateByValue(int state) {
            for (IMAGE_MANAGER_REQUEST_STATE state_enum : values()) {
                if (state_enum.getStateValue() == state) {
                    return state_enum;
                }
            }
            return REQUEST_FAILED;
        }
    }

}
