package pro.obmetix.app.objects;

/**
 * A country of the countries list: its ISO code and its name.
 */
public class Country {

	private String countryCode;
	private String countryName;

	public Country(String countryCode, String countryName) {
		this.countryCode = countryCode;
		this.countryName = countryName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCountryName() {
		return countryName;
	}
}
