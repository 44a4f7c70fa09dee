/*
 * Captures one log message together with its console flag, mode and optional throwable, and
 * replays it through UtilsAPI's level-specific log methods when writeLog is called. Every
 * constructor chains into the five-argument one, which prepares the text once through
 * UtilsAPI.prepareLog. getLogData returns that prepared text and writeLog prints it. AppLogs
 * stores these objects and calls writeLog after adding each one.
 */
package ctb.utils.com.objects;

import ctb.utils.com.utils.UtilsAPI;

/**
 * Storage object for all information about application behavior.
 * Inside object provides methods for add all log data in multiple modes.
 */
public class LogObject {

    private String logData;
    private boolean writeOnConsole;
    private LOG_MODE logMode;
    private Throwable thr;

    /**
     * Modes for object work:
     * INFO(write to console by Log.i),
     * WARN(write to console by Log.w),
     * DEBUG(write to console by Log.d),
     * ERROR(write to console by Log.e).
     */
    public enum LOG_MODE {
        INFO, WARN, DEBUG, ERROR
    }

    /**
     * Constructor for object to write on console.
     * Default mode is DEBUG.
     *
     * #param objClass
     * #param logData
     */
    public LogObject(Class<?> objClass, String... logData) {
        // The null selects the Throwable overload, so this form gets no throwable, writeOnConsole
        // false and DEBUG mode.
        this(objClass, null, logData);
    }

    /**
     * Constructor for object to write on console.
     * Default mode is DEBUG.
     *
     * #param objClass
     *            - log owner class
     * #param writeOnConsole
     *            - flag to write log on console
     * #param logData
     *            - log information
     */
    public LogObject(Class<?> objClass, boolean writeOnConsole,
            String... logData) {
        // Fixes DEBUG mode and no throwable; the caller chooses only writeOnConsole.
        this(objClass, null, writeOnConsole, LOG_MODE.DEBUG, logData);
    }

    /**
     * Constructor for object to write on console.
     *
     * #param objClass
     *            - log owner class
     * #param writeOnConsole
     *            - flag to write log on console
     * #param mode
     *            - write on console mode
     * #param logData
     *            - log information
     */
    public LogObject(Class<?> objClass, boolean writeOnConsole,
            LOG_MODE mode, String... logData) {
        this(objClass, null, writeOnConsole, mode, logData);
    }

    /**
     * Constructor for object to write on console
     * Default mode is DEBUG
     *
     * #param objClass
     *            - log owner class
     * #param thr
     *            - exception with error data
     * #param logData
     *            - log information
     */
    public LogObject(Class<?> objClass, Throwable thr, String... logData) {
        // Here writeOnConsole is false and the mode is DEBUG. The throwable is kept, but writeLog
        // never passes it on, because only the ERROR branch uses it.
        this(objClass, thr, false, LOG_MODE.DEBUG, logData);
    }

    /**
     * Constructor for object to write on console.
     *
     * #param objClass
     *            - log owner class
     * #param thr
     *            - exception with error data
     * #param writeOnConsole
     *            - flag to write log on console
     * #param mode
     *            - mode selected for write on console
     * #param logData
     *            - log information
     */
    public LogObject(Class<?> objClass, Throwable thr,
            boolean writeOnConsole, LOG_MODE mode, String... logData) {
        // The text is prepared here once; writeLog and getLogData both reuse this result and not
        // the raw strings.
        this.logData = UtilsAPI.prepareLog(objClass, logData);
        this.writeOnConsole = writeOnConsole;
        this.logMode = mode;
        this.thr = thr;
    }

    /**
     * Method for write log data on console.
     */
    public void writeLog() {
        // INFO has no case of its own and reaches the default branch; every branch forwards
        // writeOnConsole unchanged.
        switch (logMode) {
        case WARN:
            UtilsAPI.logW(this.writeOnConsole, logData);
            break;
        case DEBUG:
            UtilsAPI.logD(this.writeOnConsole, logData);
            break;
        case ERROR:
            // An ERROR entry without a throwable uses the two-argument logE; with one, the
            // throwable is passed along too.
            if (thr == null) {
                UtilsAPI.logE(this.writeOnConsole, logData);
            } else {
                UtilsAPI.logE(this.writeOnConsole, thr, logData);
            }
            break;
        default:
            UtilsAPI.logI(this.writeOnConsole, logData);
            break;
        }
    }

    /**
     * Getter for local log data.
     *
     * #returnLog data
     */
    public String getLogData() {
        return this.logData;
    }
}
