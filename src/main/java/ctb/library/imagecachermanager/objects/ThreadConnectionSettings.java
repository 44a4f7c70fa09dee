/*
 * Holds one queue size, taken at construction from the pool-size argument.
 */
package ctb.library.imagecachermanager.objects;

public class ThreadConnectionSettings {
	
	private int threadQueueSize;
	
	public ThreadConnectionSettings(int threadPoolSize) {
		this.threadQueueSize = threadPoolSize;
	}

	public int getThreadQueueSize() {
		return threadQueueSize;
	}

}
