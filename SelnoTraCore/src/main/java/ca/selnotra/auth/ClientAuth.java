package ca.selnotra.auth;

/**
 * A client side authentication that a Resource runs (Resource key Authenticate) when its
 * connection needs one, e.g. PJHandshake against the Base.
 */
public interface ClientAuth {

	public static String Version = "SelnoTra ClientAuth 1.0.0 2024-01-01";

	public static boolean debug = false;

	/** Runs the authentication; true when it succeeded. */
	public boolean open(Object param);
}
