package ctb.library.imagecachermanager;

import ctb.library.imagecachermanager.threadpools.PausingThreadPool;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Holds the pools of a network manager: downloads (which can be paused) and decoding.
 */
public abstract class AbstractNetworkManager {

	protected PausingThreadPool downloadRequestExecutor;
	protected ThreadPoolExecutor decodeRequestExecutor;

}
