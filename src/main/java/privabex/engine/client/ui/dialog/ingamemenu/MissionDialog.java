/*
 * Builds the mission panel of the in-game menu: a scrollable stack with a dealer market-share
 * section (a pie chart plus a legend) for online dealers and a list of players in range. The
 * constructor only builds the fixed layout; refresh() shows spinners and schedules two
 * asynchronous loads, the rankings through the host and a find-targets request over the
 * connection. Each callback clears its section and fills it again, and keeps the returned targets
 * and partner groups in fields. Clicking a player row or a dealer row opens a highscore popup
 * whose Mission button either shows a refusal notice or opens the mission screen.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.OnlineDealerRankings;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.ProfileNameChange;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.command.PlayersFindTargetsRequest;
import privabex.engine.client.domain.message.command.PlayersFindTargetsResponse;
import privabex.engine.client.ui.chart.PieChart;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.tasks.prompt.LoadingSpinner;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.ui.dialog.HighscoreDialog2;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog.InGameMenuHost;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog.TitleBanner;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.DialogWrapper;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.ImageButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.IntRect;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.ScrollLayout;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.TextElement.ClickHandler;
import privabex.engine.client.ui.dialog2.layout.TextElement.TextLink;
import privabex.engine.client.util.BiFunction;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Stats.StatsResource;
import privabex.engine.client.util.TextUtils;

/**
 * Holds layout containers rather than being a widget itself; getOuterLayout exposes the root for
 * embedding.
 */
public class MissionDialog
{

   /**
    * Root element, holding only the scroll panel that wraps contentLayout.
    */
   private StackLayout outerLayout;

   /**
    * Scrolled content, rebuilt by buildLayout: the dealer header and rankings first (dealers
    * only), then the players header and list.
    */
   private StackLayout contentLayout;


   /**
    * Body of the players section; holds the spinner, the empty-range message, or the rendered list
    * once its images have loaded.
    */
   private StackLayout targetsLayout;

   private HorizontalLayout playersSection;

   /**
    * Banner whose text switches between the loading state and the player count.
    */
   private TitleBanner targetsStatusLabel;

   /**
    * Body of the dealer section; holds the spinner, the ranking panel, or a "Not available."
    * notice.
    */
   private StackLayout dealerRankingsLayout;

   private HorizontalLayout dealerHeaderSection;

   private TitleBanner dealerStatusLabel;

   /**
    * Becomes true only when buildLayout added the dealer sections, so a profile that turns into a
    * dealer after construction gets those sections inserted on the next rankings refresh.
    */
   private boolean sectionsBuilt;

   /**
    * Replaced, not merged, by every targets fetch; a failed request sets it to an empty list.
    */
   private List<TargetInfo> targets;

   /**
    * Maps a group head's profile id to the ids of its partners; loadTargetList uses it to place
    * partners under their head, and the Mission button searches its values.
    */
   private Map<Long, Set<Long>> targetGroups;

   private ScrollLayout scrollPanel;

   /**
    * Number of network errors in a row for the targets request; a success resets it, and so does
    * the third such error.
    */
   private int consecutiveFailures;

   /**
    * Supplies the player, the rankings fetch and the shared targets store.
    */
   private InGameMenuHost parentScreen;

   private HumanPlayer player;

   public MissionDialog(
         InGameMenuHost parentScreen)
   {
      // The player is read once here, so later profile changes are seen through this same object.
      this.parentScreen = parentScreen;
      this.player = parentScreen.getPlayer();

      // No data is requested here; the sections stay empty until refresh() is called.
      initialize();
   }

