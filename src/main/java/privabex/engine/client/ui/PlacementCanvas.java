/*
 * Runs worker placement mode: a dimmed overlay the size of the viewport takes clicks and checks
 * the clicked map spot. A soldier is then moved there; for a dealer, the spot is rated and the
 * player must confirm before the deployment. init must run first, since it sets the gangster,
 * creates the marker cache per orientation and builds the half-size cursor marker. showPopup then
 * dims the overlay and creates the instruction popup. onClick validates the spot, picks a facing
 * from nearby pedestrian routes, places a marker and opens the rating chooser through showChooser.
 * A soldier placement, or a dealer placement after OK, then waits 500 ms and ends in release,
 * which frees the canvases held by the overlay, its markers and its popup.
 */
package privabex.engine.client.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.event.ui.TerritoryUpdatedEvent;
import privabex.engine.client.eventbus.EventBus;
import privabex.engine.client.integration.facebook.old.FacebookPublishDialog2;
import privabex.engine.client.integration.facebook.old.Story;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.resource.Sprites;
import privabex.engine.client.resource.Utterances;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.Sprite;
import privabex.engine.client.sprite.SpriteElevation;
import privabex.engine.client.ui.dialog.GangDetailsDialog;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.timer.DelayedTask;

/**
 * Full-screen overlay that lets the player choose a position for a worker
 * (dealer or soldier) and deploys the worker there once confirmed.
 */
public class PlacementCanvas implements Drawable.DrawableClickable {
  /**
   * Half-scale copy of the south-facing cached marker, built once in init's callback and freed
   * only by release.
   */
  private PlacementMarker cursorMarker;
  /**
   * Marker for the currently chosen spot; placeMarker replaces it with a fresh canvas copy on each
   * click, releasing the previous one, and its x and y are offsets from the viewport origin.
   */
  private PlacementMarker marker;
  /**
   * Overlay bitmap the size of the viewport; darkenCanvas repaints it and draw copies the clipped
   * part of it onto the screen.
   */
  private ICanvas canvas = ICanvasUtil.createCanvasWithOptions(PrivabexEngineCoreLoader.getInstance().getViewportWidth(),
      PrivabexEngineCoreLoader.getInstance().getViewportHeight(), true, false);
  /**
   * Worker being placed; set by init and read on every placement path, so init has to run before
   * showPopup or onClick.
   */
  Gangster gangster;
  /**
   * Marker canvases keyed by orientation, filled lazily by loadMarker; these are the originals
   * that placeMarker copies from, and release frees each of them.
   */
  private Map<Orientation, PlacementMarker> markers;
  /**
   * Run when the player commits to a spot (a soldier click or the dealer OK button) and also
   * handed to the popup as its Cancel action.
   */
  VoidCallback onPositioned;
  /**
   * Chooser opened by the last successful dealer click; while it is showing, further clicks are
   * swallowed and failure dialogs do not bring the popup back.
   */
  private BaseDialog chooserDialog;
  /**
   * Instruction popup created by showPopup; it is freed either by release or by its own Cancel
   * handler once hidden.
   */
  PlacementPopup2 popup;
  
  /**
   * Shared by all instances and loaded by the first one; it is drawn under the worker in every
   * marker canvas.
   */
  private static Sprite cursorSprite;

  /**
   * Rating word plus a CSS hex colour, used for the right-hand column of the chooser rows.
   */
  static class TextWithColor {
    String text;
    String color;
    public TextWithColor(String text, String color) {
      this.text = text;
      this.color = color;
    }
  }
  /**
   * The same word comes in red or green depending on whether it is good for the player: low
   * competition is green while low traffic is red.
   */
  public static final TextWithColor lowRedText = new TextWithColor("Low", "#dc4646");
  public static final TextWithColor lowGreenText = new TextWithColor("Low", "#5cd145");
  public static final TextWithColor mediumYellowText = new TextWithColor("Medium", "#ffeb63");
  public static final TextWithColor highGreenText = new TextWithColor("High", "#5cd145");
  public static final TextWithColor highRedText = new TextWithColor("High", "#dc4646");

  public PlacementCanvas() {
    if (cursorSprite==null) {
      cursorSprite = Sprites.getMoveTargetValidSprite();
    }
  }

  @Override
  public void getCurrentFrameSignature(StringBuilder uniqueFrameKey) {
  }

