/*
 * Pairs a decode source kind with its byte payload. release drops both references, so both getters
 * return null afterwards. toString prints the byte count for BYTES sources and the bytes as text
 * for other sources.
 */
package ctb.library.imagecachermanager.objects;

public class DecodeConfiguration {
	public 
		enum DECODE_SOURCE{
			CACHE, BYTES, FILE
		}
	
	private DECODE_SOURCE decodeSource;
	private byte[] data;
	
	public DecodeConfiguration(DECODE_SOURCE decodeSource, byte[] data) {
		super();
		this.decodeSource = decodeSource;
		this.data = data;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public DECODE_SOURCE getDecodeSource() {
		return decodeSource;
	}
	
	public void release(){
		decodeSource = null;
		data = null;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DECODE_SOURCE[").append(decodeSource);
		// The payload is shown as a length for raw image bytes and as text for the other sources.
		sb.append("\nDATA[").append(decodeSource == DECODE_SOURCE.BYTES ? data.length : new String(data));
		return sb.toString();
	}

}
