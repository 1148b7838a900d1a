package com.dorvorio.eatbyapp.model;

import com.dorvorio.eatbyapp.constants.Tag;

import java.io.Serializable;

/**
 * A product of the catalogue or of the EatBy list. image_link is a URL for catalogue products and
 * a local file path for stored ones; exists marks a catalogue product already in the EatBy list.
 */
public class Products implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String image_link;
	private Tag tag;
	private String barcode;
	private String consume_date;
	private boolean editable;
	private int server_id;
	private boolean exists;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage_link() {
		return image_link;
	}

	public void setImage_link(String image_link) {
		this.image_link = image_link;
	}

	public Tag getTag() {
		return tag;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getConsume_date() {
		return consume_date;
	}

	public void setConsume_date(String consume_date) {
		this.consume_date = consume_date;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public int getServer_id() {
		return server_id;
	}

	public void setServer_id(int server_id) {
		this.server_id = server_id;
	}

	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}
}
