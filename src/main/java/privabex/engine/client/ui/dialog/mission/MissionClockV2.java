/*
 * Draws a 350×80 mission countdown panel centred near the bottom of the viewport and handles
 * clicks on its complete or abort button. renderClock paints an off-screen canvas in three steps.
 * It formats the remaining time, measures the time and status strings through two nested
 * asynchronous callbacks, and then draws the timer, status LED, status text and button image. draw
 * only copies that canvas onto the target, clipped to the given zone. formatTime caches its text
 * across calls in lastMinutes, lastSeconds and lastText, and renderClock stores the button
 * rectangle that getClickableArea later reports.
 */
package privabex.engine.client.ui.dialog.mission;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ajax.comet.CometClient;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.multiplayer.MultiplayerSession;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.ui.dialog.Prompt;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

public class MissionClockV2 implements Drawable.DrawableClickable {
  /**
   * Absolute end of the countdown in epoch milliseconds, always compared against
   * System.currentTimeMillis().
   */
  private long endTime;
  private ICanvas canvas;
  /**
   * Starting at -1 makes the first formatTime call always build lastText, since formatTime never
   * produces a negative minute or second.
   */
  private int lastMinutes = -1;
  private int lastSeconds = -1;
  private String lastText;
  /**
   * Button rectangle in canvas coordinates; all four stay zero until renderClock first draws the
   * status line, and they are set only while clickX is still 0.
   */
  private int clickX;
  private int clickY;
  private int clickWidth;
  private int clickHeight;
  /**
   * Becomes true once the off-screen canvas exists; canvas is null before then.
   */
  private boolean canvasReady;

  @Override
  public int getWidth() {
    return 350;
  }

  @Override
  public int getHeight() {
    return 80;
  }

  @Override
  public int getX() {
    // Centres the 350-pixel panel horizontally in the viewport.
    return PrivabexEngineCoreLoader.getInstance().getViewportX() + PrivabexEngineCoreLoader.getInstance().getViewportWidth() / 2 - 350 / 2;
  }

  @Override
  public int getY() {
    // Bottom-aligned in the viewport, with a 70-pixel gap when the chat dialog is showing and 15
    // pixels otherwise.
    return PrivabexEngineCoreLoader.getInstance().getViewportY() + PrivabexEngineCoreLoader.getInstance().getViewportHeight() - getHeight()
        - (PrivabexEngineCore.getInstance().getChatDialog().isShowing() ? 70 : 15);
  }

  public MissionClockV2(long endTime) {
    this.endTime = endTime;
  }

  public MissionClockV2(long startTime, int missionDurationSeconds) {
    // Converts the duration to milliseconds and adds it to the start time, e.g. start 1000 with 90
    // seconds gives an end of 91000.
    this(startTime + missionDurationSeconds * 1000);
  }

  private String formatTime(long countdownTimeMillis) {
    // Zero or negative remaining time is clamped to 0 minutes and 0 seconds. Otherwise, e.g.
    // 125500 ms gives 2 minutes and (125500 - 120000) / 1000 = 5 seconds, with leftover
    // milliseconds truncated.
    int minutesLeft = countdownTimeMillis <= 0 ? 0 : (int) (countdownTimeMillis / 1000 / 60);
    int secondsLeft = countdownTimeMillis <= 0 ? 0 : (int) (countdownTimeMillis - minutesLeft * 60 * 1000) / 1000;

    // Only recalculate text if the displayed time changed
    if (minutesLeft != lastMinutes || secondsLeft != lastSeconds) {
      // Seconds go through StringUtil.pad to a width of two with '0'.
      lastText = minutesLeft + ":" + StringUtil.pad(String.valueOf(secondsLeft), 2, '0', true);
      lastMinutes = minutesLeft;
      lastSeconds = secondsLeft;
    }
    return lastText;
  }

  @Override
  public void draw(ICanvas canvasToDrawOn, int x, int y,
                   Rectangle expirationZone, int xOffset, int yOffset) {
    // All painting happens in renderClock; this only blits whatever that last produced.
    ICanvasUtil.drawCanvasClipped(canvas, canvasToDrawOn, x, y, expirationZone);
  }

  @Override
  public boolean swap() {
    // ensureCanvas always returns true, so this creates the canvas on first use and always reports
    // false.
    return !ensureCanvas();
  }

  private boolean ensureCanvas() {
    if (canvasReady) {
      // already created
      return true;
    }

    canvas = ICanvasUtil.createCanvas(350, 80);
    canvasReady = true;
    return true;
  }

  @Override
  public Rectangle getClickableArea() {
    // A new rectangle is built on each call; it is zero-sized until the button has been drawn
    // once.
    return new Rectangle(clickX, clickY, clickWidth, clickHeight);
  }

  @Override
  public int getYWithElevation() {
    return SpriteElevation.computeYWithElevation(this);
  }

  @Override
  public void getCurrentFrameSignature(StringBuilder out) {
    // The signature combines the formatted time with the success flag, but only for the session
    // host. It changes when the displayed second changes or, for the host, when success changes.
    out.append(formatTime(endTime - System.currentTimeMillis()));
    MultiplayerSession mission = PrivabexEngineCore.getInstance().getMultiplayerSession();
    if (mission != null && mission.getHost().getProfileId() ==
        PrivabexEngineCore.getInstance().getPlayer().getMultiplayerId()) {
      out.append("_").append(mission.isSuccessful());
    }
  }

