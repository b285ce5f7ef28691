/*
 * Stand-in for the MM billing SDK's session state: the status that closing the sign dialog resets.
 */
package mm.purchasesdk.dialog;

public class SessionState {
	public static int status = 1;
}
