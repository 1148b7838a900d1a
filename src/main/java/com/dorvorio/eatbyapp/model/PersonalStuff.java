/*
 * A Products subtype that adds a consume date string and a child id, and orders items by name
 * without regard to case.
 */
package com.dorvorio.eatbyapp.model;

public class PersonalStuff extends Products implements Comparable<PersonalStuff> {

	private static final long serialVersionUID = 1L;
	
	private String consume_date = "0000-00-00 00:00:00";
	private int child_id;
	
	@Override
	public String getConsume_date() {
		return consume_date;
	}
	
	@Override
	public void setConsume_date(String consume_Date) {
		this.consume_date = consume_Date;
	}

	public int getChild_id() {
		return child_id;
	}

	public void setChild_id(int child_id) {
		this.child_id = child_id;
	}
	
	/**
	 * Sorting a list of these gives alphabetical order by name, ignoring case; a null name on
	 * either side throws NullPointerException.
	 */
	@Override
	public int compareTo(PersonalStuff another) {
		String name = another.getName();
		return getName().compareToIgnoreCase(name);
	}
}
