/*
 * A company's id and full name, built either from a JSON object with keys "Id" and "FullName" or
 * from the two values directly.
 */
package pro.obmetix.app.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Company {
	
	private static final String TAG_COMPANY_ID = "Id"; //1
	private static final String TAG_COMPANY_NAME = "FullName";
	
	private int id;
	private String fullName;
	
	/**
	 * Both keys are required; a missing one throws JSONException.
	 */
	public Company(JSONObject companyObject) throws JSONException{
		id = companyObject.getInt(TAG_COMPANY_ID);
		fullName = companyObject.getString(TAG_COMPANY_NAME);
	}
	
	public Company(int id, String fullName){
		this.id = id;
		this.fullName = fullName;
	}
	
	public String getFullName(){
		return fullName;
	}
	
	public int getId(){
		return id;
	}
	
	@Override
	public String toString(){
		StringBuilder buffer = new StringBuilder();
		buffer.append("Company ").append("[\n");
		buffer.append(TAG_COMPANY_ID).append(":").append(id).append("\n");
		buffer.append(TAG_COMPANY_NAME).append(":").append(fullName).append("\n").append("]");
		return buffer.toString();
	}
}
