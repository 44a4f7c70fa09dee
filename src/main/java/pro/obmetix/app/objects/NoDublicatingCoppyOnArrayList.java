/*
 * A CopyOnWriteArrayList with a front insert that skips elements already present. The inherited
 * add and addAll still accept duplicates.
 */
package pro.obmetix.app.objects;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class NoDublicatingCoppyOnArrayList<E> extends CopyOnWriteArrayList<E> {

	private static final long serialVersionUID = -8103788447990196830L;

	public NoDublicatingCoppyOnArrayList() {
		super();
	}

	public NoDublicatingCoppyOnArrayList(Collection<? extends E> collection) {
		super(collection);
	}

	/**
	 * Synchronizing makes the contains check and the insert one step with respect to other
	 * addToBegining calls on this list.
	 */
	public synchronized void addToBegining(E obj) {
		if (!this.contains(obj))
			this.add(0, obj);
	}

}
