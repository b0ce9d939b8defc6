/*
 * Runs the example's note requests against a NOTE table over the caller's JDBC connection.
 * insertNote adds rows and writes the generated ids back into the passed notes. updateNote
 * rewrites a text only while the row still holds the old text, and selectNotes returns the
 * matching rows as new Note models. Each method closes its statement in a finally block, lets
 * SQLException reach the caller, and wraps its answer in an OK result through ok. None of them
 * commits or rolls back.
 */
package example;

import it.pellelor.models.AbstractModel;
import it.pellelor.models.AbstractModelRequest;
import it.pellelor.models.AbstractModelResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The example's implicit class: DefaultHandler calls these methods by the request's name.
 */
public class Notes {

	/**
	 * Stores the notes and sets their ids.
	 */
	public static AbstractModelResult insertNote(AbstractModel[] notes, Connection connection) throws SQLException {
		// One prepared statement serves every note; an empty array inserts nothing and still
		// answers OK.
		PreparedStatement statement = connection.prepareStatement("INSERT INTO NOTE(TEXT) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
		try {
			for (int i = 0; i < notes.length; i++) {
				statement.setString(1, ((Note) notes[i]).getText());
				statement.executeUpdate();
				ResultSet keys = statement.getGeneratedKeys();
				// Each executeUpdate inserts one row, so the first key row is that note's id,
				// which is copied into the caller's model.
				keys.next();
				((Note) notes[i]).setId(keys.getInt(1));
				keys.close();
			}
		} finally {
			statement.close();
		}
		return ok(null);
	}

	/**
	 * Takes the old and the new note: the text changes where id and old text match.
	 */
	public static AbstractModelResult updateNote(AbstractModel[] oldAndNew, Connection connection) throws SQLException {
		Note oldNote = (Note) oldAndNew[0];
		// Matching on the old text as well leaves a row untouched if its text changed after it was
		// read; the update count is not read, so that case still answers OK.
		PreparedStatement statement = connection.prepareStatement("UPDATE NOTE SET TEXT = ? WHERE ID = ? AND TEXT = ?");
		try {
			statement.setString(1, ((Note) oldAndNew[1]).getText());
			statement.setInt(2, oldNote.getId());
			statement.setString(3, oldNote.getText());
			statement.executeUpdate();
		} finally {
			statement.close();
		}
		return ok(null);
	}

	/**
	 * Returns the notes whose text contains the text of the request's first note.
	 */
	public static AbstractModelResult selectNotes(AbstractModelRequest request, Connection connection) throws SQLException {
		// LOCATE(?, TEXT) > 0 keeps rows whose text contains the parameter, and the rows come back
		// in id order.
		PreparedStatement statement = connection.prepareStatement("SELECT ID, TEXT FROM NOTE WHERE LOCATE(?, TEXT) > 0 ORDER BY ID");
		List<Note> notes = new ArrayList<Note>();
		try {
			statement.setString(1, ((Note) request.getElementAt(0)).getText());
			ResultSet rows = statement.executeQuery();
			while (rows.next()) {
				Note note = new Note();
				note.setId(rows.getInt(1));
				note.setText(rows.getString(2));
				notes.add(note);
			}
		} finally {
			statement.close();
		}
		// No match gives an empty array, not null.
		return ok(notes.toArray(new Note[notes.size()]));
	}

	/**
	 * Builds the OK result; the write requests pass null elements.
	 */
	private static AbstractModelResult ok(AbstractModel[] elements) {
		AbstractModelResult result = new AbstractModelResult();
		result.setCode("OK");
		result.setElements(elements);
		return result;
	}
}
