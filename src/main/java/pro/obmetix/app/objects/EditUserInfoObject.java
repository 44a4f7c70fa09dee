/*
 * Edited profile data. It adds interests, tax ID, website and avatar link to the
 * RegistrationObject fields and writes them as the JSON body of a profile update. The name is sent
 * as "FullName", the position as "Job" and Skype as "SkypeAccount"; avatarLink is not written.
 */
package pro.obmetix.app.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfoObject extends RegistrationObject{

	private String interests;
	private String TaxId;
	private String site;
	private String avatarLink;

	public EditUserInfoObject(){
		
	}
	
	public void setInterests(String interests){
		this.interests = interests;
	}
	
	public String getInterests(){
		return interests;
	}
	
	public void setTaxId(String TaxId){
		this.TaxId = TaxId;
	}
	
	public String getTaxId(){
		return TaxId;
	}
	
	public void setSite(String site){
		this.site = site;
	}
	
	public String getSite(){
		return site;
	}
	
	public void setAvatarLink(String avatarLink){
		this.avatarLink = avatarLink;
	}
	
	public String getAvatarLink(){
		return avatarLink;
	}
	
	@Override
	public JSONObject toJSON(){
		// org.json drops a key whose value is null, so unset fields are left out of the body.
		JSONObject jsonReq = new JSONObject();
		try {
			jsonReq.put("Interests", getInterests());
			jsonReq.put("FullName", getNameSurname());
			jsonReq.put("TaxId", getTaxId());
			jsonReq.put("City", getCity());
			jsonReq.put("Phone", getPhone());
			jsonReq.put("Fax", getFax());
			jsonReq.put("Job", getPosition());
			jsonReq.put("SkypeAccount", getSkype());
			jsonReq.put("Website", getSite());
			jsonReq.put("Coordinates", getCoordinates());
			jsonReq.put("Company", getCompany());
			jsonReq.put("Country", getCountry());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonReq;
	}
}
