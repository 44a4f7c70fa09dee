package ctb.library.imagecachermanager.interfaces;

import ctb.library.imagecachermanager.interfaces.cache.CacheMethods;
import ctb.library.imagecachermanager.objects.DecodeConfiguration;

/**
 * What the download and decode tasks share: the cache, and the configuration that tells the
 * decoder where the downloaded data is.
 */
public interface ImageNetworkListener extends CacheMethods {

	byte[] getByteBuffer();
	DecodeConfiguration getDecodeConfig();
	void setDecodeConfig(DecodeConfiguration decodeConfig);

}
