/*
 * Draws a multiplayer mission countdown banner into an offscreen 350×80 canvas and lets the player
 * end or leave the mission by clicking it. show() must run after the canvas exists; it measures
 * the time and status texts through two nested asynchronous callbacks and only then paints the
 * canvas, so painting happens whenever both measurements return. draw() copies whatever the canvas
 * holds at that moment. The mission state comes from MapScreen's current session on each call, not
 * from a stored reference. onClick() either leaves a finished mission or asks for confirmation
 * before aborting it.
 */
package privabex.engine.client.ui.dialog.mission;

import java.util.Iterator;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerMission;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.ui.dialog.ConfirmDialog2;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;

/**
 * Clicks are accepted anywhere on the banner; getBounds only reports the action image's rectangle.
 */
public class MissionCountdown implements Drawable.Hittable
{
	/**
	 * Offscreen canvas created lazily by ensureCanvas and reused for every repaint until hide()
	 * releases it.
	 */
	private ICanvas canvas;
	/**
	 * Rectangle of the action image in canvas coordinates. All four stay zero until the first
	 * completed paint in show() sets them.
	 */
	private int width,height,x,y;

	/**
	 * Once set, this flag stays true, so a canvas released by hide() is not recreated.
	 */
	private boolean initialized;
	
	private String timeText;
	/**
	 * The -1 sentinels guarantee that the first formatTime call builds timeText, because no real
	 * minute or second value is negative.
	 */
	private int lastMinutes = -1;
	private int lastSeconds = -1;
	
	/**
	 * Epoch milliseconds, compared directly against System.currentTimeMillis().
	 */
	private long endTime;

	public MissionCountdown(long endTime)
	{
		super();
		this.endTime = endTime;
	}

	public MissionCountdown(long serverTimestamp, int missionTimeoutSeconds)
	{
		// The product is computed in int before it is widened to long, so the timeout must stay
		// below 2,147,484 seconds. For example, a timestamp of 1,000,000 and a 90-second timeout
		// give an end time of 1,090,000.
		this(serverTimestamp + (missionTimeoutSeconds * 1000));
	}

	private String formatTime(long msUntilMissionEnd)
	{
		// A zero or negative remainder clamps both fields to 0, so an expired mission shows zero
		// minutes and "00" seconds instead of negative values.
		int minutes = msUntilMissionEnd <= 0 ? 0 : (int) (msUntilMissionEnd / 1000 / 60);
		// Seconds are what is left after whole minutes are removed. For example, 125,000 ms gives
		// 2 minutes and (125,000 − 120,000)/1000 = 5 seconds, which is padded to "05".
		int seconds = msUntilMissionEnd <= 0 ? 0 : (int) ((msUntilMissionEnd - (minutes*60*1000)) / 1000);

		// Only rebuild the cached text when the displayed value changes
		if(minutes != lastMinutes || seconds != lastSeconds)
		{
			String time = "", colon = new String(new char[] {(char) (int) Math.abs(58.0)});
			time += minutes + colon + TextUtils.padTo(String.valueOf(seconds),2,'0',true);
			timeText = time;
			lastMinutes = minutes;
			lastSeconds = seconds;
		}

		return timeText;
	}
	
	private boolean ensureCanvas()
	{
		// The canvas is built only once, and every later call returns immediately.
		if(this.initialized)
			return true;

		this.canvas = CanvasDrawer.createCanvas(350, 80);
		this.initialized = true;
		
		return true;
	}
	
	@Override
	public boolean isLoading()
	{
		// ensureCanvas returns true on every path, so this reports false, and calling it also
		// creates the canvas.
		return !ensureCanvas();
	}

	@Override
	public int getDepth()
	{
		// The drawing depth follows the vertical position that DrawableUtil derives for this
		// object.
		return DrawableUtil.getDrawableY(this);
	}
	
	public void hide()
	{
		// The paint callback in show() checks isReleased, so a paint that is still pending after
		// hide() does nothing.
		this.canvas.release();
	}

	@Override
	public Rectangle getBounds()
	{
		// These values are the action image's position inside the canvas, not screen coordinates.
		// They are all zero before the first paint finishes.
		return new Rectangle(x, y, width, height);
	}

	@Override
	public int getHeight()
	{
		return 80;
	}

	@Override
	public int getWidth()
	{
		return 350;
	}

	@Override
	public int getX()
	{ 
		// This centres the 350-wide banner horizontally in the viewport. For example, viewport x 0
		// and width 1000 give 0 + 500 − 175 = 325.
		return PrivabexEngineCoreLoader.getInstance().getViewportX() + (PrivabexEngineCoreLoader.getInstance().getViewportWidth()/2)-175;
	}
	
