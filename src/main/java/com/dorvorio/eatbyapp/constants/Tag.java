package com.dorvorio.eatbyapp.constants;

/**
 * Where a product is kept. getValue() is the code that the database and the server store, "1" to
 * "6".
 */
public enum Tag {
	FRIDGE("1"), FROZEN("2"), CUPBOARD("3"), OPEN("4"), PERSONAL("5"), HOUSEHOLD("6");

	private final String value;

	Tag(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