  /**
   * Builds the Traffic, Competition and Security chooser for a dealer spot and hands it to
   * callback without showing it. The three icons are requested one inside another, so the layout
   * is built only once all three are ready. Any layout error is rethrown with a message naming the
   * step. position and orientation are what OK deploys with, and routes are the pedestrian routes
   * whose walkers are re-routed after the dealer arrives.
   */
  private void showChooser(final Position position, final Orientation orientation, final List<Route> routes,
      final TextWithColor traffic, final TextWithColor competition, final TextWithColor safety,
      final CallbackParam<BaseDialog> callback) {
    PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/dialog/dealerplacement/traffic.png",
    new ImageManager.ImageCallback() {
    @Override public void perform(final PlatformBitmap trafficImage) {
    PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/dialog/dealerplacement/competition.png",
    new ImageManager.ImageCallback() {
    @Override public void perform(final PlatformBitmap competitionImage) {
    PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/dialog/dealerplacement/safety.png",
    new ImageManager.ImageCallback() {
    @Override public void perform(final PlatformBitmap safetyImage) {
    // Kept for the arrival callback, where it finds the pedestrians walking each chosen route.
    final MapInstanceAbstract.MapQueryAbstract mqa = PrivabexEngineCore.getEngine().getMap().getQuery();
    Element.ElementContainer dialogLayout;
    final ButtonV2 ok;
    final ButtonV2 back;
    try {
      dialogLayout = new VerticalContainer();
  
      // Each row is a fixed-width icon cell, a fixed-width label cell and the coloured rating, so
      // the ratings line up in one column across the three rows.
      HorizontalContainer trafficIcon = new HorizontalContainer(new Size(55, 1),
          new Element[] {new Element.ImageElement(trafficImage)});
      trafficIcon.setOverflowY(10);
      HorizontalContainer trafficLabel = new HorizontalContainer(new Size(120, 2),
          new Element[] {new TextElement("Traffic")});
      trafficLabel.setOverflowY(10);
      HorizontalContainer trafficRow = new HorizontalContainer(
          new Element[] {
          trafficIcon,
          trafficLabel,
          new TextElement(traffic.text, traffic.color)
        });
      dialogLayout.add(trafficRow);
  
      dialogLayout.add(new Element.SpacerElement(1, 5));
      HorizontalContainer competitionIcon = new HorizontalContainer(new Size(55, 1),
          new Element[] {new Element.ImageElement(competitionImage)});
      competitionIcon.setOverflowY(10);
      HorizontalContainer competitionLabel = new HorizontalContainer(new Size(120, 2),
          new Element[] {new TextElement("Competition")});
      competitionLabel.setOverflowY(10);
      HorizontalContainer competitionRow = new HorizontalContainer(
          new Element[] {
          competitionIcon,
          competitionLabel,
          new TextElement(competition.text, competition.color)
        });
      dialogLayout.add(competitionRow);
  
      dialogLayout.add(new Element.SpacerElement(1, 5));
      HorizontalContainer securityIcon = new HorizontalContainer(new Size(55, 1),
          new Element[] {new Element.ImageElement(safetyImage)});
      securityIcon.setOverflowY(10);
      HorizontalContainer securityLabel = new HorizontalContainer(new Size(120, 2),
          new Element[] {new TextElement("Security")});
      securityLabel.setOverflowY(10);
      HorizontalContainer securityRow = new HorizontalContainer(
          new Element[] {
          securityIcon,
          securityLabel,
          new TextElement(safety.text, safety.color)
        });
      dialogLayout.add(securityRow);
      dialogLayout.add(new Element.SpacerElement(1, 5));
  
      HorizontalContainer buttonsRow = new HorizontalContainer(new Element[] {});
      dialogLayout.add(new Element.SpacerElement(1, 15));
      buttonsRow.setAlignmentHorizontal(110);
      dialogLayout.add(buttonsRow);
      try {
        ok = new ButtonV2("OK", 100, null);
        buttonsRow.add(new Element.ButtonElement(ok));
        buttonsRow.add(new Element.SpacerElement(15, 1));
        back = new ButtonV2("Back", 70, null);
        buttonsRow.add(new Element.ButtonElement(back));
      } catch (Exception e) {
        throw new RuntimeException("Error setting up dealer placement dialog, adding buttons", e);
      }
    } catch (Exception e) {
      throw new RuntimeException("Error setting up dealer placement dialog", e);
    }
    final BaseDialog chooserDialog0 = new BaseDialog(dialogLayout, (short) 50, (short) 75);

    chooserDialog0.setModalWithDarkness();
    chooserDialog0.setDarkness(false);
    final BaseDialog chooserDialog = chooserDialog0;
    // However the chooser gets hidden, by OK, Back or otherwise, the spot marker is dropped.
    chooserDialog.setOnHide(new VoidCallback() {
      @Override
      public void perform() {
        clearMarkers();
      }
    });

    // Back returns to the instruction popup so the player can click another spot; the overlay and
    // its markers cache stay alive.
    back.setClickListener(new VoidCallback() {
      @Override
      public void perform() {
        try {
          chooserDialog.hideDialog();
      
          popup.show();
        } catch (Exception e) {
          throw new RuntimeException("Error cancelling dealer placement", e);
        }
      }
    });
    // OK closes both dialogs and reports the placement at once, then deploys after 500 ms,
    // rechecking the worker because its state can change during the delay.
    ok.setClickListener(new VoidCallback() {
      @Override
      public void perform() {
        chooserDialog.hideDialog();
        
        popup.hideDialog();
        onPositioned.perform();
        
        new DelayedTask() {
          @Override
          public void doRun() {
            // A worker that died, started a transaction or panicked during the delay is not
            // deployed, but the overlay is still released.
            if (gangster.isDead()) {
              PlacementCanvas.this.release();
              return;
            }
            if (gangster.isTransacting()) {
              PlacementCanvas.this.release();
              return;
            }
            if (gangster.isPanicked()) {
              PlacementCanvas.this.release();
              return;
            }
  
            try {
              
            boolean isRebuild = false;
            
            // A home position with X above zero marks an existing dealer spot, so this is counted
            // as a move; a null home or an X of zero or less counts as a first deployment.
            if (gangster.getHomePosition()!=null&&gangster.getHomePosition().getX()>0) {
              Stats.record(Stats.StatsResource.WORKER_DEALER_REPOSITIONED);
              isRebuild = true;
            } else {
              Stats.record(Stats.StatsResource.WORKER_DEPLOYED_DEALER);
              isRebuild = false;
            }
            try {
            PrivabexEngineCore.getEngine().getHints().markShown(CookiesUtil.EngineCookie.COOKIE_HINT_DEPLOY);
  
            // Gangs covering the old foot position, taken before deployDealer moves the worker; a
            // gang listed here is later skipped, so moving within one gang's area does not
            // register again. First deployments use null and skip nothing.
            final List<EnemyGangInstance> territoryBefore = isRebuild
                ? gangster.getMap().getGangsAt(gangster.getFootPosition()) : null;
            
            gangster.deployDealer(position, orientation, isRebuild);
            
            // One-waypoint route to the spot offset by the footprint origin, e.g. spot (300, 200)
            // with footprint origin (10, 60) gives waypoint (310, 260).
            final Route waypointToDestination = new Route(
                Arrays.asList(
                    new Route.WayPoint(position.getX() +
                        gangster.getFootprint().getX(), position.getY() +
                        gangster.getFootprint().getY())));
            // Everything in this callback waits until the worker has walked to the waypoint.
            waypointToDestination.setCompletionCallback(new VoidCallback() {
              @Override
              public void perform() {
                // Walkers on the routes near the spot recompute their routes now that the dealer
                // stands there.
                for (Route route : routes) {
                  for (Pedestrian pedestrian : mqa.getPedestrians(route)) {
                    pedestrian.refreshRoute(PrivabexEngineCore.getEngine().getMap());
                  }
                }
                Logger2.info("Positioned dealer, updating territory");
                // Territory is recomputed, and TerritoryUpdatedEvent is fired once that finishes.
                PrivabexEngineCore.getEngine().getMap().getTerritory().update(new VoidCallback() {
                  @Override
                  public void perform() {
                    EventBus.fire(new TerritoryUpdatedEvent());
                  }
                }, false);
                MapInstanceAbstract map = gangster.getMap();
                // Gang lookup uses the footprint centre at the new spot, e.g. a footprint at (10,
                // 60) sized 20 by 10 offsets the position by (20, 65).
                Position dealerCenter = new Position(position);
                dealerCenter.offset(gangster.getFootprint().getX() + gangster.getFootprint().getWidth() / 2,
                    gangster.getFootprint().getY() + gangster.getFootprint().getHeight() / 2);
                for (EnemyGangInstance enemyGang : map.getGangsAt(dealerCenter)) {
                  // Each enemy gang is registered at most once per worker. A gang is skipped when
                  // it already covered the old position, or when the map declines the relationship
                  // action, and only a successful registration is remembered on the worker.
                  if (!gangster.isDealerDeploymentWasRegisteredAsGangRelationshipAction(enemyGang)) {
                    if ((territoryBefore != null && territoryBefore.contains(enemyGang))
                        || !gangster.getMap().registerGangRelationshipAction(enemyGang,
                            EnemyGangInstance.EnemyGangRelationshipAction.BYPLAYER_SETUPDEALERONENEMYTERRITORY, 1)) {
                      continue;
                    }
                    Logger2.info("Player deployed a dealer to territory of of enemy gang [" + enemyGang.getGang().getName()
                        + "], registered gang relationship change");
                    gangster.setDealerDeploymentWasRegisteredAsGangRelationshipAction(enemyGang);
                  }
                }
              }
            });
            gangster.setCurrentRoute(waypointToDestination);
            PrivabexEngineCore.getEngine().createSpeechBubble(
                Utterances.pickUtterance(Utterances.agreements), gangster);
            // From the moment the player holds two or more dealer spots, this runs on every later
            // deployment too, not only the one that reaches two.
            if (PrivabexEngineCore.getEngine().getPlayer().getPlayerState().getDealerSpots().size()>=2) {
              PrivabexEngineCore.getEngine().loadAssetsForNewGameState();
            }
            } catch (Exception e) {
              throw new RuntimeException("Error in OK click handler when placing dealer, setting character properties", e);
            }
          try {
            // The share prompt is offered only for first deployments and only when the engine says
            // publishing should be asked; the story carries the current dealer count.
            if (!isRebuild) {
              if (PrivabexEngineCore.getEngine().isFacebookPublishingShouldAsk()) {
                new FacebookPublishDialog2(new Story.DealerDeployed(
                  PrivabexEngineCore.getEngine().getPlayer().getPlayerState().getDealers().size()), PrivabexEngineCore.getEngine().getPlayer()).show();
              }
            }
          } catch (Exception e) {
            throw new RuntimeException("Error in OK click handler when placing dealer, facebook share option", e);
          }
  
          } catch (Exception e) {
            throw new RuntimeException("Error in OK click handler when placing dealer", e);
          }
          
            // Reached only when the deployment above completes without throwing.
            PlacementCanvas.this.release();
          }
        }.schedule(500);
      }
    });
    
    callback.perform(chooserDialog);
    }
    });
    }
    });
    }
    });
  }

  /**
   * Clears the overlay and fills it with black at 35 percent alpha, so the map shows through
   * dimmed.
   */
  private void darkenCanvas() {
    ICanvasUtil.clearCanvas(canvas);
    ICanvasUtil.clearTransparent(canvas);
    canvas.setGlobalAlpha(0.35);
    canvas.setFillStyle("#000000");
    canvas.fillRect(0, 0, getWidth(), getHeight());
  }

  @Override
  public boolean swap() {
    return false;
  }

  @Override
  public int getYWithElevation() {
    return SpriteElevation.getYWithElevation(this);
  }

  @Override
  public void draw(ICanvas context, int clipX, int clipY, Rectangle clip, int width, int height) {
    ICanvasUtil.drawCanvasClipped(canvas, context, clipX, clipY, clip);
  }

  @Override
  public Rectangle getClickableArea() {
    // The area covers the whole overlay, so any click inside the viewport reaches onClick.
    return new Rectangle(0, 0, getWidth(), getHeight());
  }

  @Override
  public int getHeight() {
    return PrivabexEngineCoreLoader.getInstance().getViewportHeight();
  }

  @Override
  public int getWidth() {
    return PrivabexEngineCoreLoader.getInstance().getViewportWidth();
  }

  @Override
  public int getX() {
    // The overlay's origin is the viewport origin, so it sits over whatever is currently on
    // screen.
    return PrivabexEngineCoreLoader.getInstance().getViewportX();
  }

  @Override
  public int getY() {
    return PrivabexEngineCoreLoader.getInstance().getViewportY();
  }

  /**
   * cursorMarker only leaves the draw list and is kept, while marker is released and dropped. The
   * cursor canvas is released in release().
   */
  public void clearMarkers() {
    if (cursorMarker!=null) {
      Logger2.info("Clearing placement cursor");
      PrivabexEngineCoreLoader.getInstance().removeDrawable(cursorMarker);
    }
    if (marker!=null) {
      Logger2.info("Clearing placement marker");
      PrivabexEngineCoreLoader.getInstance().removeDrawable(marker);
      marker.release();
      marker = null;
    }
  }

  /**
   * Dims the overlay and creates the instruction popup. The popup shows itself only after its icon
   * is built, through popupShower, so nothing appears until the character sprite and the hint
   * image have loaded. onPositioned is stored for the placement paths and also given to the popup
   * as its Cancel action.
   */
  public void showPopup(final VoidCallback onPositioned) { 
    darkenCanvas();
    
    this.onPositioned = onPositioned;
    final CallbackParam<PlacementPopup2> popupShower = new CallbackParam<PlacementPopup2>() {
      @Override
      public void perform(PlacementPopup2 param) {
        param.show();
      }
    };
    // show is gated here because Back, failure dialogs and the icon callback can each call show
    // after the popup has been released.
    popup = new PlacementPopup2(this, onPositioned, gangster.getSpriteStandingSouth(), popupShower) {
      @Override
      public void show() {
        // A released popup is never shown again
        if (isReleased()) {
          return;
        }
        super.show();
      }
    };
    // The popup's resources are freed explicitly, by release or by the Cancel handler's hide
    // callback.
    popup.setManualRelease(true);
  }

  /**
   * Validates the clicked spot and, if it is usable, shows the placement chooser for it.
   */
  @Override
  public boolean onClick(final int eventX, final int eventY) {
    // While the chooser is open the click is consumed and otherwise ignored.
    if (chooserDialog!=null&&chooserDialog.isShowing()) {
      return true;
    }
    // The south marker's size is used to centre the chosen spot on the click.
    loadMarker(Orientation.SOUTH, new CallbackParam<PlacementCanvas.PlacementMarker>() {
      @Override
      public void perform(final PlacementMarker param) {
        popup.hideDialog();
        
        // Top-left of the marker so it centres on the click, e.g. a click at (400, 300) with an 80
        // by 120 marker gives (360, 240), and a viewport origin of (1000, 500) then gives the map
        // position (1360, 740).
        final int x = eventX - param.canvas.getWidth() / 2;
        final int y = eventY - param.canvas.getHeight() / 2;

        final Position position = new Position(PrivabexEngineCoreLoader.getInstance().getViewportX() + x,
            PrivabexEngineCoreLoader.getInstance().getViewportY() + y);
        final List<Route> routes = new ArrayList<Route>();

        final MapInstanceAbstract map = PrivabexEngineCore.getEngine().getMap();
        final MapInstanceAbstract.MapQueryAbstract mqa = map.createQuery();
        // The spot is refused when the player footprint there falls in an out-of-bounds area or a
        // 100 by 100 area at the spot is blocked; every refusal dialog re-shows the popup unless
        // the chooser is open.
        if (mqa.isInOutOfBoundsArea(position.getX() + HumanPlayer.playerFootprint.getX(),
            position.getY() + HumanPlayer.playerFootprint.getY(),
            HumanPlayer.playerFootprint.getWidth(), HumanPlayer.playerFootprint.getHeight(),
            true, null, null) || map.isBlocked(position.getX(), position.getY(), 100, 100)) {
          new QuickMessageDialog("This spot is not accessible!", new VoidCallback() {
            @Override
            public void perform() {
              if (chooserDialog==null||!chooserDialog.isShowing()) {
                popup.show();
              }
            }
          }).show();
          return;
        }
        // Soldiers skip all dealer checks and the chooser: within range they are positioned after
        // 500 ms, and the finally block releases the overlay whether or not that happens.
        if (gangster.isWorkerSoldier()) {
          if (!gangster.isSoldierPositionInRange(position)) {
            new QuickMessageDialog("Soldier position is too far away.", new VoidCallback() {
              @Override
              public void perform() {
                if (chooserDialog==null||!chooserDialog.isShowing()) {
                  popup.show();
                }
              }
            }).show();
            return;
          }
          onPositioned.perform();
          
          new DelayedTask() {
            @Override
            public void doRun() {
              try {
              if (gangster.isDead()) {
                return;
              }
              // Range is checked again after the delay, and a spot now out of range is dropped
              // with only a log line.
              if (!gangster.isSoldierPositionInRange(position)) {
                Logger2.info("Positioning soldier, but target position is no longer valid, skipping");
                return;
              }
              Stats.record(Stats.StatsResource.WORKER_SOLDIER_REPOSITIONED);
              gangster.positionSoldier(position);
              
              PrivabexEngineCore.getEngine().createSpeechBubble(Utterances.pickUtterance(Utterances.agreements), gangster);
              } finally {
                PlacementCanvas.this.release();
              }
            }
          }.schedule(500);

          return;
        }
        // A dealer spot needs at least 200 units from the home of any gangster that has a home and
        // is not a worker.
        for (AI ai : map.getAis()) {
          if (ai instanceof Gangster) {
            final Gangster gangsterAi = (Gangster) ai;
            if (gangsterAi.getHomePosition()!=null&&!gangsterAi.isWorker()) {
              if (GeometryUtil.distanceBetween(gangsterAi.getHomePosition(), position)<200) {
                new QuickMessageDialog("Too close to enemy dealer!", new VoidCallback() {
                  @Override
                  public void perform() {
                    if (chooserDialog==null||!chooserDialog.isShowing()) {
                      popup.show();
                    }
                  }
                }).show();
                return;
              }
            }
          }
        }
        // Spots inside a friendly gang's territory are refused, and the message links to that
        // gang's details.
        for (final EnemyGangInstance enemyGang : map.getGangsAt(position)) {
          if (enemyGang.getRelationship().isFriendly()) {
            new QuickMessageDialog(new TextElement(TextElement.plainText("Territory of "),
                new TextElement.TextLink("friendly gang!", new TextElement.LinkClickedCallback() {
                  @Override
                  public void onClick(Position mouseDownPosition, Position mouseUpPosition) {
                    new GangDetailsDialog(enemyGang).show();
                  }
                })), false, new VoidCallback() {
              @Override
              public void perform() {
                if (chooserDialog==null||!chooserDialog.isShowing()) {
                  popup.show();
                }
              }
            }).show();
            return;
          }
        }
        // Collects each pedestrian route with at least one waypoint within trafficRadius of the
        // footprint origin at the spot; the break adds a route once, however many of its waypoints
        // are close.
        for (Route cRoute : map.getPedestrianRoutes()) {
          for (Route.WayPoint wp : cRoute.getWaypoints()) {
            if (GeometryUtil.distanceBetweenPoints(wp.getX(), wp.getY(),
                position.getX() + HumanPlayer.playerFootprint.getX(),
                position.getY() + HumanPlayer.playerFootprint.getY()) < Pedestrian.trafficRadius) {
              routes.add(cRoute);
              break;
            }
          }
        }
        // A spot with no nearby route is refused.
        if (routes.isEmpty()) {
          new QuickMessageDialog("There is no foot traffic near this spot!", new VoidCallback() {
            @Override
            public void perform() {
              if (chooserDialog==null||!chooserDialog.isShowing()) {
                popup.show();
              }
            }
          }).show();
          return;
        }
        // More routes mean more traffic but less security: 1 route gives Low traffic and High
        // security, 2 gives Medium for both, 3 or more gives High traffic and Low security.
        final TextWithColor trafficText = 
            routes.size()==1 ? lowRedText :
            routes.size()==2 ? mediumYellowText :
              highGreenText;
        final TextWithColor securityText = 
            routes.size()==1 ? highGreenText :
            routes.size()==2 ? mediumYellowText :
              lowRedText;
 
        // Adds one for each pair of a home-owning gangster and a chosen route passing near it, so
        // one rival near two routes counts 2; 0 or 1 reads Low, 2 Medium, more High. The offset
        // uses the placed worker's footprint.
        int competitionCount = 0;
        
        for (AI ai : map.getAis()) {
          if (ai instanceof Gangster) {
            Gangster gangsterAi = (Gangster) ai;
            if (gangsterAi.getHomePosition()!=null) {
              Enemy enemy = (Enemy) ai;
            
              for (Route r : routes) {
                for (Route.WayPoint wp : r.getWaypoints()) {
                  if (GeometryUtil.distanceBetweenPoints(wp.getX(), wp.getY(),
                      enemy.getX() + gangster.getFootprint().getX(),
                      enemy.getY() + gangster.getFootprint().getY()) < Pedestrian.trafficRadius) {
                    competitionCount++;
                    break;
                  }
                }
              }
            }
          }
        }
        final TextWithColor competitionText = 
            competitionCount<=1 ? lowGreenText :
            competitionCount==2 ? mediumYellowText :
              highRedText;
        
        // Rotate to the direction of the nearest traffic
        Route.WayPoint nearestWp1 = null;
        Route.WayPoint nearestWp2 = null;
        int nearestWp1Dist = Integer.MAX_VALUE;
        // Whenever a closer waypoint is found, the old nearest moves into nearestWp2, so
        // nearestWp2 is the previous best rather than the second closest overall.
        for (Route r : routes) {
          for (Route.WayPoint wp : r.getWaypoints()) {
            final int dist = GeometryUtil.distanceBetweenPoints(wp.getX(), wp.getY(),
                position.getX() + gangster.getFootprint().getX(),
                position.getY() + gangster.getFootprint().getY());
            if (nearestWp1==null || dist<nearestWp1Dist) {
              nearestWp1Dist = dist;
              nearestWp2 = nearestWp1;
              nearestWp1 = wp;
            }
          }
        }
        final Orientation newOrientation;
        // Without two candidates, e.g. when the first waypoint examined is already the closest,
        // the worker faces south and an error detail is recorded.
        if (nearestWp1==null || nearestWp2==null) {
          Stats.recordDetail(Stats.StatsResource.ERROR, " - Error in placement dialog calculating orientation");
          newOrientation = Orientation.SOUTH;
        } else {
          // atan2 takes the x difference first, so 0 degrees lies along +Y; adding 90 and wrapping
          // into 0 to 360 gives the line's direction, e.g. wp2 (0, 0) to wp1 (10, 10) gives 45 and
          // then 135.
          double dDegrees = Math.toDegrees(Math.atan2(nearestWp1.getX() - nearestWp2.getX(),
              nearestWp1.getY() - nearestWp2.getY()));
          dDegrees = (dDegrees + 90) % 360d;
          if (dDegrees < 0) {
              dDegrees += 360;
          }
          // yAtNearest1 follows a line of the same slope through the spot to wp1's x, and
          // comparing it with wp1's y tells which side of the traffic the spot is on. E.g. spot
          // (0, 20) with slope 1 gives 30 > 10, so the facing is (90 + 135) % 360 = 225.
          final float slope = (float) (nearestWp1.getY() - nearestWp2.getY()) / (nearestWp1.getX() - nearestWp2.getX());
          final float yAtNearest1 = position.getY() + (nearestWp1.getX() - position.getX()) * slope;
          double orientationDegrees;
          if ((slope<0 && yAtNearest1<nearestWp1.getY()) ||
              (slope>0 && yAtNearest1>nearestWp1.getY())) {
            orientationDegrees = (90 + dDegrees) % 360d;
          } else {
            orientationDegrees = dDegrees - 90;
            if (orientationDegrees < 0) {
              orientationDegrees += 360;
            }
          }
          Logger2.info("Chosen position=" + position + ", nearest waypoints = " + nearestWp1 + " + " + nearestWp2
              + ", degrees = " + dDegrees + ", slope= " + slope
              + ", orientation degrees = " + orientationDegrees);
          // The angle becomes the direction vector (100, tan * 100), e.g. 225 degrees gives (100,
          // 100); the worker's current orientation is also passed to fromDirection.
          newOrientation =
              Orientation.fromDirection(0, 0, 100, (int) (Math.tan(Math.toRadians(orientationDegrees)) * 100),
                  gangster.getOrientation());
        }
        
        // The marker and the chooser both use the computed orientation, and OK deploys with the
        // same value.
        placeMarker(newOrientation, x, y);
        
        showChooser(position, newOrientation, routes, trafficText, competitionText, securityText,
            new CallbackParam<BaseDialog>() {
          @Override
          public void perform(final BaseDialog param) {
            // Stored so later clicks and failure dialogs can tell the chooser is open.
            chooserDialog = param;
            chooserDialog.show();
          }
        });
        }
    });
    return true;
  }

  /**
   * Also calls callback argument.
   * @return True if from cache
   */
  public boolean loadMarker(Orientation whichOrientation, final CallbackParam<PlacementMarker> callback) {
    PlacementMarker marker0 = markers.get(whichOrientation);
    // On a miss the marker is built after the standing sprite loads, so the callback runs later
    // and false comes back first; on a hit the callback runs before true is returned.
    if (marker0==null) {
      final Orientation orientation = whichOrientation;
      final Sprite sprite = gangster.getSpriteStanding(whichOrientation);
      sprite.whenLoaded(new VoidCallback() {
        @Override
        public void perform() {
          // The canvas matches the sprite size. The cursor goes first, centred but 5 pixels left
          // and 53 down, so the worker stands over it, and a south-facing sprite is nudged 10
          // pixels left.
          ICanvas newPlacementCanvas = ICanvasUtil.createCanvas(sprite.getWidth(),
              sprite.getHeight());

          newPlacementCanvas.drawImage(cursorSprite.getImage(),
              newPlacementCanvas.getWidth()/2 -
              cursorSprite.getWidth()/2 - 
              5, 53);
          sprite.draw(newPlacementCanvas, (newPlacementCanvas.getWidth() - sprite.getWidth()) / 2
              - (orientation.equals(Orientation.SOUTH) ? 10 : 0),
              (newPlacementCanvas.getHeight() - sprite.getHeight()) / 2, null);

          PlacementMarker newPlacementMarker = new PlacementMarker(newPlacementCanvas);
          // Cached before the callback runs, so later requests for this orientation reuse it.
          markers.put(orientation, newPlacementMarker);
          
          if (callback!=null) {
            callback.perform(newPlacementMarker);
          }
        }
      });
      
      return false;
    } else {
      if (callback!=null) {
        callback.perform(marker0);
      }
      return true;
    }
  }

  public PlacementMarker getCursorMarker() {
    return cursorMarker;
  }

  public PlacementMarker getPlacementMarker() {
    return marker;
  }

  /**
   * Frees the overlay, every cached marker, the placed marker and the cursor; the popup is freed
   * now if hidden, otherwise once it finishes hiding. Both placement paths end here after their
   * delayed task.
   */
  public void release() {
    PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
    for (Map.Entry<Orientation, PlacementMarker> entry : markers.entrySet()) {
      entry.getValue().release();
    }
    if (marker != null) {
      marker.release();
    }
    if (cursorMarker != null) {
      cursorMarker.release();
    }
    if (popup!=null) {
      // A popup that is still showing is released once it has been hidden
      if (!popup.isShowing()) {
        popup.release();
      } else {

        popup.setOnHide(new VoidCallback() {
          public void perform() {
            PrivabexEngineCore.sendRemoteLog("========= Placement canvas popup closed when done hiding");
            popup.release();
          }
        });
      }
    }
  }

  /**
   * Copies the cached marker for the orientation into a new canvas, so the placed marker can be
   * freed without touching the cache. The copy replaces the old marker at the given viewport
   * offset, and the overlay is dimmed again.
   */
  public void placeMarker(final Orientation newOrientation, final int x, final int y) {
    loadMarker(newOrientation, new CallbackParam<PlacementMarker>() {
      @Override
      public void perform(PlacementMarker cachedMarker) {
        Logger2.info("Putting placement marker");
        
        ICanvas newPlacementCanvas = ICanvasUtil.createCanvas(
            cachedMarker.canvas.getWidth(), cachedMarker.canvas.getHeight());
        newPlacementCanvas.setGlobalAlpha(1);
        newPlacementCanvas.setStrokeStyle("#ffffff");
        newPlacementCanvas.setLineWidth(30);
        newPlacementCanvas.drawCanvas(cachedMarker.canvas, 0, 0);
        
        if (marker!=null) {
          marker.release();
        }
        marker = new PlacementMarker(newPlacementCanvas);
        marker.setX(x);
        marker.setY(y);
        
        darkenCanvas();
      }
    });
  }

  /**
   * Sets the worker and a fresh marker cache, and once the south marker exists builds the cursor
   * at half scale and calls onReady, which may be null.
   */
  public void init(Gangster gangster, final VoidCallback onReady) {
    this.gangster = gangster;
    markers = new HashMap<Orientation, PlacementMarker>();
    loadMarker(Orientation.SOUTH, new CallbackParam<PlacementMarker>() {
      @Override
      public void perform(PlacementMarker param) {
        cursorMarker = new PlacementMarker(ICanvasUtil.scaleCanvas(param.canvas, 0.5, false, true));
        if (onReady != null) {
          onReady.perform();
        }
      }
    });
  }
  
  /**
   * Drawable wrapping one marker canvas; x and y are offsets from the viewport origin, so getX and
   * getY add the current viewport position on every call.
   */
  public static class PlacementMarker implements Drawable {
    private int x;
    private int y;
    private ICanvas canvas;

    public PlacementMarker(ICanvas canvas) {
      this.canvas = canvas;
    }
    
    @Override
    public void draw(ICanvas context, int clipX, int clipY, Rectangle clip, int width, int height) {
      ICanvasUtil.drawCanvasClipped(canvas, context, clipX, clipY, clip);
    }

    @Override
    public int getHeight() {
      return canvas.getHeight();
    }

    @Override
    public int getWidth() {
      return canvas.getWidth();
    }

    @Override
    public int getX() {
      return PrivabexEngineCoreLoader.getInstance().getViewportX() + x;
    }

    @Override
    public int getY() {
      return PrivabexEngineCoreLoader.getInstance().getViewportY() + y;
    }

    @Override
    public void getCurrentFrameSignature(StringBuilder uniqueFrameKey) {
    }

    @Override
    public int getYWithElevation() {
      return SpriteElevation.getYWithElevation(this);
    }

    /**
     * Hands the canvas back to the image manager.
     */
    public void release() {
      PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
    }

    public void setX(int x) {
      this.x = x;
    }

    public void setY(int y) {
      this.y = y;
    }

    @Override
    public boolean swap() {
      return false;
    }
  }

  /**
   * Popup asking the player to click or touch the spot where the worker should be positioned.
   */
  static class PlacementPopup2 extends BaseDialog {
    /**
     * Owning overlay; Cancel reads its gangster and onShow clears its markers.
     */
    private PlacementCanvas placementCanvas;
    public PlacementPopup2(final PlacementCanvas placementCanvas, final VoidCallback onExit, final Sprite character, final CallbackParam<PlacementPopup2> callback) {
      // Built with no layout; the layout is set below, and the icon cell is filled only once the
      // images load.
      super(null, (short) 50, (short) 80);
      this.placementCanvas = placementCanvas;
      
      setAutoClose(false);
      
      VerticalContainer contentContainer = new VerticalContainer();
        HorizontalContainer infotext = new HorizontalContainer();
          final VerticalContainer iconHolder = new VerticalContainer();
        infotext.add(iconHolder);
        infotext.add(new Element.SpacerElement(20, 1));
        
        infotext.add(new TextElement("" + 
            (PrivabexEngineCore.isTouchScreen() ? "Touch " : "Click ") + " to choose worker position."));
      contentContainer.add(infotext);

        final ButtonV2 exitButton = new ButtonV2("Cancel", 100, null);
      contentContainer.add(new Element.SpacerElement(1, 10));
      Element buttonElement = new Element.ButtonElement(exitButton);
      buttonElement.setAlignmentHorizontal(110);
      contentContainer.add(buttonElement);

      setElementLayout(contentContainer);

      // Cancel arranges for the popup to be freed once hidden, runs the exit callback and clears
      // any soldier position already set on the worker.
      exitButton.setClickListener(new VoidCallback() {
        @Override
        public void perform() {
          setOnHide(new VoidCallback() {
            public void perform() {
              release();
            }
          });
          hideDialog();
          
          onExit.perform();
          
          if (placementCanvas.gangster.isSoldierPositioned()) {
            placementCanvas.gangster.clearSoldierPosition();
          }
        }
      });

      iconHolder.clear();
      // The icon combines the standing sprite with a mouse or touch hint image; once it is drawn,
      // callback runs, which in showPopup shows the popup.
      character.whenLoaded(new VoidCallback() {
        @Override
        public void perform() {
           
          PrivabexEngineCore.getPlatform().getImageManager().onReady(
              PrivabexEngineCore.isTouchScreen() ? 
                  "/gfx/dialog/dealerplacement/place_touch.png" :
                  "/gfx/dialog/dealerplacement/place_mouse.png",
              new ImageManager.ImageCallback() {
            @Override
            public void perform(PlatformBitmap place) {
              // Width fits both images side by side and height fits the taller. The sprite is
              // drawn 20 pixels left, cropping its edge, and the hint starts where the sprite
              // ends, aligned to the bottom.
              ICanvas newCanvas = ICanvasUtil.createCanvas(character.getWidth() + place.getWidth(), Math.max(character.getHeight(), place.getHeight()));

              newCanvas.setStrokeStyle("#ffffff");
              newCanvas.setLineWidth(30);
              
              character.draw(newCanvas, -20, 0, null);
              newCanvas.save();
              newCanvas.drawImage(place, character.getWidth() - 20, newCanvas.getHeight() - place.getHeight());
              iconHolder.add(new Element.CanvasElement(newCanvas));
              
              callback.perform(PlacementPopup2.this);
            }
          });
        }
      });
     
    }
    @Override
    public void onShow() {
      placementCanvas.clearMarkers();
      PrivabexEngineCore.getEngine().setRendering(true);
    }

  }

}
