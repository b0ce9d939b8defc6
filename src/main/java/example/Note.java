package example;

import it.pellelor.models.AbstractModel;
import it.pellelor.models.Attribute;

/**
 * A note of the example: an id given by the database and a text.
 */
public class Note extends AbstractModel {
	public static int ID;
	public static int TEXT;

	public static final Attribute[] attributes;

	static {

		attributes = AbstractModel.buildAttributes(Note.class, new Attribute[] {
				new Attribute("id", java.lang.Integer.class, true),
				new Attribute("text", java.lang.String.class, false),
			}
		);
	}

	public void setId(Integer value) {
		setInt(ID, value);
	}

	public Integer getId() {
		return getInt(ID);
	}

	public void setText(String value) {
		setString(TEXT, value);
	}

	public String getText() {
		return getString(TEXT);
	}

}
