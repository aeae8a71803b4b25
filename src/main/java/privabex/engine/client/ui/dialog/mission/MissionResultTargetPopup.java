/*
 * Builds a modal popup telling the target of a mission how an enemy's attack on them ended. The
 * constructor assembles the whole layout at once from a MissionInfoResults: a title chosen by
 * whether the owner won, the mission item icon drawn in through a callback, sentences about what
 * was killed or taken, a beef settled or started notice, and, for a won murder against someone
 * dealing online, an out-of-commission notice that also stores a timestamp on the engine core. The
 * stored mission is read again later by getItemImage and by show, which plays a kill sound once
 * the base dialog is shown. The protected hooks createOwnerLink and canGoOutOfCommission let a
 * subclass change the owner link or skip the out-of-commission step.
 */
package privabex.engine.client.ui.dialog.mission;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain2.Mission;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPanel;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.Element.ButtonElement;
import privabex.engine.client.ui.dialog2.layout.Element.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.Element.ElementContainer;
import privabex.engine.client.ui.dialog2.layout.Element.SpacerElement;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.TextElement.TextLink;
import privabex.engine.client.ui.dialog2.layout.TextElement.TextProfileLink;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

public class MissionResultTargetPopup extends BaseDialog {
    @Override
    protected double getBackgroundTransparency() {
        return 0.8;
    }

    /**
     * Read once in the constructor and passed to setShouldPause, so an override decides pausing;
     * because it runs during construction, an override must not rely on subclass fields, which are
     * not yet assigned at that point.
     */
    protected boolean isShouldPause() {
        return true;
    }

    /**
     * Kept for getItemImage and the sound check in show, which run after construction; the
     * constructor itself works from its parameter.
     */
    private MissionInfoResults mission;


