/*
 * Carries the sign-up details that createUser copies field by field into the CreateUserRequest
 * JSON. Every field is a plain String with a getter and a setter, and nothing is checked, trimmed
 * or converted. With org.json, putting a null value removes that key, so a field left null is
 * missing from the request rather than sent empty.
 */
package com.pelsavio.safesync.humyo;

public class HumyoAccount {
	private String email = null;
	private String password = null;
	private String firstName = null;
	private String lastName = null;
	private String country = null;
	private String locale = null;
	private String subscribeFlag = null;

	/**
	 * Arguments are stored in the order given, with no validation, and createUser reads them only
	 * through the getters.
	 */
	public HumyoAccount(String myEmail, String myPassword, String myFirstName,
			String myLastName, String myCountry, String myLocale,
			String mySubscribeFlag) {
		super();
		this.email = myEmail;
		this.password = myPassword;
		this.firstName = myFirstName;
		this.lastName = myLastName;
		this.country = myCountry;
		this.locale = myLocale;
		this.subscribeFlag = mySubscribeFlag;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getCountry() {
		return country;
	}

	public String getLocale() {
		return locale;
	}
	
	public String getSubscribeFlag(){
		return subscribeFlag;
	}

	public void setEmail(String myEmail) {
		this.email = myEmail;
	}

	public void setPassword(String myPassword) {
		this.password = myPassword;
	}

	public void setFirstName(String myFirstName) {
		this.firstName = myFirstName;
	}

	public void setLastName(String myLastName) {
		this.lastName = myLastName;
	}

	public void setCountry(String myCountry) {
		this.country = myCountry;
	}

	public void setLocale(String myLocale) {
		this.locale = myLocale;
	}
	
	public void setSubscribeFlag(String mySubscribeFlag){
		this.subscribeFlag = mySubscribeFlag;
	}

}
