/*
 * Reads the "amqp" configuration object: the stomp link, namespace and virtual host, with keys
 * matched ignoring case and other keys skipped. Setters let callers replace any value after
 * parsing.
 */
package pro.obmetix.app.objects;

import android.util.JsonReader;

import java.io.IOException;

public class AppStompConfig {
	
	private static final String TAG_STOMP = "stomp";
	private static final String TAG_NAMESPACE = "namespace";
	private static final String TAG_HOST = "virtualHost";
	
	private String link;
	private String nameSpace;
	private String host;
	
	/**
	 * The reader must be at the start of the amqp object. The object is consumed up to and
	 * including its end, so the caller's loop continues with the next key.
	 */
	public AppStompConfig(JsonReader reader) throws IOException{
		reader.beginObject(); //begin amqp object
		
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equalsIgnoreCase(TAG_STOMP)){
				link = reader.nextString();
			}else if (name.equalsIgnoreCase(TAG_NAMESPACE)){
				nameSpace = reader.nextString();
			}else if (name.equalsIgnoreCase(TAG_HOST)){
				host = reader.nextString();
			}else{
				reader.skipValue();
			}
		}
		reader.endObject();
	}
	
	public void setLink(String link){
		this.link = link;
	}
	
	public String getLink(){
		return link;
	}
	
	public void setNameSpace(String nameSpace){
		this.nameSpace = nameSpace;
	}
	
	public String getNameSpace(){
		return nameSpace;
	}
	
	public void setHost(String host){
		this.host = host;
	}
	
	public String getHost(){
		return host;
	}
}
