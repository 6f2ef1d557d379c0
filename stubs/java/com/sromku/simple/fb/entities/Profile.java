package com.sromku.simple.fb.entities;

/**
 * Stand-in for the Facebook sign-in library's Profile: the signed-in account's public data.
 */
public class Profile {

	private final String id, firstName, lastName, email, birthday, gender;

	public Profile(String id, String firstName, String lastName, String email, String birthday, String gender) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.birthday = birthday;
		this.gender = gender;
	}

	public String getId() {
		return id;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getGender() {
		return gender;
	}
}
