/*
 * A PersonalStuff with shopping-list state: a selection flag, two add flags, a quantity and a base
 * id, all plain fields with getters and setters.
 */
package com.dorvorio.eatbyapp.model;

public class ShoppingItem extends PersonalStuff {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Like the other flags this starts false, and qty and base_id start at 0, until a setter is
	 * called.
	 */
	private boolean selected;
	private int base_id;
	private boolean addDisabled;
	private boolean addToEatby;
	private int qty;
	
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public int getBase_id() {
		return base_id;
	}
	public void setBase_id(int base_id) {
		this.base_id = base_id;
	}
	public boolean isAddDisabled() {
		return addDisabled;
	}
	public void setAddDisabled(boolean addDisabled) {
		this.addDisabled = addDisabled;
	}
	public boolean isAddToEatby() {
		return addToEatby;
	}
	public void setAddToEatby(boolean addToEatby) {
		this.addToEatby = addToEatby;
	}
	public int getQty() {
		return qty;
	}
	public void setQty(int qty) {
		this.qty = qty;
	}
}
