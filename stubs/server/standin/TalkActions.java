/*
 * Part of the stand-in server (see StandInServer). SKELETON: its issue fills it.
 */
package standin;

public class TalkActions {

	public void register(StandInServer server) throws Exception {
	}
}