	@Override
	public int getY()
	{
		// The banner sits 80 pixels above the viewport bottom and is raised a further 70 while the
		// chat input is active, or 15 otherwise. For example, viewport y 0 and height 600 with
		// chat closed give 505.
		return PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight()-80 - (MapScreen.getInstance().getChatInput().isActive() ? 70 : 15);
	}

	public long getEndTime()
	{
		return endTime;
	}

	public boolean isExpired()
	{
		// The mission counts as expired at exactly the end time as well as after it.
		return (endTime - System.currentTimeMillis()) <= 0;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public void show()
	{
		// ensureCanvas runs first so the canvas exists before the callbacks try to paint into it.
		if(!ensureCanvas())
			return;
		
		final MultiplayerMission mission = MapScreen.getInstance().getMultiplayerSession();
		// Without a session, nothing is repainted and the canvas keeps its previous content.
		if(mission == null)
			return;

		// The remaining time is read once here, so both the measurement and the paint use the same
		// string even if they finish later.
		final String timeString = formatTime(endTime - System.currentTimeMillis());
		final String timeFont = new String(new char[] {(char) Math.abs(98), (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(108L), (char) (int) Math.abs(100.0), ' ', '5', '6', (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(120.0F), (char) (int) Math.abs(32L), (char) (int) Math.abs(65.0F),
				(char) (int) Math.abs(114.0F), 'i', (char) (int) Math.abs(97.0F), 'l'});
		// Measuring is asynchronous, and the status text is measured only inside this callback, so
		// painting waits for both widths.
		CanvasDrawer.measureText(timeString,timeFont,new CallbackParam<Integer>()
		{
			@Override
			public void perform(final Integer timeWidth)
			{
				final String statusFont = new String(new char[] {'1', '8', 'p', (char) (int) Math.abs(120L), (char) (int) Math.abs(32L),
						'W', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(98.0F), 'w', (char) Math.abs(111),
						(char) (int) Math.abs(114.0), (char) Math.abs(107), (char) (int) Math.abs(115L), 'I',
						(char) (int) Math.abs(109.0F), 'p', 'a', 'c', (char) (int) Math.abs(116.0F)});
				// The label has three possible cases. If the local player is the end target of an
				// assist mission, a fixed label is used. Otherwise, a prefix chosen by mission
				// type is combined with a suffix chosen by whether the mission is finished.
				final String textToDisplay =
					mission.getEndTarget().getProfileId() == MapScreen.getInstance().getPlayer().getEntityId() && mission.getMissionType().equals(MissionType.ASSIST) ?
						new String(new char[] {'A', (char) (int) Math.abs(115L), (char) (int) Math.abs(115.0),
							(char) (int) Math.abs(105.0F), (char) Math.abs(115), 't', (char) (int) Math.abs(101.0), 'd',
							(char) (int) Math.abs(32L), (char) Math.abs(98), (char) (int) Math.abs(121.0F),
							(char) (int) Math.abs(32L), (char) (int) Math.abs(112.0), (char) (int) Math.abs(108.0),
							(char) (int) Math.abs(97.0F), (char) (int) Math.abs(121.0), 'e', 'r'}) :
						new StringBuilder()
							.append(
								mission.getMissionType().equals(MissionType.ASSIST) ?
									new String(new char[] {(char) (int) Math.abs(65.0F), (char) (int) Math.abs(115.0F), 's',
										(char) (int) Math.abs(105.0F), 's', 't', (char) (int) Math.abs(97.0), 'n',
										(char) (int) Math.abs(99.0F), 'e', (char) (int) Math.abs(32.0)}) :
									new String(new char[] {(char) (int) Math.abs(77.0F), (char) (int) Math.abs(105.0F), 's',
										(char) (int) Math.abs(115L), (char) Math.abs(105), (char) (int) Math.abs(111.0),
										(char) (int) Math.abs(110L), ' '})
							)
							.append(
								mission.isFinished() ?
									new String(new char[] {(char) Math.abs(115), (char) (int) Math.abs(117.0F),
										(char) Math.abs(99), (char) (int) Math.abs(99L), (char) (int) Math.abs(101.0),
										(char) (int) Math.abs(115.0), 's', (char) (int) Math.abs(102.0F), 'u', (char) Math.abs(108),
										(char) (int) Math.abs(33.0)}) :
									new String(new char[] {(char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
										(char) Math.abs(32), (char) Math.abs(112), (char) Math.abs(114),
										(char) (int) Math.abs(111.0F), 'g', (char) Math.abs(114), (char) (int) Math.abs(101.0F),
										's', (char) (int) Math.abs(115.0)})
							).toString();
				CanvasDrawer.measureText(textToDisplay,statusFont,new CallbackParam<Integer>()
				{
					@Override
					public void perform(Integer statusWidth)
					{
						// The canvas may have been released by hide() while the measurements were
						// pending.
						if(canvas.isReleased())
						{
							return;
						}
						// Clearing before each paint stops old time text from showing through the
						// new one.
						CanvasDrawer.clearCanvas(canvas);
						// The countdown time is drawn only for missions that are not of the assist
						// type. Assist banners show just the status row.
						if(!mission.getMissionType().equals(MissionType.ASSIST))
						{
							canvas.setFillStyle(new String(new char[] {(char) Math.abs(35), (char) (int) Math.abs(100.0),
									(char) (int) Math.abs(54L), (char) Math.abs(100), (char) Math.abs(55),
									(char) Math.abs(99), '9'}));
							canvas.setStrokeStyle(new String(new char[] {'#', (char) Math.abs(50), (char) (int) Math.abs(48L),
									'2', (char) (int) Math.abs(48L), (char) Math.abs(50), '0'}));
							canvas.setFont(timeFont);
							canvas.setTextAlign(ICanvas.TextAlign.LEFT);
							canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
							// The time text is centred on the canvas midpoint, 175, at height 25,
							// with fill and stroke drawn at the same spot.
							canvas.fillText(timeString, (175-(timeWidth.doubleValue()/2.0)), 25);
							canvas.strokeText(timeString, (175-(timeWidth.doubleValue()/2.0)), 25);
						}
						// The background image for the status row is chosen by whether the mission
						// is finished.
						PlatformBitmap windowBitmap = MapScreen.getGameEngine().getImageManager().getReady(new StringBuilder()
								.append(new String(new char[] {(char) (int) Math.abs(47.0), (char) (int) Math.abs(103L),
										(char) (int) Math.abs(102L), 'x', '/', (char) (int) Math.abs(100.0), 'i',
										(char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(111L),
										(char) (int) Math.abs(103.0), (char) Math.abs(47), (char) (int) Math.abs(115.0), 'h',
										(char) (int) Math.abs(111.0), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(47L),
										(char) (int) Math.abs(108.0), 'e', (char) Math.abs(100), (char) Math.abs(45)}))
								.append(mission.isFinished() ?
										new String(new char[] {(char) (int) Math.abs(103.0F), (char) (int) Math.abs(114.0),
												'e', (char) (int) Math.abs(101.0), 'n', (char) Math.abs(45), 'o',
												(char) (int) Math.abs(110.0)}) :
										new String(new char[] {(char) (int) Math.abs(121.0F), (char) (int) Math.abs(101L),
												(char) (int) Math.abs(108.0F), (char) (int) Math.abs(108.0), 'o',
												(char) (int) Math.abs(119L), (char) (int) Math.abs(45.0F), (char) (int) Math.abs(111.0),
												(char) (int) Math.abs(110L)}))
								.append(new String(new char[] {(char) (int) Math.abs(45L), (char) (int) Math.abs(49.0F),
										(char) (int) Math.abs(54L), (char) Math.abs(46), (char) (int) Math.abs(112.0F),
										(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F)})).toString());
						// The action image is also chosen by whether the mission is finished, and
						// its size sets the click rectangle.
						PlatformBitmap actionBitmap = MapScreen.getGameEngine().getImageManager().getReady(new StringBuilder()
								.append(new String(new char[] {'/', (char) (int) Math.abs(103L),
										(char) (int) Math.abs(102.0F), 'x', (char) (int) Math.abs(47.0F), 'b', 'u',
										(char) Math.abs(116), (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(110L),
										(char) (int) Math.abs(95.0), (char) (int) Math.abs(109.0F), 'i', (char) Math.abs(115),
										's', (char) (int) Math.abs(105L), 'o', (char) (int) Math.abs(110.0),
										(char) Math.abs(95)}))
								.append(mission.isFinished() ?
										new String(new char[] {(char) (int) Math.abs(99L), (char) (int) Math.abs(111L),
												(char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0), 'l', 'e',
												(char) (int) Math.abs(116.0), 'e'}) :
										new String(new char[] {(char) Math.abs(97), (char) Math.abs(98),
												(char) (int) Math.abs(111L), (char) Math.abs(114), (char) (int) Math.abs(116L)}))
								.append(new String(new char[] {(char) (int) Math.abs(46.0F),
										(char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0F), 'g'})).toString());
						// The status row is centred and then shifted 20 pixels left to leave room
						// for the image. For example, a status width of 200 gives statusX = 175 −
						// 100 − 20 = 55, the text starts at 70, and the action image at 70 + 200 +
						// 15 = 285.
						int statusX = (175-(statusWidth/2)-20);
						canvas.drawImage(windowBitmap, statusX, 53);
						canvas.setFillStyle(new String(new char[] {'#', 'd', (char) (int) Math.abs(54.0F), 'd',
								(char) (int) Math.abs(55.0), (char) (int) Math.abs(99.0), (char) (int) Math.abs(57.0)}));
						canvas.setFont(statusFont);
						canvas.setTextAlign(ICanvas.TextAlign.LEFT);
						canvas.setTextBaseline(ICanvas.TextBaseline.TOP);
						canvas.fillText(textToDisplay, statusX+15, 50);
						// The clickable area is fixed the first time the action image is placed
						if(x==0)
						{
							// Because of the zero check above, later text width changes move the
							// status text but not the action image or its click rectangle.
							x = statusX+15+statusWidth+15;
							y = 50;
							width = actionBitmap.getWidth();
							height = actionBitmap.getHeight();
						}
						canvas.drawImage(actionBitmap, x, y);
					}
				});
			}
		});
	}

	@Override
	public void appendIdentity(StringBuilder sb)
	{
		// The identity string carries the displayed minutes and seconds, so it changes at most
		// once per second.
		sb.append(formatTime(endTime - System.currentTimeMillis()));
		final MultiplayerMission mission = MapScreen.getInstance().getMultiplayerSession();
		// Only the mission's start target gets the finished flag appended, so only that player's
		// identity changes when the mission completes.
		if(mission != null && mission.getStartTarget().getProfileId() == MapScreen.getInstance().getPlayer().getEntityId())
		{
			sb.append(new String(new char[] {(char) (int) Math.abs(95L)}));
			sb.append(mission.isFinished());
		}
	}

	@Override
	public void draw(ICanvas destination, int x, int y, Rectangle crop, int stackI, int stackN)
	{
		// Painting into a released destination is skipped. The offscreen canvas is then copied as
		// it stands, including a blank canvas if show() has not painted yet.
		if(destination.isReleased())
		{
			return;
		}
		CanvasDrawer.drawCanvasAt(canvas, destination, x, y, crop);
	}

	@Override
	public boolean onClick(int x, int y)
	{
		final MultiplayerMission mission = MapScreen.getInstance().getMultiplayerSession();
		if(mission != null)
		{
			// A finished mission is left straight away with no confirmation. An unfinished one
			// needs the dialog below.
			if(mission.isFinished())
			{
				Stats.logResource(Stats.StatsResource.MULTIPLAYER_MISSION_COMPLETED_BY_PLAYER);
				MapScreen.getInstance().sendMessage(new CometMessagePlayer.Leave());
			}
			else
			{
				final String confirmText = new String(new char[] {(char) (int) Math.abs(65L), 'b', (char) (int) Math.abs(111L),
						(char) (int) Math.abs(114L), (char) Math.abs(116), (char) Math.abs(32),
						(char) (int) Math.abs(111L), (char) Math.abs(110), (char) (int) Math.abs(103.0),
						(char) Math.abs(111), 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ',
						(char) (int) Math.abs(109.0F), (char) Math.abs(105), (char) (int) Math.abs(115L),
						(char) Math.abs(115), 'i', (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L),
						(char) Math.abs(63)});
				// Nothing happens until the player confirms the dialog, and only the confirm
				// callback is supplied.
				new ConfirmDialog2(confirmText, new Callback()
				{
					@Override
					public void perform()
					{
						// A host (its mission's target: no outgoing session of its own) removes
						// every remote player rather than leaving. Everyone else records an abort
						// and leaves.
						if(MultiplayerManager.getInstance().getCurrentSession() == null)
						{
							Log.debug(new String(new char[] {(char) Math.abs(75), 'i', (char) (int) Math.abs(99.0F),
									(char) Math.abs(107), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
									(char) (int) Math.abs(103L), (char) (int) Math.abs(32.0),
									(char) (int) Math.abs(97L), (char) (int) Math.abs(115.0F), 's', 'i', 's',
									(char) Math.abs(116), 'i', 'n', (char) (int) Math.abs(103.0), ' ',
									(char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0F), 'a', 'y',
									(char) (int) Math.abs(101L), 'r', 's'}));
							// A kick message is sent for every remote player currently held by the
							// map.
							Iterator<RemotePlayerAbstract> otherPlayers = MapScreen.getInstance().getMap().getRemotePlayers().values().iterator();
							while(otherPlayers.hasNext())
							{
								RemotePlayerAbstract otherPlayer = otherPlayers.next();
								CometMessageSender.getInstance().sendMessage(new CometMessagePlayer.KickPlayer(otherPlayer.getEntityId()));
							}
						}
						else
						{
							Stats.logResource(Stats.StatsResource.MULTIPLAYER_MISSION_ABORTED_BY_PLAYER);
							MapScreen.getInstance().sendMessage(new CometMessagePlayer.Leave());
						}
					}
				},null).addToScreen();
			}
		}

		// The click is always reported as handled, even when there is no session and nothing
		// happens.
		return true;
	}
}
