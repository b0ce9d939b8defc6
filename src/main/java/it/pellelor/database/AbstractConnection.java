/*
 * Tracks every open database connection in a shared static list for a diagnostics view, and on
 * close moves it into a ranking of the ten longest-held ones. Subclasses call register once the
 * connection is open and unregister when it closes. Both lists are guarded by the lock on active.
 * getActiveConnectionStatus and getHitParade format entries through describe, measuring time held
 * up to now for open connections and up to the close time for closed ones.
 */
package it.pellelor.database;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Keeps the open connections and the ten longest-held ones since start, for the info page.
 */
public abstract class AbstractConnection {

	private static final List<AbstractConnection> active = new ArrayList<AbstractConnection>();
	private static final List<AbstractConnection> hitParade = new ArrayList<AbstractConnection>();

	private long opened;
	private long closed;
	private String thread;
	private String target;

	/**
	 * Called once the connection is open; target is the url or the DataSource.
	 */
	protected void register(String target) {
		this.target = target;
		opened = System.currentTimeMillis();
		thread = Thread.currentThread().getName();
		synchronized (active) {
			active.add(this);
		}
	}

	protected void unregister() {
		closed = System.currentTimeMillis();
		synchronized (active) {
			// Only a registered connection enters the ranking, so a second unregister, or one with
			// no register before it, changes nothing more.
			if (!active.remove(this)) return;
			hitParade.add(this);
			Collections.sort(hitParade, new Comparator<AbstractConnection>() {
				public int compare(AbstractConnection c1, AbstractConnection c2) {
					// Compares c2 before c1, so the sort is descending by time held and the
					// longest comes first.
					return Long.compare(c2.closed - c2.opened, c1.closed - c1.opened);
				}
			});
			// After the sort the list holds at most eleven entries, so dropping index 10 removes
			// the shortest and keeps ten.
			if (hitParade.size() > 10) hitParade.remove(10);
		}
	}

	private String describe(long until) {
		// A new SimpleDateFormat is built on each call because that class is not thread-safe.
		// Example: opened at 1000 ms and until 1450 ms gives open 450 ms.
		return "opened " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date(opened)) + " by thread " + thread + ", open " + (until - opened) + " ms, " + target;
	}

	public static int getActiveConnectionCount() {
		synchronized (active) {
			return active.size();
		}
	}

	/**
	 * The database type, then one line per open connection.
	 */
	public static String getActiveConnectionStatus() {
		StringBuilder status = new StringBuilder("Database type: " + DBMS.getDatabaseType() + ", active connections: ");
		long now = System.currentTimeMillis();
		synchronized (active) {
			status.append(active.size());
			for (AbstractConnection connection : active) status.append('\n').append(connection.describe(now));
		}
		return status.toString();
	}

	/**
	 * The ten longest-held connections since start, longest first.
	 */
	public static String getHitParade() {
		StringBuilder top = new StringBuilder("Longest-held connections:");
		// hitParade is read under the same lock that unregister uses to change it.
		synchronized (active) {
			for (int i = 0; i < hitParade.size(); i++) top.append('\n').append(i + 1).append(". ").append(hitParade.get(i).describe(hitParade.get(i).closed));
		}
		return top.toString();
	}
}
