/*
 * Plain serializable holder for one account as the web API describes it. Each field has a getter,
 * and the setters store what they are given without checks, so null or empty strings pass through
 * unchanged.
 */
package com.dorvorio.eatbyapp.model;

import java.io.Serializable;

/**
 * A user account as the web API keeps it. socialId and socialType name the sign-up provider
 * ("SignUp" for a native account).
 */
public class UserDetails implements Serializable {

	/**
	 * Pinned so Java serialization does not derive a version from the class shape; stored copies
	 * keep reading back while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Numeric account id, 0 until set because int fields default to zero.
	 */
	private int id;
	private String username;
	private String password;
	private String fname;
	private String lname;
	private String email;
	private String imgUrl;
	private String socialId;
	private String socialType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getLname() {
		return lname;
	}

	public void setLname(String lname) {
		this.lname = lname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getSocialId() {
		return socialId;
	}

	public String getSocialType() {
		return socialType;
	}

	public void setSocialType(String socialType) {
		this.socialType = socialType;
	}
}
