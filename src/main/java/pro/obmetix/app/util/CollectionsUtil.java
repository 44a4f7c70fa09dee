package pro.obmetix.app.util;

import java.util.Collections;
import java.util.List;

/**
 * Util class containing static methods to manipulate collections over widely
 * applied functionality.
 */
public class CollectionsUtil {

    private CollectionsUtil() {
    }

    /**
     * Inserts passed item to passed sorted list according to its order. If an
     * equal item is found, inserts at its position. Returned value is the index, where item has been added.
     * @param <T> generic displaying objects which are Comparable and we can
     * determine, which are greater and which are smaller.
     * @param list the list to be be inserted to.
     * @param item item to be added.
     * @return index where item has been added.
     */
    public static <T extends Comparable<T>> int addInOrder(List<T> list, T item) {
        // The list must already be sorted by compareTo, otherwise binarySearch's result is
        // undefined.
        int insertAt = 0;
        int index = Collections.binarySearch(list, item);
        if (index < 0) {
            // A miss returns -(insertion point) - 1, so -3 means insert at 2. With duplicates the
            // item goes before whichever equal element was found, which need not be the first.
            insertAt = -(index + 1);
        } else {
            insertAt = index;
        }
        list.add(insertAt, item);
        return insertAt;
    }
}
