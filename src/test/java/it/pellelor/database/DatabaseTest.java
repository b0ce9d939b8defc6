/*
 * Checks the connection layer both through the running servlet and directly. A failing insert must
 * leave no rows and no open connection. A ConnectionManager's open connection must appear in the
 * admin dumps with its thread and hold time. A DatabaseConnectionProvider built on a DataSource
 * must work and be reported as such. The database URL comes from TestServer's environment map.
 */
package it.pellelor.database;

import static it.pellelor.servlet.TestServer.admin;
import static it.pellelor.servlet.TestServer.get;
import static it.pellelor.servlet.TestServer.notes;
import static it.pellelor.servlet.TestServer.post;
import static it.pellelor.servlet.TestServer.request;
import static it.pellelor.servlet.TestServer.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.pellelor.servlet.DatabaseConnectionProvider;
import it.pellelor.servlet.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

public class DatabaseTest {

	static String url() throws Exception {
		return (String) TestServer.env().get("dbUrl");
	}

	@Test
	public void failedWorkIsRolledBackAndItsConnectionClosed() throws Exception {
		String token = "rollback" + System.nanoTime();
		// 5000 'x' characters make the second note of the insert fail with ER. The select that
		// finds no rows then shows that the first note, tagged with the token, was rolled back as
		// well.
		String tooLong = new String(new char[5000]).replace('\0', 'x');
		assertEquals("ER", xml(post("/api", request("name=\"insert\"", notes(token, tooLong)))).getResult().getCode());
		assertEquals(0, xml(post("/api", request("name=\"select\"", notes(token)))).getResult().getElements().length);
		assertEquals(0, AbstractConnection.getActiveConnectionCount());
	}

	@Test
	public void openConnectionsAndTheLongestHeldAreListed() throws Exception {
		String cookie = admin();
		ConnectionManager manager = new ConnectionManager(null, "org.h2.Driver", url(), "sa", "sa");
		manager.getConnection();
		String active = get("/api?dumpactiveconnections=", cookie).text();
		assertTrue(active, active.contains("active connections: 1\nopened "));
		assertTrue(active, active.contains(" by thread " + Thread.currentThread().getName() + ", open "));
		assertTrue(active, active.contains(" ms, " + url()));
		// Holding the connection for 1.5 s gives an open time of at least three digits of
		// milliseconds, which the dumpdbtop10 pattern below requires after close.
		Thread.sleep(1500);
		manager.close();
		assertEquals(0, AbstractConnection.getActiveConnectionCount());
		String top = get("/api?dumpdbtop10=", cookie).text();
		assertTrue(top, top.matches("(?s)Longest-held connections:\n1\\. opened [^\n]* by thread " + Thread.currentThread().getName() + ", open \\d{3,} ms, .*"));
	}

	@Test
	public void aNamedDataSourceIsUsed() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL(url());
		dataSource.setUser("sa");
		dataSource.setPassword("sa");
		// Only the DataSource is passed and the other constructor arguments are null; the
		// active-connection status then names that DataSource.
		DatabaseConnectionProvider provider = new DatabaseConnectionProvider(dataSource, null, null, null, null);
		Connection connection = provider.getConnection();
		ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM NOTE");
		assertTrue(rows.next());
		assertTrue(AbstractConnection.getActiveConnectionStatus().contains(", DataSource " + dataSource));
		provider.close();
		try {
			// dataSourceName gives the environment key under which the DataSource is stored, and
			// with it set the info page shows the DATASOURCE connection type. Both entries are
			// removed in finally, because other tests expect DRIVERMANAGER.
			TestServer.env().put("dataSourceName", "jdbc/notes");
			TestServer.env().put("jdbc/notes", dataSource);
			assertTrue(get("/api", admin()).text().contains("<th>Connection type</th><td>DATASOURCE</td>"));
		} finally {
			TestServer.env().remove("dataSourceName");
			TestServer.env().remove("jdbc/notes");
		}
	}
}
