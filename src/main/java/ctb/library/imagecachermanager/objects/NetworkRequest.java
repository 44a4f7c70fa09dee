/*
 * Declares an empty class with no fields or methods.
 */
package ctb.library.imagecachermanager.objects;

public class NetworkRequest {
	
}
