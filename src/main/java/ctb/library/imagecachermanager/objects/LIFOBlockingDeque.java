package ctb.library.imagecachermanager.objects;

import java.util.concurrent.LinkedBlockingDeque;

// a LIFO data type
public class LIFOBlockingDeque<E> extends LinkedBlockingDeque<E>{

	private static final long serialVersionUID = 3875541025522923612L;
	private int maximumSize;
	
	public LIFOBlockingDeque(int maximumSize) {
		super(maximumSize);
		this.maximumSize = maximumSize;
	}

	@Override
	public boolean offer(E e) {
		// Inserts at the head, so taking from the head yields the newest entry first. When the
		// deque is full, the oldest entries at the tail make room.
		while(!super.offerFirst(e)){
			super.pollLast();
		}
		while(size() > maximumSize){
			super.removeLast();
		}
		
		return true;
	}
	
	@Override
	public boolean add(E e) {
		// Unlike offer, this appends at the tail.
		super.add(e);
		while(size() > maximumSize){
			super.removeLast();
		}
		
		return true;
	}
}
