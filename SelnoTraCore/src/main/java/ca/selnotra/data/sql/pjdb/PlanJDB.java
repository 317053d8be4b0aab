/*
 * Implements the dataConnector contract for a stand-alone database with fixed results and no
 * stored state. The enable, disable and configure calls always report success. The commit and
 * isAlive calls always report false. The error, information, parameter, query, select and apply
 * calls all return null. The close call does nothing, so callers must handle null results rather
 * than expect rows or status text.
 */
package ca.selnotra.data.sql.pjdb;

import ca.selnotra.data.Node;
import ca.selnotra.data.Table;
import ca.selnotra.data.sql.dataConnector;
import ca.selnotra.data.sql.dataConsumer;

import java.util.Vector;

/** Stand Alone SelnoTra Database connector (placeholder implementation) */

public class PlanJDB extends dataConnector {

	public static String Version = "PlanJDB 0.0.1 2023-03-12";
	public static boolean debug = true;

	public boolean disable() {
		return true;
	}

	public boolean enable(Node Param) {
		return true;
	}

	@Override
	public boolean configure(Node Config) {
		return true;
	}

	@Override
	public String getErrors() {
		return null;
	}

	@Override
	public Node getObjectDetails(String User) {
		return null;
	}

	@Override
	public Node getInformation() {
		return null;
	}

	@Override
	public Node dNodeParams() {
		return null;
	}

	@Override
	public void close() {
	}

	@Override
	public boolean commit() {
		return false;
	}

	@Override
	public boolean isAlive() {
		return false;
	}

	@Override
	public String apply(Vector sqlList) {
		return null;
	}

	@Override
	public String apply(String SQL) {
		return null;
	}

	@Override
	public Node query(String SQL) {
		return null;
	}

	@Override
	public Node query(String SQL, dataConsumer D) {
		return null;
	}

	@Override
	public Table select(String SQL) {
		return null;
	}

	@Override
	public Table select(String SQL, dataConsumer D) {
		return null;
	}


	Vector Tables = null;

	/**
	 * Static entry point that returns null for any request string, so callers get no row vector
	 * back.
	 */
	public static Vector doSelect(String req) {
		return null;
	}

	/**
	 * Static counterpart for updates; it returns -1 for every request and never a count of changed
	 * rows.
	 */
	public static int doApply(String req) {
		return -1;
	}

	public static void main(String[] args) {
	}
}
