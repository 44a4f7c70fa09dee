package pro.obmetix.app.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields of the registration form. The country is its name, the coordinates are "lat,lng".
 */
public class RegistrationObject {

	private String email;
	private String password;
	private String nameSurname;
	private String phone;
	private String fax;
	private String skype;
	private String company;
	private String position;
	private String country;
	private String city;
	private String coordinates;

	public RegistrationObject() {
	}

	/**
	 * The body of the register request. Unset fields are left out.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("email", email);
			json.put("password", password);
			json.put("fullName", nameSurname);
			json.put("phone", phone);
			json.put("fax", fax);
			json.put("skype", skype);
			json.put("company", company);
			json.put("job", position);
			json.put("country", country);
			json.put("city", city);
			json.put("coordinates", coordinates);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNameSurname() {
		return nameSurname;
	}

	public void setNameSurname(String nameSurname) {
		this.nameSurname = nameSurname;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getSkype() {
		return skype;
	}

	public void setSkype(String skype) {
		this.skype = skype;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}
}
