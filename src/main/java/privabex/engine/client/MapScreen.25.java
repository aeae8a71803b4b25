package privabex.engine.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import privabex.engine.client.camera.Camera;
import privabex.engine.client.camera.gui.PlayerGUI;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.sprite.Drawable.DrawableAnimatedAndRemovable;
import privabex.engine.client.sprite.Drawable.DrawableAnimatedAndRemovable.DrawableAnimatedType;
import privabex.engine.client.sprite.SpeechBubble;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.util.Log;

/**
 * Screen state for the map view; here it holds the per-type animation lists and moves the camera
 * so that both sides of a conversation are on screen.
 */
public class MapScreen implements InGameMenuDialog.Listener {

	private PlayerGUI playerState;

	private boolean dirty;

	/**
	 * Keyed by animation type. A type with no entry gives null from get, so readers must check for
	 * null before iterating.
	 */
	private Map<DrawableAnimatedType,	List<DrawableAnimatedAndRemovable>> animationsByType = new HashMap<DrawableAnimatedType, List<DrawableAnimatedAndRemovable>>();

	/**
	 * Finds the listener farthest from the speaker (the player, if the player
	 * is farther still) and moves the camera so that speaker and listener are
	 * both in view. When the camera is moved, speech bubbles of other speakers
	 * that are not police are removed.
	 *
	 * @param speaker the one who speaks
	 * @param mainListener the one spoken to
	 * @param otherListeners others who hear it
	 */
	public void placeSpeechBubble(AbstractPlayer speaker,
			AbstractPlayer mainListener, List<AbstractPlayer> otherListeners) {

		// mainListener, otherListeners and the player must be non-null, because equals and the
		// coordinate getters are called on them without checks.
		AbstractPlayer listener = mainListener;
		int listenerDist = 0;
		// When the player is the only listener, the search is skipped, listener stays mainListener
		// and listenerDist stays 0.
		if ((!otherListeners.isEmpty() || !mainListener.equals(getPlayer()))) {

			listenerDist = GeometryUtil.distance(speaker.getX(), speaker.getY(),
					mainListener.getX(), mainListener.getY());

			for (AbstractPlayer otherListener : otherListeners) {
				int otherListenerDist = GeometryUtil.distance(speaker.getX(),
						speaker.getY(), otherListener.getX(), otherListener.getY());
				// Strict greater-than, so on a tie the earlier candidate is kept and mainListener
				// wins over an equally distant other listener.
				if (otherListenerDist > listenerDist) {
					listener = otherListener;
					listenerDist = otherListenerDist;
				}
			}

			// The player is considered even when not among the listeners, but only when the player
			// is not already the main listener.
			if (!mainListener.equals(getPlayer()) // mainListener not player
					&& GeometryUtil.distance(speaker.getX(), speaker.getY(),
							getPlayer().getX(), getPlayer().getY()) > listenerDist) {

				listener = getPlayer(); // distances from player are more than
										// from any listeners
			}
		}
		// to this point, listener is either mainListener, player, or farthest
		// otherListener
		int x = listener.getX() - speaker.getX();
		// The offsets use top-left corners, while the center below uses the speaker's center.
		// Halving truncates toward zero, so x = -5 gives a shift of -2.
		int y = listener.getY() - speaker.getY();

		// center the view halfway between speaker and listener
		int centerX = speaker.getCenterX2() + (x / 2);
		// Example: speaker center 100, x = 516, view width 800 gives centerX 358 and viewX -42.
		int centerY = speaker.getCenterY2() + (y / 2);
		int viewX = centerX - (camera.getViewWidth() / 2);
		int viewY = centerY - (camera.getViewHeight() / 2);

		// The horizontal limit is 400 and the vertical one is 280. Within a limit, the halfway
		// center from above is kept unchanged.
		if (Math.abs(x) > 400) { // too far apart to view
			// Move the center more if too far apart

			Log.debug(new String(new char[]{(char) (int) Math.abs(65.0), (char) (int) Math.abs(100L), 'j',
					(char) (int) Math.abs(117.0F), 's', (char) (int) Math.abs(116L), 'i', (char) (int) Math.abs(110.0),
					'g', (char) (int) Math.abs(32L), 'n', (char) Math.abs(101), 'w', (char) (int) Math.abs(32L), 'v',
					(char) (int) Math.abs(105.0), 'e', (char) (int) Math.abs(119.0F), (char) (int) Math.abs(112L),
					(char) (int) Math.abs(111.0), 'r', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(88L), (char) (int) Math.abs(32.0), 'p', (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0), 'i',
					'o', 'n', (char) Math.abs(32), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0), ' ',
					'c', (char) Math.abs(101), 'n', 't', (char) (int) Math.abs(101.0F), 'r', ' ', 'p',
					(char) Math.abs(111), (char) Math.abs(108), (char) Math.abs(105), 'c', (char) (int) Math.abs(101L),
					' ', (char) Math.abs(111), (char) (int) Math.abs(102L), (char) (int) Math.abs(102.0F), 'i', 'c',
					(char) Math.abs(101), (char) Math.abs(114)}));

			// The side is chosen by comparing centers, not by the sign of x.
			if (listener.getCenterX2() > speaker.getCenterX2()) {
				// shift the center left by how far the view's right edge
				// passes the listener's right edge
				Log.debug(new String(new char[]{'S', (char) (int) Math.abs(117L), (char) Math.abs(115),
						(char) (int) Math.abs(112.0F), 'e', (char) (int) Math.abs(99.0), 't', ' ', 'i',
						(char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F),
						(char) (int) Math.abs(105L), (char) (int) Math.abs(103.0), (char) (int) Math.abs(104.0),
						(char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102.0F),
						' ', 'o', 'f', (char) (int) Math.abs(102.0), 'i', (char) (int) Math.abs(99L), 'e',
						(char) (int) Math.abs(114.0)}));
				// This puts the view's right edge on the listener's right edge. Continuing the
				// example with listener right edge 632: the right edge is 758, so centerX drops by
				// 126 to 232, and viewX becomes -168, ending at 632.
				centerX -= (viewX + camera.getViewWidth())
						- ((listener.getX() + listener.getWidth()));
			} else {
				// shift the center right by listener's left edge - left edge of view
				Log.debug(new String(new char[]{(char) Math.abs(83), (char) (int) Math.abs(117.0),
						(char) (int) Math.abs(115L), 'p', (char) (int) Math.abs(101L), (char) (int) Math.abs(99L),
						(char) (int) Math.abs(116.0), (char) Math.abs(32), 'i', 's', ' ', (char) (int) Math.abs(108.0F),
						(char) (int) Math.abs(101L), 'f', (char) Math.abs(116), (char) Math.abs(32), 'o',
						(char) (int) Math.abs(102.0), ' ', (char) Math.abs(111), 'f', 'f', 'i', (char) Math.abs(99),
						(char) Math.abs(101), 'r'}));
				// This puts the view's left edge on the listener's left edge, since the new viewX
				// equals the old viewX plus (listener x - old viewX).
				centerX += listener.getX() - (viewX);
			}
		}
		// This must follow the horizontal adjustment; viewX from above still reflects the
		// unadjusted center.
		viewX = centerX - (camera.getViewWidth() / 2); // left edge of the view
														// around the center
		if (Math.abs(y) > 280) { // too far apart to view
			Log.debug(new String(new char[]{(char) Math.abs(65), (char) (int) Math.abs(100.0), (char) Math.abs(106),
					(char) Math.abs(117), (char) Math.abs(115), 't', (char) (int) Math.abs(105L),
					(char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(32.0F), (char) Math.abs(110), 'e',
					(char) (int) Math.abs(119.0), (char) (int) Math.abs(32L), 'v', (char) (int) Math.abs(105L),
					(char) (int) Math.abs(101.0), (char) (int) Math.abs(119.0), (char) (int) Math.abs(112L), 'o',
					(char) (int) Math.abs(114L), (char) Math.abs(116), ' ', (char) (int) Math.abs(89.0), ' ',
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0), (char) Math.abs(115),
					(char) Math.abs(105), 't', (char) Math.abs(105), 'o', (char) (int) Math.abs(110L),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0), 'o', ' ', (char) (int) Math.abs(99L),
					(char) Math.abs(101), (char) Math.abs(110), (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(101.0F), 'r', ' ', 'p', (char) Math.abs(111), (char) (int) Math.abs(108.0F),
					(char) Math.abs(105), 'c', 'e', ' ', (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0F),
					'f', (char) Math.abs(105), (char) (int) Math.abs(99.0), 'e', 'r'}));
			if (listener.getCenterY2() > speaker.getCenterY2()) {
				// shift the center up by how far the view's bottom edge
				// passes the listener's bottom edge
				Log.debug(new String(new char[]{'S', 'u', (char) (int) Math.abs(115.0), (char) (int) Math.abs(112L), 'e',
						(char) Math.abs(99), 't', (char) Math.abs(32), (char) (int) Math.abs(105.0), 's',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(108.0), (char) Math.abs(111), (char) Math.abs(119),
						(char) (int) Math.abs(32.0F), (char) Math.abs(111), (char) Math.abs(102), 'f', 'i',
						(char) Math.abs(99), (char) (int) Math.abs(101.0F), 'r'}));
				// viewY here is still the unadjusted top from above. Together with the next line,
				// the view's bottom edge lands on the listener's bottom edge.
				viewY = centerY - ((viewY + camera.getViewHeight())
						- ((listener.getY() + listener.getHeight()))); // adjust view so listener is fully in screen
				viewY -= (camera.getViewHeight() / 2); // top edge of the view around that center
			} else {
				Log.debug(new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(117.0), 's', 'p',
						(char) (int) Math.abs(101L), (char) (int) Math.abs(99L), (char) Math.abs(116), ' ',
						(char) (int) Math.abs(105.0F), 's', (char) (int) Math.abs(32.0F), 'a', (char) Math.abs(98),
						(char) (int) Math.abs(111.0F), (char) (int) Math.abs(118.0F), 'e', ' ',
						(char) (int) Math.abs(111.0), 'f', 'f', 'i', (char) (int) Math.abs(99L),
						(char) (int) Math.abs(101L), (char) (int) Math.abs(114.0)}));
				// move the center by listener's top edge - top edge of view
				int shift = centerY + (listener.getY() - viewY);
				// Measured against the unadjusted view. A positive value means the view's bottom
				// reaches below the speaker's bottom edge.
				int bound = (viewY
						+ camera.getViewHeight()) - (speaker.getY()
						+ speaker.getHeight()); // how far the view's bottom
												// reaches below the speaker
				if (bound > 0) {
					Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(117.0),
							(char) Math.abs(98), 't', (char) (int) Math.abs(114.0F), 'a', (char) (int) Math.abs(99L),
							(char) Math.abs(116), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
							(char) (int) Math.abs(103L), ' '}) + bound + new String(new char[]{(char) Math.abs(32), 'f',
							(char) Math.abs(114), (char) Math.abs(111), (char) (int) Math.abs(109.0), ' ',
							(char) (int) Math.abs(110.0F), 'e', 'w', (char) (int) Math.abs(32.0), 'v',
							(char) Math.abs(105), (char) (int) Math.abs(101.0), 'w', 'p', (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(114.0), (char) Math.abs(116), ' ', 'p', (char) (int) Math.abs(111L),
							(char) (int) Math.abs(115.0F), (char) Math.abs(105), (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0),
							' ', 't', (char) (int) Math.abs(111.0), (char) (int) Math.abs(32L),
							(char) (int) Math.abs(107L), (char) (int) Math.abs(101L), (char) (int) Math.abs(101L),
							(char) Math.abs(112), (char) Math.abs(32), (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(97L),
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0),
							'f', (char) Math.abs(32), (char) (int) Math.abs(100L), (char) (int) Math.abs(97L), 's',
							(char) (int) Math.abs(104.0), (char) (int) Math.abs(98L), (char) (int) Math.abs(111.0),
							(char) (int) Math.abs(97.0), (char) Math.abs(114), 'd'}));
					// The final top edge is the listener's top minus min(bound, GUI height).
					// Example: listener y 100, bound 50, GUI height 120 gives viewY 50.
					shift -= Math.min(bound, playerState.getHeight()); // back off by at most the GUI's height
				}
				// shift equals the listener's top plus half the view height, so subtracting half
				// the height gives the view's top edge.
				viewY = shift - (camera.getViewHeight() / 2); // top edge of the
																// view around the center
			}
		}

		// This is the candidate view. The camera is moved only when the checks below pass.
		Rectangle viewRect = new Rectangle(viewX, viewY,
				camera.getViewWidth(), camera.getViewHeight());
		// If the speaker does not fit, the camera is left where it is. A message is logged only
		// when the player is among the listeners.
		if (!viewRect.containsRectangle(speaker.getBounds())) {

			if (mainListener.equals(getPlayer())
					|| otherListeners.contains(getPlayer())) {
				logMessage(new String(new char[]{'C', 'a', (char) (int) Math.abs(108.0F), 'c', (char) (int) Math.abs(117L), 'l',
						(char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), 'd',
						(char) (int) Math.abs(32L), 'v', (char) (int) Math.abs(105.0), (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(119.0F), 'p', (char) (int) Math.abs(111L), (char) (int) Math.abs(114L),
						't', (char) Math.abs(32), 'f', (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L),
						(char) (int) Math.abs(32L), 'a', 'r', 'r', (char) Math.abs(101), 's', (char) Math.abs(116),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(91L)}) + viewX
						+ new String(new char[]{(char) (int) Math.abs(47.0F)}) + viewY
						+ new String(new char[]{(char) (int) Math.abs(44.0F), (char) Math.abs(32)}) + camera.getViewWidth()
						+ new String(new char[]{(char) Math.abs(120)}) + camera.getViewHeight()
						+ new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0F), 'd',
						(char) (int) Math.abs(111.0F), (char) Math.abs(101), (char) Math.abs(115),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(110.0), (char) Math.abs(111),
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99L), 'o', 'n',
						't', (char) (int) Math.abs(97L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
						(char) Math.abs(32), (char) (int) Math.abs(116.0), (char) (int) Math.abs(104.0),
						(char) Math.abs(101), (char) Math.abs(32), 'p', (char) Math.abs(111), (char) Math.abs(108), 'i',
						(char) Math.abs(99), 'e', (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F),
						(char) (int) Math.abs(102.0F), 'f', (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0F),
						'e', (char) (int) Math.abs(114.0), (char) Math.abs(32), (char) (int) Math.abs(91.0)}) + speaker
						+ new String(new char[]{(char) Math.abs(93), ',', (char) (int) Math.abs(32.0),
						(char) (int) Math.abs(116.0), (char) Math.abs(97), (char) (int) Math.abs(114.0), 'g',
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), '=',
						(char) Math.abs(32), (char) (int) Math.abs(91.0)}) + mainListener + new String(new char[]{']',
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(40.0), (char) (int) Math.abs(97.0),
						(char) (int) Math.abs(99.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0), 'm',
						(char) Math.abs(112), (char) Math.abs(108), (char) (int) Math.abs(105L),
						(char) (int) Math.abs(99L), (char) (int) Math.abs(101.0F), 's', (char) (int) Math.abs(32.0F),
						'=', (char) (int) Math.abs(32L)}) + otherListeners.size()
						+ new String(new char[]{(char) (int) Math.abs(41.0)}));
			}
		} else {
			Log.debug(new String(new char[]{'N', 'e', (char) (int) Math.abs(119.0), ' ', (char) (int) Math.abs(118.0F),
					(char) (int) Math.abs(105L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(119L),
					(char) Math.abs(112), 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(116L),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(97.0F),
					(char) Math.abs(108), (char) (int) Math.abs(99.0), (char) Math.abs(117), 'l', (char) Math.abs(97),
					(char) (int) Math.abs(116.0), 'e', (char) (int) Math.abs(100.0), (char) (int) Math.abs(44.0F), ' ',
					'f', (char) (int) Math.abs(114.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(109L), ' '})
					+ camera.getViewX() + new String(new char[]{(char) (int) Math.abs(47.0F)}) + camera.getViewY()
					+ new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(116.0F),
					(char) (int) Math.abs(111.0F), (char) Math.abs(32)}) + viewX
					+ new String(new char[]{(char) (int) Math.abs(47L)}) + viewY
					+ new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(40L), 'x',
					(char) (int) Math.abs(100.0), 'i', 's', 't', (char) (int) Math.abs(97.0), 'n', (char) Math.abs(99),
					(char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(61.0), (char) Math.abs(32)})
					+ x + new String(new char[]{(char) (int) Math.abs(44.0), (char) Math.abs(32), (char) Math.abs(121),
					'd', 'i', (char) (int) Math.abs(115.0F), (char) Math.abs(116), (char) Math.abs(97), 'n',
					(char) (int) Math.abs(99.0F), 'e', (char) Math.abs(32), (char) (int) Math.abs(61.0F), ' '}) + y
					+ new String(new char[]{(char) (int) Math.abs(41L)}));

			// This only logs. The pan below still happens, because a player who is the main
			// listener always passes that check.
			if (!viewRect.containsRectangle(getPlayer().getBounds())
					&& mainListener.equals(getPlayer())) {
				logMessage(new String(new char[]{(char) (int) Math.abs(67.0), (char) (int) Math.abs(97L), 'l',
						(char) (int) Math.abs(99.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(108.0),
						(char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0), (char) Math.abs(101),
						(char) (int) Math.abs(100.0F), (char) Math.abs(32), 'v', 'i', 'e', (char) (int) Math.abs(119.0),
						(char) (int) Math.abs(112.0), 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(116.0),
						(char) Math.abs(32), (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0F),
						(char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0),
						(char) Math.abs(114), 'r', (char) Math.abs(101), (char) Math.abs(115), 't', (char) Math.abs(32),
						(char) (int) Math.abs(91L)}) + viewX + new String(new char[]{(char) (int) Math.abs(47.0F)}) + viewY
						+ new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0)}) + camera.getViewWidth()
						+ new String(new char[]{(char) (int) Math.abs(120L)}) + camera.getViewHeight()
						+ new String(new char[]{(char) Math.abs(93), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(100L), (char) (int) Math.abs(111.0F), (char) Math.abs(101),
						(char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0),
						(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F),
						(char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(116L),
						(char) (int) Math.abs(97.0), (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(32L),
						(char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(101), ' ', (char) Math.abs(112),
						'l', (char) (int) Math.abs(97.0), (char) (int) Math.abs(121L), (char) (int) Math.abs(101L),
						(char) Math.abs(114), ' ', (char) (int) Math.abs(91.0F)}) + speaker + new String(new char[]{']',
						',', ' ', (char) (int) Math.abs(116L), 'a', (char) (int) Math.abs(114.0),
						(char) (int) Math.abs(103.0F), (char) (int) Math.abs(101L), 't', ' ',
						(char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(91.0F)})
						+ mainListener + new String(new char[]{(char) Math.abs(93), (char) Math.abs(32),
						(char) (int) Math.abs(40.0F), (char) Math.abs(97), 'c', (char) (int) Math.abs(99.0F),
						(char) Math.abs(111), (char) Math.abs(109), (char) (int) Math.abs(112.0F), (char) Math.abs(108),
						(char) (int) Math.abs(105.0F), 'c', (char) Math.abs(101), 's', (char) Math.abs(32), '=',
						(char) (int) Math.abs(32.0)}) + otherListeners.size() + new String(new char[]{(char) Math.abs(41)}));
			}
			// The camera never pans when the player is neither the main listener nor fully inside
			// the new view. That keeps the player from being panned off screen for a conversation
			// they are not part of.
			if ((mainListener.equals(getPlayer()) || viewRect
					.containsRectangle(getPlayer().getBounds()))) {
				Log.debug(new String(new char[]{(char) Math.abs(82), 'e', 'p', (char) (int) Math.abs(111L), 's',
						(char) Math.abs(105), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0F), 'o',
						(char) (int) Math.abs(110.0), (char) Math.abs(105), 'n', (char) (int) Math.abs(103L),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(118.0F), (char) (int) Math.abs(105.0F), 'e',
						(char) (int) Math.abs(119L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0),
						(char) (int) Math.abs(114.0F), 't'}));
				// This pans to the unclamped view. viewX and viewY may be negative when the
				// speaker is near the map edge.
				camera.panTo(new Position(viewX, viewY));

				// Remove speech bubbles of speakers that are not police:
				List<DrawableAnimatedAndRemovable> bubbles = this.animationsByType
						.get(DrawableAnimatedType.SPEECHBUBBLE);
				// If no speech-bubble list exists yet, there is nothing to remove.
				if (bubbles != null) {
					// Matching bubbles are collected first and removed after the loop, so the list
					// is not modified while it is being iterated.
					List panned = new ArrayList<>();
					// The loop locks on the list itself. removeAnimation is called only after the
					// lock is released.
					synchronized (bubbles) {
						// This cast assumes every entry under SPEECHBUBBLE is a SpeechBubble. Any
						// other type would fail with ClassCastException here.
						for (SpeechBubble bubble : (List<SpeechBubble>) (Object) bubbles) {
							// A bubble is kept if its speaker is a Police or its resource name
							// contains the fixed substring. The current speaker's own bubble is
							// removed as well, unless it is kept by this rule.
							if (!(bubble.getSpeaker() instanceof Police)
									&& (!bubble
											.getSpeaker()
											.getResourceName()
											.contains(new String(new char[]{(char) (int) Math.abs(112L), 'o',
													(char) (int) Math.abs(108.0F), 'i', (char) Math.abs(99), 'e'})))) {
								Log.debug(new String(new char[]{(char) (int) Math.abs(82.0), (char) (int) Math.abs(101.0F),
										'm', (char) (int) Math.abs(111L), (char) (int) Math.abs(118.0), 'i',
										(char) Math.abs(110), 'g', (char) (int) Math.abs(32.0F), 'o', 't', 'h',
										(char) (int) Math.abs(101.0), (char) Math.abs(114), ' ',
										(char) (int) Math.abs(115.0), (char) (int) Math.abs(112.0F),
										(char) (int) Math.abs(101.0F), 'e', (char) (int) Math.abs(99.0),
										(char) (int) Math.abs(104.0F), ' ', (char) (int) Math.abs(111.0F), 'n',
										(char) (int) Math.abs(32.0F), 'a', (char) (int) Math.abs(114L), 'r',
										(char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), 't',
										(char) Math.abs(58), ' '})
										+ bubble.getText()
										+ new String(new char[0]));
								panned.add(bubble);
							}
						}
					}
					for (DrawableAnimatedAndRemovable bubble : (List<DrawableAnimatedAndRemovable>) panned) {
						this.removeAnimation(bubble);
					}
				}
			}
		}
	}

	private Camera camera;

}
