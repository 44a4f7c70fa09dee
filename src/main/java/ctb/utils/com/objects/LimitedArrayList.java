/*
 * Bounds a copy-on-write list by inserting each added item at the front and dropping the tail once
 * the size passes maxCapacity.
 */
package ctb.utils.com.objects;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * CopyOnWriteArrayList inheritance with size limits
 * 
 */
public class LimitedArrayList<E> extends CopyOnWriteArrayList<E> {

    private static final long serialVersionUID = 4702269227470282729L;
    private int maxCapacity;
    private Object lockObject = new Object();

    public LimitedArrayList(int maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    @Override
    public boolean add(E object) {
        super.add(0, object);

        synchronized (lockObject) {
            // With maxCapacity 2, [B, A] plus C becomes [C, B, A], and then the last element is
            // dropped to give [C, B].
            if (this.size() > this.maxCapacity) {
                // remove last element from the list
                this.remove(this.size() - 1);
            }
            return true;
        }
    }
}