   /**
    * Non-dealers return at once and their layout is left alone; otherwise the spinner is shown
    * first and the fetch runs later inside a game-loop task, and forceRefresh is passed straight
    * to the host's fetch.
    */
   private void refreshDealerRankings(
         final boolean forceRefresh)
   {
      if (!player.getProfile().isOnlineDealer())
      {
         return;
      }

      // Inserts the dealer sections when the profile became a dealer after the layout was first
      // built.
      if (!sectionsBuilt)
      {
         buildLayout();
      }

      // The loading text and spinner stay until the fetch callback clears the section.
      dealerStatusLabel.setText("Dealer Market Share... Loading");
      dealerRankingsLayout.clearChildren();
      LayoutElement spinner = LoadingSpinner.getInstance();
      spinner.setHAlign(110);
      dealerRankingsLayout.add(spinner);

      MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask()
      {
         @Override
         public void run(
               GameLoop gameLoop)
         {
            fetchDealerRankings(new CallbackParam<OnlineDealerRankings>()
            {
               @Override
               public void perform(
                     OnlineDealerRankings rankings)
               {
                  dealerStatusLabel.setText("Dealer Market Share");
                  dealerRankingsLayout.clearChildren();

                  // A null result means the rankings could not be fetched, so a notice replaces
                  // the panel.
                  if (rankings != null)
                  {
                     // An empty ranking list from the server is filled with a single entry for the
                     // player at 100 percent, so the pie chart still has a slice; it is added
                     // directly to the list returned by getRankings.
                     if (rankings.getRankings().isEmpty() && player.getProfile().isOnlineDealer())
                     {
                        Profile profile = player.getProfile();
                        TargetInfo playerInfo = new TargetInfo(
                              profile.getId(),
                              profile.getName(),
                              profile.getTotalValue(),
                              new ArrayList<VehicleType>(),
                              profile.getPlayerHomeProperty(),
                              null,
                              null,
                              0,
                              true,
                              1,
                              0,
                              profile.getNameChanges() == null ? new ArrayList<ProfileNameChange>() : profile.getNameChanges());

                        rankings.getRankings().add(new OnlineDealerRankings.Ranking(playerInfo, 100));
                     }

                     dealerRankingsLayout.add(buildRankingPanel(rankings.getRankings()));
                  }
                  else
                  {
                     dealerRankingsLayout.add(new TextElement("Not available."));
                  }
               }

            }, forceRefresh);
         }
      }).setSpeed(500);
   }

   /**
    * Unlike the dealer refresh there is no profile or build check, because buildLayout always adds
    * the players section.
    */
   private void refreshTargets()
   {
      targetsStatusLabel.setText("Players in Range... Loading");
      targetsLayout.clearChildren();
      LayoutElement spinner = LoadingSpinner.getInstance();
      spinner.setHAlign(110);
      targetsLayout.add(spinner);

      fetchTargets(new BiFunction<List<TargetInfo>, Map<Long, Set<Long>>, Void>()
      {
         @Override
         public Void apply(
               List<TargetInfo> p1,
               Map<Long, Set<Long>> p2)
         {
            // Stored before rendering so the Mission button in the target popup checks the partner
            // groups from this fetch.
            targets = p1;
            targetGroups = p2;

            // The count is the size of the fetched list, without the player's own row that
            // loadTargetList may insert.
            targetsStatusLabel.setText("Players in Range (" + targets.size() + ")"
            );

            targetsLayout.clearChildren();

            // An empty list also happens after a request error, since fetchTargets then passes
            // empty collections.
            if (targets.isEmpty())
            {
               Stats.logResource(StatsResource.MISSION_DIALOG_NOTARGETS);
               targetsLayout.add(new Spacer(20, 1));
               targetsLayout.add(new TextElement("There are currently no online players in your range. <br/>Check again later."
                     ));
            }
            else
            {
               // The list element reaches targetsLayout only through the last callback, after its
               // images are loaded, so the section stays empty between clearChildren and that
               // moment.
               loadTargetList(player, targets, new TargetClickListener()
               {
                  @Override
                  public void targetSelected(TargetInfo target, int xPos, int yPos)
                  {
                     // The player's own row, which loadTargetList inserts when the player heads a
                     // group, opens nothing.
                     if (target.getProfileId() == player.getEntityId())
                     {
                        return;
                     }

                     Stats.logResource(StatsResource.MISSION_DIALOG);
                     showTargetDialog(target);
                  }
               }, 463, true, targetGroups, new CallbackParam<LayoutElement>()
               {
                  @Override
                  public void perform(
                        LayoutElement img)
                  {
                     targetsLayout.add(img);
                  }
               });
            }

            return null;
         }

      });


   }

   /**
    * Called from player rows and from dealer legend rows. HighscoreDialog2 passes itself to the
    * callback, which adds the Mission and Cancel buttons, switches to full screen and opens it
    * through WindowManager.
    */
   private void showTargetDialog(
         final TargetInfo target)
   {
      new HighscoreDialog2(target, new CallbackParam<HighscoreDialog2>()
      {

         @Override
         public void perform(
               final HighscoreDialog2 dialog)
         {
            TextButton btnIntel = new TextButton("Mission", 100, new Callback()
            {
               @Override
               public void perform()
               {

                  // A target counts as partnering when its id is in any group's partner set.
                  boolean partnering = false;
                  for (Set<Long> partners : targetGroups.values())
                  {
                     if (partners.contains(target.getProfileId()))
                     {
                        partnering = true;
                        break;
                     }
                  }

                  // The checks run in order and the first match wins: already partnered, respect
                  // below GameConstants.MIN_RESPECT, an active multiplayer session, and otherwise
                  // the mission screen opens.
                  Widget activeWidget = null;
                  if (partnering)
                  {
                     activeWidget = new TimedDialog("This player is currently on a mission!", true
                     );
                  }
                  else if (target.getRespect() < GameConstants.MIN_RESPECT)
                  {
                     // This notice waits for its icon to load and adds itself to the screen from
                     // the image callback.
                     MapScreen.getGameEngine().getImageManager().onReady("/gfx/dialog_icons/scales_uneven.png", new ImageManager.ImageLoadCallback()
                     {

                        @Override
                        public void onImageLoaded(
                              PlatformBitmap image)
                        {
                           TimedDialog popup = new TimedDialog(image, "Target is too weak!", true);
                           popup.setShadeOpacity(0.6);
                           popup.addToScreen();
                        }

                     });
                     // Returning here skips the shared addToScreen below, because activeWidget is
                     // still null on this branch.
                     return;
                  }
                  else if (MultiplayerManager.getInstance().getCurrentSession() != null)
                  {
                     activeWidget = new TimedDialog("Mission is in progress against you!", true);
                  }
                  else
                  {
                     // Only the launching branch closes the highscore popup; the refusal notices
                     // appear on top of it.
                     WindowManager.getInstance().close(dialog);
                     // Fully qualified because that mission screen class has the same simple name
                     // as this class.
                     activeWidget = new privabex.engine.client.ui.dialog.mission.MissionDialog(player, target);
                  }

                  activeWidget.addToScreen();
               }
            });
            TextButton btnCancel = new TextButton("Cancel", 100, new Callback()
            {
               @Override
               public void perform()
               {
                  WindowManager.getInstance().close(dialog);
               }
            });

            StackLayout buttonLayout = new StackLayout(new DialogWrapper(btnIntel), new Spacer(-1, 10), new DialogWrapper(btnCancel));

            dialog.setContent2(buttonLayout);
            dialog.enableFullScreen();
            WindowManager.getInstance().open(dialog);

         }

      }, null);
   }

   /**
    * Clears and re-adds the persistent section containers, so their current children survive a
    * rebuild. The dealer header and rankings come first only when the profile is an online dealer.
    */
   private void buildLayout()
   {
      contentLayout.clearChildren();

      if (player.getProfile().isOnlineDealer())
      {
         sectionsBuilt = true;
         contentLayout.add(dealerHeaderSection);
         contentLayout.add(new Spacer(1, 10));
         contentLayout.add(dealerRankingsLayout);
         contentLayout.add(new Spacer(1, 25));
      }

      contentLayout.add(playersSection);
      contentLayout.add(new Spacer(1, 5));
      contentLayout.add(targetsLayout);
      contentLayout.add(new Spacer(1, 25));
   }

   /**
    * Works on a copy sorted by descending market share, e.g. shares 40, 10, 30 become 40, 30, 10,
    * then builds a 110 by 110 pie chart with a one- or two-column legend beside it.
    */
   private LayoutContainer buildRankingPanel(
         List<OnlineDealerRankings.Ranking> rankings)
   {
      final List<OnlineDealerRankings.Ranking> sortedRankings = new ArrayList<OnlineDealerRankings.Ranking>(rankings);
      Collections.sort(sortedRankings, new Comparator<OnlineDealerRankings.Ranking>()
      {
         @Override
         public int compare(
               OnlineDealerRankings.Ranking p1,
               OnlineDealerRankings.Ranking p2)
         {
            return p2.getMarketshare() - p1.getMarketshare();
         }
      });

      // With more than six dealers, the top five are kept and the rest are summed into an "Others"
      // slice with id -1. For example, shares 30, 20, 15, 10, 8, 7, 6, 4 give five slices plus
      // Others at 7+6+4 = 17. Exactly six dealers are all kept.
      if (sortedRankings.size() > 6)
      {
         List<OnlineDealerRankings.Ranking> others = new ArrayList<OnlineDealerRankings.Ranking>(sortedRankings.subList(5, sortedRankings.size()));
         sortedRankings.removeAll(others);
         int otherShare = 0;
         for (OnlineDealerRankings.Ranking ranking : others)
         {
            otherShare += ranking.getMarketshare();
         }
         sortedRankings.add(new OnlineDealerRankings.Ranking(new TargetInfo(-1L, "Others", 0, new ArrayList<VehicleType>(), null, null, null, 0, true, 1, 0, new ArrayList<ProfileNameChange>()
               ), otherShare));
      }

      ICanvas pieCanvas = CanvasDrawer.createCanvas(110, 110);
      PieChart pieChart = new PieChart(pieCanvas);

      // Six colours, taken in order with remove(0), one per slice; the six-slice cap above keeps
      // the list from running out.
      String[] colours = new String[] { "#3265cb", "#dc3811", "#ff9800", "#109618", "#990098", "#0098c6" };
      List<String> colourList = new ArrayList<String>(Arrays.asList(colours));

      // Striped paint for dealers that are out of commission
      ICanvas.CanvasPatternApi stripePattern = pieCanvas.createPattern(MapScreen.getGameEngine().getImageManager()
            .getReady("/gfx/pattern_lines_gray.png"), ICanvas.Repetition.REPEAT);

      Map<OnlineDealerRankings.Ranking, ICanvas.CanvasPaintApi> pieSliceColourMap = new HashMap<OnlineDealerRankings.Ranking, ICanvas.CanvasPaintApi>();
      for (OnlineDealerRankings.Ranking ranking : sortedRankings)
      {
         String colour = colourList.remove(0);
         ICanvas.CanvasPaintApi sliceColour = null;
         // A dealer is out of commission while its expiry timestamp is in the future. Its slice
         // gets the stripe pattern, but a colour is still consumed, so the next slices keep their
         // colours by position.
         if (ranking.getDealer().getOutOfCommissionExpiryTimestamp() > System.currentTimeMillis())
         {
            sliceColour = stripePattern;
         }
         else
         {
            sliceColour = pieCanvas.createPaint(colour);
         }

         int marketshare = ranking.getMarketshare();
         // A single dealer with a zero share is drawn as a full circle so the chart is not left
         // blank.
         if (sortedRankings.size() == 1 && marketshare == 0)
         {
            marketshare = 100;
         }

         pieChart.addSlice(marketshare, sliceColour);

         // The legend badges look up this map so each badge uses the same paint as its slice.
         pieSliceColourMap.put(ranking, sliceColour);
      }

      pieChart.draw();
      CanvasElement piePanel = new CanvasElement(pieCanvas);

      LayoutContainer labelPanel = new HorizontalLayout();
      // With up to three rankings a single column gets the full width, 323; with more, two columns
      // get 323 / 2 = 161 each, by integer division.
      int columnWidth = 323 / (sortedRankings.size() <= 3 ? 1 : 2);

      StackLayout firstPanel = new StackLayout(new Size(columnWidth, 1));
      firstPanel.setStretchWidth(20);
      firstPanel.setStretchHeight(10);
      firstPanel.setVAlign(20);
      // The first column shows at most the first three rows; the second column gets every row from
      // index 3 on, with -1 meaning no limit, so six slices give three rows per column.
      addRankingRows(firstPanel, columnWidth, sortedRankings, pieSliceColourMap, 3);
      labelPanel.add(firstPanel);

      if (sortedRankings.size() > 3)
      {
         StackLayout secondPanel = new StackLayout(new Size(columnWidth, 1));
         secondPanel.setStretchWidth(20);
         secondPanel.setStretchHeight(10);
         secondPanel.setVAlign(20);
         addRankingRows(secondPanel, columnWidth, sortedRankings.subList(3, sortedRankings.size()), pieSliceColourMap, -1);
         labelPanel.add(secondPanel);
      }

      HorizontalLayout rankingsPanel = new HorizontalLayout(new Size(500, 1));

      rankingsPanel.setStretchHeight(10);
      rankingsPanel.add(new Spacer(10, 1));
      rankingsPanel.add(piePanel);
      rankingsPanel.add(new Spacer(15, 1));
      rankingsPanel.add(labelPanel);

      return rankingsPanel;
   }

   /**
    * Each row has a 25 by 25 badge filled with the slice paint and outlined, the dealer name as a
    * link, and a panel for recent-murder icons, with spacers between them. A maxRows of zero or
    * less means no limit.
    */
   private void addRankingRows(
         StackLayout panel,
         int columnWidth,
         List<OnlineDealerRankings.Ranking> rankings,
         Map<OnlineDealerRankings.Ranking, ICanvas.CanvasPaintApi> pieSliceColourMap,
         int maxRows)
   {

      panel.add(new Spacer(1, 6));

      int rowCount = 0;
      for (final OnlineDealerRankings.Ranking ranking : rankings)
      {
         final ICanvas badgeCanvas = CanvasDrawer.createCanvas(25, 25);
         badgeCanvas.setStrokeStyle("#272315");
         badgeCanvas.setLineWidth(2.0);
         badgeCanvas.setFillPaint(pieSliceColourMap.get(ranking));
         badgeCanvas.fillRect(0.0, 0.0, badgeCanvas.getWidth(), badgeCanvas.getHeight());
         badgeCanvas.strokeRect(1.0, 1.0, badgeCanvas.getWidth() - 2, badgeCanvas.getHeight() - 2);

         Mapper<IntRect, Boolean> onTouch = new Mapper<IntRect, Boolean>()
         {
            @Override
            public Boolean perform(
                  IntRect context)
            {
               // Only real dealers open the popup, meaning a positive id that is not the player's
               // own, so the Others row and the player's row do nothing. The touch is reported as
               // handled either way.
               if (ranking.getDealer().getProfileId() > 0 && ranking.getDealer().getProfileId() != player.getProfile().getId())
               {
                  showTargetDialog(ranking.getDealer());
                  return true;
               }
               
               return true;
            }
         };
         CanvasElement badge = new CanvasElement(badgeCanvas, onTouch);

         String name = ranking.getDealer().getName();
         // Shortens the name to leave room for the murder icons: with n > 0 recent murders,
         // maxLength is 14 - (n + 1). For example, n = 3 gives 10, so a 12-character name is
         // passed to truncateWithEllipsis with 11.
         int potentialExtraChars = ranking.getDealer().getRecentIncomingMurders() > 0 ? ranking.getDealer().getRecentIncomingMurders() - 1 + 2 : 0;
         int maxLength = 14 - potentialExtraChars;
         if (name.length() > maxLength)
         {
            name = TextUtils.truncateWithEllipsis(name, maxLength + 1);
         }

         ClickHandler onClick = new ClickHandler()
         {
            @Override
            public void onClick(
                  Position pos,
                  Position prevPos)
            {
               if (ranking.getDealer().getProfileId() > 0 && ranking.getDealer().getProfileId() != player.getProfile().getId())
               {
                  showTargetDialog(ranking.getDealer());
               }
            }
         };

         TextLink textLink = new TextLink(name, onClick);
         textLink.setNotUnderlined(true);
         // Out-of-commission dealers get a separate font colour, which matches the striped slice.
         textLink.setFontColor(ranking.getDealer().getOutOfCommissionExpiryTimestamp() > System.currentTimeMillis() ? "#909090" : TextElement.defaultColor);

         TextElement textElement = new TextElement(new TextElement.TextElementComponent[] { textLink });

         // Added to the row now and filled later in the image callback, so the row exists before
         // the icon has loaded.
         final StackLayout recentIncomingMurdersPanel = new StackLayout();

         // Icons are shown only for dealers who are both out of commission and have recent
         // murders.
         if (ranking.getDealer().getOutOfCommissionExpiryTimestamp() > System.currentTimeMillis()
               && ranking.getDealer().getRecentIncomingMurders() > 0)
         {
            ImageManager imgManager = MapScreen.getGameEngine().getImageManager();
            imgManager.onReady("/gfx/dialog_icons/chalkoutline.png", new ImageManager.ImageLoadCallback()
            {
               @Override
               public void onImageLoaded(
                     PlatformBitmap image)
               {
                  // n icons of width w overlap by 15 canvas units each, so the width is w*n -
                  // (n-1)*15; for example w = 30 and n = 3 give 90 - 30 = 60. The extra unit of
                  // height matches the y offset of 1 used when drawing.
                  ICanvas imageCanvas = CanvasDrawer.createCanvas(
                        image.getWidth() * ranking.getDealer().getRecentIncomingMurders() - (ranking.getDealer()
                              .getRecentIncomingMurders() - 1) * 15,
                        image.getHeight() + 1);

                  imageCanvas.setFillStyle("#000000");
                  imageCanvas.setGlobalAlpha(1.0);
                  imageCanvas.setGlobalAlpha(1.0);
                  imageCanvas.setLineWidth(2.0);

                  // draw the icons overlapping, one per recent murder
                  for (int i = ranking.getDealer().getRecentIncomingMurders() - 1; i >= 0; i--)
                  {
                     // Each icon sits at x = i*(w - 15), e.g. 30, 15 and 0 for w = 30. Drawing
                     // from the highest i down leaves the leftmost icon on top.
                     imageCanvas.drawImage(image, image.getWidth() * i - i * 15, 1.0);
                  }

                  recentIncomingMurdersPanel.add(new CanvasElement(imageCanvas));
               }
            });
         }
         LayoutElement[] row = new LayoutElement[5];
         int count = 0;

         row[count++] = badge;
         row[count++] = new Spacer(10, 1);
         row[count++] = textElement;
         row[count++] = new Spacer(5, 1);
         row[count++] = recentIncomingMurdersPanel;


         LayoutContainer rankingRow = new HorizontalLayout(row);

         panel.add(rankingRow);
         panel.add(new Spacer(1, 6));

         // The count is checked only after the row was added, so the limit is reached exactly when
         // maxRows rows have been placed.
         if (maxRows <= 0)
         {
            continue;
         }
         else
         {
            rowCount++;

            if (rowCount >= maxRows)
            {
               break;
            }
         }
      }
   }

   /**
    * Returns the list height at once, 40 per row (e.g. five targets plus the player's own row give
    * 240), while the list itself is built later by TargetListRenderer once the seven icons are
    * ready, and handed to onLoaded.
    */
   static int loadTargetList(
         HumanPlayer player,
         List<TargetInfo> targets,
         TargetClickListener listener,
         int width,
         boolean intelRequired,
         Map<Long, Set<Long>> targetGroups,
         CallbackParam<LayoutElement> onLoaded)
   {
      Log.debug("Creating profiles list"
      );

      List<TargetInfo> sortedTargets = targets;
      // Without any groups the caller's list is used as it is, because then nothing is inserted
      // and nothing is reordered.
      if (!targetGroups.isEmpty()) // copy the list before it is reordered
      {
         sortedTargets = new ArrayList<TargetInfo>(targets);
      }

      // When the player heads a group, a row for the player is put first so that its partners can
      // be listed right under it.
      if (targetGroups.containsKey(player.getEntityId()))
      {
         TargetInfo playerHighscore = new TargetInfo(player.getEntityId(),
               player.getProfile().getName(),
               player.getProfile().getTotalValue(),
               new ArrayList<VehicleType>(),
               player.getProfile().getPlayerHomeProperty(),
               null,
               null,
               0,
               false,
               0,
               0,
               player.getProfile().getNameChanges() == null ? new ArrayList<ProfileNameChange>() : player.getProfile().getNameChanges()
         );

         sortedTargets.add(0, playerHighscore);
      }

      //Re-arrange so players partnered together are beside each other
      if (!targetGroups.isEmpty())
      {
         // The first pass removes every target that appears in a partner set and is not itself a
         // head, and collects it under its group id. The second pass puts each collected partner
         // right after its head. For example [A, B, C, D] with groups B:{A} and D:{C} becomes [B,
         // D], then [B, A, D, C].
         Map<Long, List<TargetInfo>> toAdd = new HashMap<Long, List<TargetInfo>>();
         Iterator<Long> itrGroups;
         Long groupId;

         for (Iterator<TargetInfo> itr = sortedTargets.iterator(); itr.hasNext(); )
         {
            TargetInfo target = itr.next();
            itrGroups = targetGroups.keySet().iterator();
            groupId = null;
            if (targetGroups.containsKey(target.getProfileId()))
            {
               continue; //Don't rearrange the group heads
            }
            while (itrGroups.hasNext())
            {
               groupId = itrGroups.next();
               for (Long profileId : targetGroups.get(groupId))
               {
                  if (profileId.longValue() == target.getProfileId())
                  {
                     itr.remove();
                     List<TargetInfo> list = toAdd.get(groupId);
                     if (list == null)
                     {
                        list = new ArrayList<TargetInfo>();
                        toAdd.put(groupId, list);
                     }
                     list.add(target);
                     break;
                  }
               }
            }
         }

         // The live size is used, so inserted partners are visited too; they are never heads, so
         // they match no key in toAdd.
         for (int i = 0; i < sortedTargets.size(); i++)
         {
            TargetInfo target = sortedTargets.get(i);
            if (toAdd.containsKey(target.getProfileId()))
            {
               int j = i + 1;
               for (TargetInfo playerToAdd : toAdd.get(target.getProfileId()))
               {
                  sortedTargets.add(j++, playerToAdd);
               }
            }
         }
      }

      int height = sortedTargets.size() * 40;

      // The renderer gets the resources map together with the seven preloaded icon paths.
      List<String> paths = new ArrayList<String>();

      paths.add("/gfx/beef_25.png");
      paths.add("/gfx/menus/highscore_respecticon.png");
      paths.add("/gfx/menus/highscore_avatar_silhouette.png");
      paths.add("/gfx/dialog/items/item_small_drugs.png");
      paths.add("/gfx/dialog_icons/first_aid_28.png");
      paths.add("/gfx/dialog_icons/chalkoutline.png");
      paths.add("/gfx/dialog_icons/onlinepanel_mission_arrow.png");

      Map<String, PlatformBitmap> resources = new HashMap<String, PlatformBitmap>();

      ImageManager imgManager = MapScreen.getGameEngine().getImageManager();
      imgManager.onReady(paths, new TargetListRenderer(sortedTargets, width, height, intelRequired, targetGroups, listener, player, onLoaded), resources
      );

      return height;
   }

   /**
    * Builds every section once, including the dealer header for players who are not dealers, so
    * that buildLayout can insert it later. Each refresh icon logs a stats event and then reloads
    * only its own section.
    */
   private void initialize()
   {
      targets = new ArrayList<TargetInfo>();
      targetGroups = new HashMap<Long, Set<Long>>();

      outerLayout = new StackLayout(new Size(458, 1));
      outerLayout.setStretchHeight(10);

      contentLayout = new StackLayout(new Size(500, 1));
      contentLayout.setStretchWidth(20);
      contentLayout.setStretchHeight(10);

      dealerHeaderSection = new HorizontalLayout(new Size(468, 1));
      dealerHeaderSection.setStretchHeight(10);

      dealerStatusLabel = InGameMenuDialog.createTitleBanner("Distribution Market Share");
      dealerHeaderSection.add(dealerStatusLabel);
      dealerHeaderSection.add(new Spacer(10, 1));

      ImageButton refreshIcon = new ImageButton(MapScreen.getGameEngine().getImageManager()
            .getReady("/gfx/refresh_24.png"));
      refreshIcon.setHitAction(new Callback()
      {
         @Override
         public void perform()
         {
            Stats.logResource(StatsResource.MISSION_DIALOG_REFRESHONLINEDEALERMARKETSHARE);
            // The dealer refresh icon forces the fetch, unlike refresh(), which lets the host
            // decide.
            refreshDealerRankings(true);
         }
      }, true);

      dealerHeaderSection.add(refreshIcon);
      dealerHeaderSection.add(new Spacer(10, 1));

      dealerRankingsLayout = new StackLayout(new Size(500, 1));
      dealerRankingsLayout.setStretchWidth(20);
      dealerRankingsLayout.setStretchHeight(10);

      playersSection = new HorizontalLayout(new Size(468, 1));
      playersSection.setStretchHeight(10);
      targetsStatusLabel = InGameMenuDialog.createTitleBanner("Players in Range");
      playersSection.add(targetsStatusLabel);
      playersSection.add(new Spacer(10, 1));
      ImageButton refreshTargetsIcon = new ImageButton(MapScreen.getGameEngine().getImageManager()
            .getReady("/gfx/refresh_24.png"));
      refreshTargetsIcon.setHitAction(new Callback()
      {
         @Override
         public void perform()
         {
            Stats.logResource(StatsResource.MISSION_DIALOG_REFRESHTARGETS);
            refreshTargets();
         }
      }, true);

      playersSection.add(refreshTargetsIcon);
      playersSection.add(new Spacer(10, 1));

      targetsLayout = new StackLayout(new Size(500, 1));
      targetsLayout.setStretchWidth(20);
      targetsLayout.setStretchHeight(10);

      buildLayout();

      // The content scrolls inside a 468 by 285 viewport.
      scrollPanel = new ScrollLayout(contentLayout, new Size(468, 285));
      outerLayout.add(scrollPanel);
   }

   /**
    * Delegates to the host; protected so a subclass can supply the rankings another way.
    */
   protected void fetchDealerRankings(
         CallbackParam<OnlineDealerRankings> callback,
         boolean forceRefresh)
   {
      parentScreen.fetchRankings(callback, forceRefresh);
   }

   protected StackLayout getOuterLayout()
   {
      return outerLayout;
   }

   /**
    * Dispatches the request inside a game-loop task. Both the error and the success path call func
    * exactly once, so the targets section always leaves its loading state.
    */
   protected void fetchTargets(
         final BiFunction<List<TargetInfo>, Map<Long, Set<Long>>, Void> func)
   {
      MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask()
      {
         @Override
         public void run(
               GameLoop gameLoop)
         {
            final PlayersFindTargetsRequest request = new PlayersFindTargetsRequest();
            // Captured before dispatch and passed to the host together with the online dealers
            // from the response.
            final boolean hadTargets = !parentScreen.getTargets().isEmpty();
            MapScreen.getConnection().dispatch(request,
                  new RequestHandler<PlayersFindTargetsResponse, PlayersFindTargetsRequest>(request)
                  {
                     @Override
                     public void raiseError(
                           Throwable e)
                     {
                        // Any error shows an empty list and a connection notice at once, whatever
                        // the counting below decides about logging.
                        func.apply(new ArrayList<TargetInfo>(), new HashMap<Long, Set<Long>>());
                        new TimedDialog("The server did not respond, check your connection.", true).addToScreen();

                        // connection errors are only reported after three failures in a row
                        if (PrivabexEngineCoreLoader.getPlatform().isNetworkError(e))
                        {
                           // Network errors are counted: the first two return without logging, and
                           // the third resets the count and goes on to logging and reporting.
                           // Other errors are always logged and reported.
                           consecutiveFailures++;
                           if (consecutiveFailures < 3)
                           {
                              return;
                           }
                           consecutiveFailures = 0;
                        }

                        Log.error("Error performing PlayersFindTargetsRequest request: " + e);
                        PrivabexEngineCoreLoader.reportException(new RuntimeException("Error during PlayersFindTargetsRequest", e));
                        // The error stats event is skipped in debug or test mode, but the
                        // exception is reported in every mode.
                        if (!PrivabexEngineCoreLoader.isDebugOrTestMode())
                        {
                           Stats.logResourceWithInfo(StatsResource.ERROR, " - error performing PlayersFindTargetsRequest");
                        }
                     }

                     @Override
                     public String describeResponse(
                           PlayersFindTargetsResponse response)
                     {
                        // A response resets the failure count even when it holds no targets.
                        consecutiveFailures = 0;
                        List<TargetInfo> foundTargets = response.getTargets();
                        parentScreen.setTargets(hadTargets, response.getOnlineDealers());
                        Map<Long, Set<Long>> partnerships = response.getHosts();

                        // Fake data replaces an empty server result only when the engine config
                        // enables testData: five targets and two groups, target 2 with partner 1
                        // and target 4 with partner 3.
                        if (MapScreen.getEngineConfig().testData && foundTargets.isEmpty())
                        {
                           Log.debug("Using test data in targets list");

                           ArrayList<ProfileNameChange> nameChanges = new ArrayList<ProfileNameChange>();
                           nameChanges.add(new ProfileNameChange(0L, System.currentTimeMillis() - 3600000L, "formername"));

                           TargetInfo target1 = new TargetInfo(1L, "undefined", 36956,
                                 Arrays.asList(VehicleType.LAMBORGHINI_GALLARDO, VehicleType.HONDA_CIVIC_1990),
                                 new Property(0L, PropertyType.RESIDENTIAL_VILLA_1_LEVEL_3, new Position(0, 0), Orientation.SOUTH, true, 0),
                                 "DK", "Denmark", 3, false, 1, 0, nameChanges);

                           TargetInfo target2 = new TargetInfo(2L, "TestPlayerA", 15482,
                                 Arrays.asList(VehicleType.HONDA_CIVIC_1990), null, "US", "USA", 1, true, 1, 0,
                                 new ArrayList<ProfileNameChange>());
                           target2.setOutOfCommissionExpiryTimestamp(System.currentTimeMillis() + 60000L);
                           target2.setRecentIncomingMurders(3);

                           TargetInfo target3 = new TargetInfo(3L, "TestPlayerB", 2165,
                                 Arrays.asList(VehicleType.HONDA_CIVIC_1990), null, null, null, 0, false, 1, 0,
                                 new ArrayList<ProfileNameChange>());
                           target3.setRecentIncomingMurders(1);

                           TargetInfo target4 = new TargetInfo(4L, "TestPlayerC", 4930, null, null, null, null, 0, true, 1, 0,
                                 new ArrayList<ProfileNameChange>());
                           target4.setRecoveringExpiryTimestamp(System.currentTimeMillis() + 60000L);

                           TargetInfo target5 = new TargetInfo(5L, "TestPlayerD", 3232, null, null, null, null, 0, false, 1, 0,
                                 new ArrayList<ProfileNameChange>());

                           foundTargets = new ArrayList<TargetInfo>(Arrays.asList(target1, target2, target3, target4, target5));
                           partnerships = new HashMap<Long, Set<Long>>();
                           partnerships.put(target2.getProfileId(), new HashSet<Long>(Arrays.asList(target1.getProfileId())));
                           partnerships.put(target4.getProfileId(), new HashSet<Long>(Arrays.asList(target3.getProfileId())));
                        }

                        func.apply(foundTargets, partnerships);
                        // The returned text is this handler's description of the response.
                        return "Online players retrieved";
                     }
                  }, true);
         }
      }).setSpeed(500);
   }

   /**
    * Public entry point; the rankings are fetched without forcing, and each section then reloads
    * on its own.
    */
   public void refresh()
   {
      refreshDealerRankings(false);
      refreshTargets();
   }

   /**
    * Callback used by the target list when a row is chosen; MissionDialog ignores the player's own
    * row and opens the highscore popup for the others.
    */
   interface TargetClickListener
   {
      /**
       * Called when the user selects a player from the list.
       * 
       * @param player the selected player
       * @param xPos x coordinate of the click
       * @param yPos y coordinate of the click
       */
      public void targetSelected(
            TargetInfo player,
            int xPos,
            int yPos);
   }
}