  @Override
  public boolean onClick(int clickX, int clickY) {
    final MultiplayerSession multiplayerSession = PrivabexEngineCore.getInstance().getMultiplayerSession();
    // With no active session the click does nothing, but it is still reported as handled.
    if (multiplayerSession != null) {
      // A successful session is left directly, without a confirmation prompt.
      if (multiplayerSession.isSuccessful()) {
        Stats.track(Stats.StatsResource.MULTIPLAYER_MISSION_COMPLETED_BY_PLAYER);
        PrivabexEngineCore.getInstance().sendPlayerMessage(new CometMessagePlayer.Leave());
      } else {
        // Aborting asks for confirmation first; all the work happens in the confirm callback.
        new Prompt("Abort ongoing mission?",
            new VoidCallback() {
              @Override
              public void perform() {
                // When MultiplayerManager holds a current session, every remote player on the map
                // is sent a KickPlayer message instead of this player leaving. Otherwise the abort
                // is tracked and the player leaves.
                if (MultiplayerManager.getInstance().getCurrentSession() != null) {
                  // hosting: kick the assisting players
                  Logger2.log("Kicking assisting players");
                  for (AbstractPlayer remotePlayer : PrivabexEngineCore.getInstance().getMap().getRemotePlayers().values()) {
                    CometClient.getInstance().sendMessage(new CometMessagePlayer.KickPlayer(remotePlayer.getMultiplayerId()));
                  }
                } else {
                  Stats.track(Stats.StatsResource.MULTIPLAYER_MISSION_ABORTED_BY_PLAYER);
                  PrivabexEngineCore.getInstance().sendPlayerMessage(new CometMessagePlayer.Leave());
                }
              }
            }, null
        ).show();
      }
    }
    return true;
  }

  public void release() {
    // draw reads this same canvas, so release belongs after the clock stops being drawn.
    PrivabexEngineCoreLoader.getPlatform().getImageManager().release(canvas);
  }

  public long getEndTime() {
    return this.endTime;
  }

  public boolean isExpired() {
    // Expired exactly when the end time has been reached or passed.
    return endTime - System.currentTimeMillis() <= 0;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public void renderClock() {
    //wait for canvas to be ready
    if (!ensureCanvas()) {
      return;
    }
    final MultiplayerSession mission = PrivabexEngineCore.getInstance().getMultiplayerSession();
    // Without a multiplayer session nothing is painted, and the canvas keeps its previous content.
    if (mission == null) {
      return;
    }
    final String timeText = formatTime(endTime - System.currentTimeMillis());
    // Text widths arrive asynchronously. The time width centres the timer, and the status width
    // positions the LED, text and button, so drawing waits for both callbacks.
    ICanvasUtil.measureTextLocked(timeText, "bold 56px Arial",
        new CallbackParam<Integer>() {
          @Override
          public void perform(final Integer timeTextWidth) {
            final String status;
            // The initiator of an ASSIST mission sees 'Assisted by player'. Everyone else sees a
            // type prefix plus state, e.g. 'Assistance in progress' or 'Mission successful!'.
            if (mission.getInitiator().getProfileId() == PrivabexEngineCore.getInstance().getPlayer().getMultiplayerId() &&
                mission.getMissionType().equals(MissionType.ASSIST)) {
              status = "Assisted by player";
            } else {
              status = (mission.getMissionType().equals(MissionType.ASSIST) ? "Assistance " : "Mission ") +
                  (mission.isSuccessful() ? "successful!" : "in progress");
            }
            ICanvasUtil.measureTextLocked(status, "18px PrivabexImpact",
                new CallbackParam<Integer>() {
                  @Override
                  public void perform(Integer statusTextWidth) {
                    // While the canvas is locked this frame is skipped entirely, and the previous
                    // image stays.
                    if (canvas.isLocked()) {
                      // canvas is locked, do not perform any operations with it at this time
                      return;
                    }
                    ICanvasUtil.clearCanvas(canvas);
                    // The countdown appears only for non-ASSIST missions. 175 is half the
                    // 350-pixel width, so the text is centred at y 25, filled and then outlined.
                    if (!mission.getMissionType().equals(MissionType.ASSIST)) {

                      canvas.setFillStyle("#d6d7c9");
                      canvas.setStrokeStyle("#202020");

                      canvas.setFont("bold 56px Arial");
                      canvas.setTextAlign(ICanvas.TextAlign.LEFT);
                      canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
                      canvas.fillText(timeText, 175 - timeTextWidth / 2d, 25);
                      canvas.strokeText(timeText, 175 - timeTextWidth / 2d, 25);
                    }

                    // check mission state
                    final PlatformBitmap light = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/dialog/shop/led-" + (mission.isSuccessful() ? "green-on" : "yellow-on") + "-16.png");
                    final PlatformBitmap buttonImage = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/button_mission_" + (mission.isSuccessful() ? "complete" : "abort") + ".png");

                    // Centres the status text with room for the LED on its left. For example, a
                    // 120-pixel status gives 175 - 60 - 20 = 95, so the LED sits at x 95 and the
                    // text at x 110.
                    final int xTextIndentation = 175 - statusTextWidth / 2 - 20;
                    canvas.drawImage(light, xTextIndentation, 53);
                    canvas.setFillStyle("#d6d7c9");
                    canvas.setFont("18px PrivabexImpact");
                    canvas.setTextAlign(ICanvas.TextAlign.LEFT);
                    canvas.setTextBaseline(ICanvas.TextBaseline.TOP);
                    canvas.fillText(status, xTextIndentation + 15, 50);

                    // The button position is fixed on the first render only; with the widths above
                    // it lands at 110 + 120 + 15 = 245. Later changes in status width move neither
                    // the button nor its click area.
                    if (clickX == 0) {
                      clickX = xTextIndentation + 15 + statusTextWidth + 15;
                      clickY = 50;
                      clickWidth = buttonImage.getWidth();
                      clickHeight = buttonImage.getHeight();
                    }

                    canvas.drawImage(buttonImage, clickX, clickY);
                  }
                });
          }
        });
  }

}
