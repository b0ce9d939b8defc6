package it.pellelor.models;

/**
 * Declares one attribute of a model: its name, its type and whether it is part of the key.
 */
public class Attribute {

	String name;
	Class type;
	boolean key;
	int kind;

	public Attribute(String name, Class type, boolean key) {
		this(name, type, key, 0);
	}

	public Attribute(String name, Class type, boolean key, int kind) {
		this.name = name;
		this.type = type;
		this.key = key;
		this.kind = kind;
	}
}
