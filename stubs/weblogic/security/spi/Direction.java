// Stand-in for WebLogic's weblogic.security.spi.Direction (when an access decision is asked); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public final class Direction {
	public static final Direction ONCE = new Direction("ONCE");
	public static final Direction PRIOR = new Direction("PRIOR");
	public static final Direction POST = new Direction("POST");

	private final String name;

	private Direction(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
