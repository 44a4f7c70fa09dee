/*
 * An ArrayList that refuses an element already present, judged by contains and therefore by
 * equals, so each add scans the whole list.
 */
package pro.obmetix.app.objects;

import java.util.ArrayList;
import java.util.Collection;

public class NoDublicatingArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = -8103788447990196830L;

	public NoDublicatingArrayList() {
		super();
	}


	public NoDublicatingArrayList(Collection<? extends E> collection) {
		super(collection);
	}

	/**
	 * Routing through add also drops duplicates inside the incoming collection. The result is true
	 * if at least one element was added.
	 */
	@Override
	public boolean addAll(Collection<? extends E> collection) {
		boolean changed = false;
		for (E obj : collection) {
			changed |= add(obj);
		}
		return changed;
	}

	/**
	 * Inserts at index 0 only when the element is absent.
	 */
	public void addToBegining(E obj) {
		if (!this.contains(obj))
			this.add(0, obj);
	}

	@Override
	public boolean add(E obj) {
		return (this.contains(obj)) ? false : super.add(obj);
	}

}
