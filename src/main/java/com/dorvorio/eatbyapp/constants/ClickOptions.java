package com.dorvorio.eatbyapp.constants;

/**
 * What the option icon of a shopping assistant row asks for.
 */
public enum ClickOptions {
	ADD_SHOPPING_LIST, ADD_EATBY_LIST, REMOVE_SHOPPING_LIST
}
