/*
 * Holds a city's name and spell; spell has a setter but no getter here.
 */
package com.telvevel.accountbook.data;

public class City {

	private String name;

	private String spell;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSpell(String spell) {
		this.spell = spell;
	}
}
