/*
 * Parses the app configuration JSON object from a streaming reader. The "versions", "amqp" and
 * "locales" values go to AppVersions, AppStompConfig and StringsConfiguration, and each of these
 * reads its own object from the same reader. Other keys are skipped, and a missing section leaves
 * its getter returning null.
 */
package pro.obmetix.app.objects;

import android.util.JsonReader;

import java.io.IOException;

public class AppConfiguration {
	
	private static final String AMQP = "amqp";
	private static final String LOCALES = "locales";
	private static final String VERSIONS = "versions";
	
	/**
	 * Result returned by AppVersions.needUpdate.
	 */
	public enum APP_VERSION_STATUS {
		FORCE_UPDATE,
		NEED_UPDATE,
		UP_TO_DATE
	}
	
	private AppVersions appVersions;
	private AppStompConfig appStompConfig;
	private StringsConfiguration stringsConfig;
	
	/**
	 * The reader must be positioned at the start of the object; afterwards it is past that
	 * object's end.
	 */
	public AppConfiguration(JsonReader jsonReader) throws IOException{
		jsonReader.beginObject(); //begin main
		
		while (jsonReader.hasNext()) {
			String mainName = jsonReader.nextName();
			if (mainName.equals(VERSIONS)){
				appVersions = new AppVersions(jsonReader);
			}else if (mainName.equals(AMQP)){
				appStompConfig = new AppStompConfig(jsonReader);
			}else if (mainName.equals(LOCALES)){
				stringsConfig = new StringsConfiguration(jsonReader);
			}else{
				jsonReader.skipValue();
			}
		}
		jsonReader.endObject(); // end main
	}
	
	public AppVersions getAppVersions(){
		return appVersions;
	}
	
	public AppStompConfig getAppStompConfig(){
		return appStompConfig;
	}
	
	public StringsConfiguration getStringsConfig(){
		return stringsConfig;
	}
}
