/*
 * Holds a version tag and a map of fixed strings loaded from JSON. Each value is converted on
 * entry from the server's ~name~ placeholders into Java format specifiers, and toJSON writes the
 * converted values back next to the version.
 */
package pro.obmetix.app.objects;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*Object which makes it easy to work with non-translatable strings. */
public class SavedStringsObject {

	/**
	 * The version is stored in the same JSON object as the strings, so loading skips this key.
	 */
	private static final String KEY_VERSION = "no_translate_strings_version";
	private HashMap<String, String> keyValueStrings;
	private String version;


	public SavedStringsObject(String version){
		this.version=version;
		this.keyValueStrings=new HashMap<String, String>();
	}
	
	/**
	 * A null object yields an empty map with an empty version. Otherwise the version key is
	 * required (getString throws if it is absent), and every other key is copied as a converted
	 * string.
	 */
	public static SavedStringsObject newSavedStringFromJSON(JSONObject jsonOBject) throws JSONException{
		SavedStringsObject returned=null;
		if(jsonOBject==null){
			returned=new SavedStringsObject(new String());
		}else{
			returned=new SavedStringsObject(jsonOBject.getString(KEY_VERSION));
			Iterator<?> keysIterator =jsonOBject.keys();
			while(keysIterator.hasNext()){
				String key=(String)keysIterator.next();
				if(!key.equals(KEY_VERSION)){
					returned.addKeyValueString(key, jsonOBject.getString(key));
				}
			}
		}
		return returned;
	}
	
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Only converted values are stored. Reloading from toJSON output changes nothing, because no
	 * tilde pair or &quot; remains after conversion.
	 */
	public void addKeyValueString(String key,String value){
		keyValueStrings.put(key, serverToClientFormat(value));
	}
	
	/** Метод конвертации в регулярне значение для Java **/
  	public String serverToClientFormat(String serverString)
  	{
  		String str=serverString;
  		//ищем параметры "вставки"
  		while(str.contains("~"))
  		{
  			int startInd=str.indexOf("~")+1;
  			int endInd=str.indexOf("~", startInd);
  			if(endInd<0){
  				break;
  			}
  			String div=str.substring(startInd, endInd);
  			str=str.replace("~"+div+"~", "%"+div+"$s");
  		}	
  		str=str.replace("&quot;", "\"");
  		return str;  		
  	}

  	/**
  	 * Produces one flat object: the version under KEY_VERSION plus every stored key with its
  	 * converted value.
  	 */
  	public JSONObject toJSON() throws JSONException{
  		JSONObject json = new JSONObject();
  		json.put(KEY_VERSION,version);
  		Iterator<Map.Entry<String, String>> iterator=keyValueStrings.entrySet().iterator();
  		while(iterator.hasNext()){
  			Map.Entry<String, String> entryString=iterator.next();
  			json.put(entryString.getKey(), entryString.getValue());
  		}
  		return json;
  	}
  	
  	/**
  	 * Returns null for a key that was never loaded.
  	 */
  	public String getStringValue(String key){
  		return keyValueStrings.get(key);
  	}


}