    public MissionResultTargetPopup(final MissionInfoResults missionInfo) {
        // No container is passed here; the finished layout is installed by setElementLayout as the
        // constructor's last step.
        super(null, (short) 50, (short) 50);
        this.mission = missionInfo;

        setShouldPause(isShouldPause());

        ElementContainer root;

        root = new VerticalContainer();


        Element titleElement;

        // An owner win means the attack on this player succeeded, so the title reads from the
        // target's side.
        String caption = missionInfo.getOwnerVictorious() ? "ENEMY SUCCEEDED!" : "ENEMY DEFEATED!";
        titleElement = new TextElement(caption);
        titleElement.setAlignmentHorizontal(110);
        root.add(titleElement);
        root.add(new SpacerElement(1, 10));

        final ElementContainer rootHorizontal = new HorizontalContainer();
        // Wraps the title-area steps so any RuntimeException is rethrown with a message naming
        // this stage; the icon callback carries its own wrapper that adds the loaded image's width
        // and height.
        try {
            root.add(rootHorizontal);


            // The 82 by 71 canvas exists before the icon loads, giving the element its size up
            // front; the callback draws the loaded image at the origin and marks the element
            // updated.
            final ICanvas missionItemImage = ICanvasUtil.createCanvas(82, 71);
            final CanvasElement missionItemElement = new CanvasElement(missionItemImage);


            ItemPanel.loadItemIcon(getItemImage(), null, new CallbackParam<ICanvas>() {
                public void perform(final ICanvas image) {
                    try {
                        missionItemImage.drawImage(image, 0, 0);
                        missionItemElement.setLastUpdated();
                    } catch (RuntimeException re) {
                        throw new RuntimeException("Error creating mission results owner dialog: Adding title, canvas callback "
                                + "(i width=" + image.getWidth()
                                + ", height=" + image.getHeight()
                                + ")", re);
                    }
                }
            });
            rootHorizontal.add(new VerticalContainer(
                    new SpacerElement(1, 5),
                    missionItemElement
            ));
            rootHorizontal.add(new SpacerElement(15, 1));
        } catch (RuntimeException re) {
            throw new RuntimeException("Error creating mission results owner dialog: Adding title", re);
        }

        final ElementContainer rootVertical = new VerticalContainer();
        rootHorizontal.add(rootVertical);


        final ElementContainer evilHorizontal = new HorizontalContainer();
        rootVertical.add(evilHorizontal);

        // One link object is reused in the outcome line and in both beef lines.
        final TextLink profile = createOwnerLink(missionInfo);

        // For an owner win, jacking missions report money taken or an escape, while other types
        // report a killed worker or being shot down, followed by a second row of loot when money
        // or product was taken, or by "!" when nothing was; e.g. a non-jacking win with 1 worker
        // killed, money 5000 and product 0 gives "killed your worker" then "and jacked $" plus the
        // formatted 5000 and "!".
        if (missionInfo.getOwnerVictorious()) {
            //when the owner is victorious
            evilHorizontal.add(new TextElement(profile));
            if (missionInfo.getMissionType().equals(MissionType.JACKING)) {
                //it was a jacking mission
                if (missionInfo.getMoneyJacked() > 0) {
                    //add jacked dollar amount
                    String info = StringUtil.formatNumber(missionInfo.getMoneyJacked());
                    evilHorizontal.add(
                            new TextElement(" took ")
                            , new TextElement("$" + info, "#CCCCCA")
                            , new TextElement("!")
                    );
                } else {
                    evilHorizontal.add(new TextElement(" escaped!"));
                }
            } else {
                //it was not a jacking mission
                if (missionInfo.getWorkersKilled() > 0) {
                    evilHorizontal.add(new TextElement(" killed your worker"));
                } else {
                    evilHorizontal.add(new TextElement(" shot you down"));
                }

                if (missionInfo.getMoneyJacked() > 0 || missionInfo.getProductJacked() > 0) {
                    final ElementContainer rowAmountJacked = new HorizontalContainer();
                    rootVertical.add(rowAmountJacked);

                    rowAmountJacked.add(new TextElement("and jacked "));

                    // With both money and product taken the connector is " and ", otherwise "!",
                    // so money 200 and product 3 reads "and jacked $200 and 3 product!".
                    if (missionInfo.getMoneyJacked() > 0) {
                        String info = StringUtil.formatNumber(missionInfo.getMoneyJacked());
                        rowAmountJacked.add(new TextElement("$" + info, "#CCCCCA"));
                        rowAmountJacked.add(new TextElement((missionInfo.getProductJacked() > 0) ? " and " : "!"));
                    }

                    if (missionInfo.getProductJacked() > 0) {
                        rowAmountJacked.add(new TextElement(missionInfo.getProductJacked() + " product!", "#CCCCCA"));
                    }
                } else {
                    evilHorizontal.add(new TextElement("!"));

                }
            }
        } else {
            evilHorizontal.add(new TextElement(profile));
            // Names ending in s or z, in any case, get a bare apostrophe and all others get "'s",
            // so "Max" becomes "Max's" and "Boz" becomes "Boz'"; the beef line below uses the same
            // rule.
            evilHorizontal.add(new TextElement(
                    ((!missionInfo.getOwner().getName().toLowerCase().endsWith("s") &&
                            !missionInfo.getOwner().getName().toLowerCase().endsWith("z")) ? "'s" : "'")
                    , "#CCCCCA")
                    , new TextElement(" attack failed!"));
        }


        rootVertical.add(new SpacerElement(1, 8));

        //beef with the owner is settled

        if (missionInfo.isBeefSettled()) {
            final ElementContainer beefHorizontal = new HorizontalContainer();
            rootVertical.add(beefHorizontal);
            rootVertical.add(new SpacerElement(1, 8));

            beefHorizontal.add(new TextElement(profile));
            beefHorizontal.add(new TextElement(
                    ((!missionInfo.getOwner().getName().toLowerCase().endsWith("s") &&
                            !missionInfo.getOwner().getName().toLowerCase().endsWith("z")) ? "'s" : "'")
                            + "  ", "#CCCCCA")
            );
            beefHorizontal.add(
                    PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/beef_25.png"),
                    new TextElement(" beef", "#CCCCCA"),
                    new TextElement(" with you is settled!")
            );
            //new beef with the owner
        } else if (missionInfo.isBeefStarted()) {
            final ElementContainer beefHorizontal = new HorizontalContainer();
            rootVertical.add(beefHorizontal);
            rootVertical.add(new SpacerElement(1, 8));


            beefHorizontal.add(new TextElement("You have  "));

            beefHorizontal.add(PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/beef_25.png"));

            beefHorizontal.add(
                    new TextElement(" beef", "#CCCCCA"),
                    new TextElement(" with "),
                    new TextElement(profile),
                    new TextElement(" over this attack!")
            );

            PrivabexEngineCore.getInstance().getHints().showHint(CookiesUtil.EngineCookie.COOKIE_HINT_BEEF);
        }


        // The hook is tested first so a subclass can turn the whole notice off;
        // Boolean.TRUE.equals treats a null victory flag as false.
        if (canGoOutOfCommission() && missionInfo.getMissionType().equals(MissionType.MURDER) &&
                Boolean.TRUE.equals(missionInfo.getOwnerVictorious()) && missionInfo.getTarget().isDealingOnline()) {
            //online dealing is suspended for a fixed duration after a successful murder
            final long duration = GameConstants.OUT_OF_COMMISSION_DURATION;
            // The long division truncates before rounding, so 1,800,000 ms gives 30 minutes but
            // 150,000 ms gives 2, not 3; the long quotient is widened for Math.round, which
            // returns an int.
            final int minutes = Math.round(duration / 60000L);
            rootVertical.add(new SpacerElement(1, 8));
            rootVertical.add(new HorizontalContainer(new TextElement("Your online dealing is "), new TextElement("out of commission", "#CCCCCA")));
            // The plural "s" is dropped only when the minute count is exactly 1.
            rootVertical.add(new HorizontalContainer(new TextElement("for "), new TextElement(minutes + " minute" + (minutes != 1 ? "s" : ""), "#CCCCCA"), new TextElement("!")));
            rootVertical.add(new SpacerElement(1, 8));

            // Stores the end of the out-of-commission period as the current time plus the full
            // duration in milliseconds.
            PrivabexEngineCore.getInstance().setLastTimestamp(System.currentTimeMillis() + duration);
        }


        root.add(new SpacerElement(1, 17));


        final ButtonV2 okButton = new ButtonV2("OK", 100, new VoidCallback() {
            public void perform() {
                hideDialog();
            }
        });

        Element layoutOkButton = new ButtonElement(okButton);
        layoutOkButton.setAlignmentHorizontal(110);
        root.add(layoutOkButton);

        // Installed only after every row has been added to root.
        setElementLayout(root);
    }

    protected TextLink createOwnerLink(MissionInfoResults missionInfo) {
        return new TextProfileLink(missionInfo.getOwner());
    }

    /**
     * returns the small item icon of the mission type
     *
     * @return icon path
     */
    public String getItemImage() {
        // Any type other than MURDER or ASSIST, not just JACKING, falls through to the jacking
        // icon.
        MissionType type = mission.getMissionType();
        final Mission result = type.equals(MissionType.MURDER) ?
                Mission.MURDER : type.equals(MissionType.ASSIST) ?
                Mission.ASSIST :
                Mission.JACKING;
        return result.getItemIconSmall();
    }

    @Override
    public void show() {
        // The base dialog is shown before the sound plays, and the sound plays only for a murder
        // the owner won, using the same null-safe check as the constructor.
        super.show();
        playMissionResultSounds();
    }

    private void playMissionResultSounds() {
        if (mission.getMissionType().equals(MissionType.MURDER) && Boolean.TRUE.equals(mission.getOwnerVictorious())) {
            PrivabexEngineCore.getSoundManager().playSound(PrivabexEngineCore.getSoundManager().getKillSound());
        }
    }
    /**
     * Subclass hook; returning false skips both the out-of-commission notice and the timestamp
     * update.
     */
    protected boolean canGoOutOfCommission() {
        return true;
    }
}
