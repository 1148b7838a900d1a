package com.dorvorio.eatbyapp.model;

/**
 * One tip of the day: a title, its text and the asset path of its picture.
 */
public class TipsDetails {

	private String title;
	private String desc;
	private String imgUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
}
