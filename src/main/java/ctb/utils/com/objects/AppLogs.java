/*
 * Keeps one process-wide bounded list of LogObject entries. writeLog stores an entry and then has
 * it print itself, and the getters read the list back. Because LimitedArrayList inserts at the
 * front, index 0 is always the newest entry.
 */
package ctb.utils.com.objects;

/**
 * Singleton object for handle all application logs.
 */
public class AppLogs {

    private static AppLogs instance;
    private LimitedArrayList<LogObject> logList;

    /**
     * Constructor for new logs container.
     *
     * #param maxCount
     *            - current container size will not exceed provided value
     */
    private AppLogs(int maxCount) {
        logList = new LimitedArrayList<LogObject>(maxCount);
    }

    /**
     * Singleton access point to get logs manager object.
     *
     * #param maxCount
     *            - current container size will not exceed provided value
     * #returnLog manager object
     */
    public static AppLogs getInstance(int maxCount) {
        // The first call fixes the capacity; later calls return the same object and ignore their
        // maxCount.
        if (instance == null) {
            instance = new AppLogs(maxCount);
        }
        return instance;
    }

    /**
     * Writes log in logcat and log list.
     *
     * #param object
     */
    public void writeLog(LogObject object) {
        logList.add(object);
        object.writeLog();
    }

    /**
     * Getter for all log data from current logs container.
     *
     * #returnLog data
     */
    public String getLogListData() {
        StringBuilder builder = new StringBuilder();
        if (!logList.isEmpty()) {
            int listSize = logList.size();
            // Walks from the last index down, so the output runs oldest to newest: after writing A
            // then B the list is [B, A] and the result is "A\nB\n". An empty list gives an empty
            // string.
            for (int i = listSize - 1; i >= 0; i--) {
                builder.append(logList.get(i).getLogData());
                builder.append("\n");
            }
            return builder.toString();
        }
        return builder.toString();
    }

    /**
     * Getter for current log container size.
     *
     * #return Log container size
     */
    public int getTotalLogs() {
        return this.logList.size();
    }

    /**
     * Getter for log object on index from current log container.
     *
     * #param index
     *            of log object in container
     * #returnLog object on index from container
     */
    public LogObject getLogByIndex(int index) {
        // Index 0 is the most recent entry; an index at or past the size yields null instead of an
        // exception.
        return index >= this.logList.size() ? null : logList.get(index);
    }
}
