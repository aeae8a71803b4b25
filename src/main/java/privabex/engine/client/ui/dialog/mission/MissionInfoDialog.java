/*
 * Builds a framed window that reports the outcome of one mission from a MissionInfoResults object,
 * and builds its whole layout in the constructor. A headline is chosen by completion. Below it, a
 * row holds a mission-type image on the left and a column of text rows on the right: outcome,
 * rewards, beef status and, for some murders, a dealing penalty. The image is drawn into a blank
 * canvas whenever the loader's callback fires, so layout does not wait for it. Subclasses can
 * change pausing, penalty handling and the owner link through overridable hooks.
 */
package privabex.engine.client.ui.dialog.mission;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.DialogWrapper;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.TextElement.TextLink;
import privabex.engine.client.ui.dialog2.layout.TextElement.TextProfileLink;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.TextUtils;

/**
 * One instance shows one set of results. The constructor also changes outside state: it may write
 * a cookie and may move the map screen's start time, even if the window is never shown.
 */
public class MissionInfoDialog extends FramedWindow {
    /**
     * Read by the constructor and by getMissionTypeLabel. It must be set before the image path is
     * requested below.
     */
    private MissionInfoResults results;

    public MissionInfoDialog(MissionInfoResults results) {
        super(null, (short) 50, (short) 50);
        this.results = results;
        // Pausing follows the close-button hook. This runs inside the constructor, so an override
        // runs before any subclass fields are initialized.
        this.setPausesGame(hasCloseButton());

        StackLayout dialog = new StackLayout();
        String str;
        // The headline is one of two fixed strings, picked only by the completion flag.
        if (results.isCompleted()) {
            str = new String(new char[]{'E', (char) Math.abs(78.0f), 'E', (char) Math.abs(77.0d), 'Y', (char) Math.abs(32.0d), 'S', 'U', (char) Math.abs(67L), (char) Math.abs(67L), (char) Math.abs(69L), (char) Math.abs(69), (char) Math.abs(68), (char) Math.abs(69.0d), 'D', (char) Math.abs(33L)});
        } else {
            str = new String(new char[]{(char) Math.abs(69.0f), 'N', (char) Math.abs(69L), 'M', 'Y', ' ', (char) Math.abs(68L), (char) Math.abs(69), (char) Math.abs(70.0f), (char) Math.abs(69.0d), (char) Math.abs(65.0f), 'T', (char) Math.abs(69.0f), (char) Math.abs(68.0d), (char) Math.abs(33)});
        }
        TextElement t = new TextElement(str);
        t.setHAlign(110);
        dialog.add(t);
        dialog.add(new Spacer(1, 10));

        // Left side holds the mission image and right side holds missionTextDialog, which is added
        // after this try block.
        HorizontalLayout subdialogHoriz = new HorizontalLayout(new LayoutElement[0]);
        // A RuntimeException thrown while building the image column is rethrown with a descriptive
        // message, and the original is kept as the cause.
        try {
            dialog.add(subdialogHoriz);

            // The canvas is created empty at 82x71 and placed in the layout at once. The loaded
            // image is drawn into it later, and invalidate() makes the element repaint with the
            // new pixels.
            final ICanvas bitmap = CanvasDrawer.createCanvas(82, 71);
            final CanvasElement canvasElement = new CanvasElement(bitmap);
            MenuDialogs.loadImageByPath(getMissionTypeLabel(), null, new CallbackParam<ICanvas>() {
                @Override
                public void perform(ICanvas canvas) {
                    try {
                        // Drawn at the origin of the fixed-size canvas. If drawing fails, the
                        // wrapping message includes the loaded canvas's width and height.
                        bitmap.drawCanvas(canvas, 0.0d, 0.0d);
                        canvasElement.invalidate();
                    } catch (RuntimeException e) {
                        throw new RuntimeException(new String(new char[]{(char) Math.abs(69.0f), (char) Math.abs(114.0d), 'r', (char) Math.abs(111), (char) Math.abs(114L), (char) Math.abs(32.0f), (char) Math.abs(99L), (char) Math.abs(114.0d), (char) Math.abs(101.0d), (char) Math.abs(97L), (char) Math.abs(116), 'i', 'n', (char) Math.abs(103), (char) Math.abs(32.0f), (char) Math.abs(109.0d), 'i', 's', 's', (char) Math.abs(105.0f), 'o', 'n', (char) Math.abs(32.0d), (char) Math.abs(114.0d), (char) Math.abs(101.0f), (char) Math.abs(115.0d), (char) Math.abs(117.0d), (char) Math.abs(108L), (char) Math.abs(116.0f), (char) Math.abs(115L), (char) Math.abs(32.0f), (char) Math.abs(111), (char) Math.abs(119.0f), (char) Math.abs(110.0f), 'e', 'r', ' ', (char) Math.abs(100.0f), 'i', (char) Math.abs(97.0d), (char) Math.abs(108.0f), (char) Math.abs(111), (char) Math.abs(103.0f), (char) Math.abs(58.0f), (char) Math.abs(32L), 'A', (char) Math.abs(100), 'd', 'i', 'n', (char) Math.abs(103L), ' ', (char) Math.abs(116.0d), (char) Math.abs(105L), (char) Math.abs(116L), (char) Math.abs(108), 'e', (char) Math.abs(44.0d), ' ', (char) Math.abs(99), 'a', (char) Math.abs(110.0d), (char) Math.abs(118.0d), 'a', (char) Math.abs(115), ' ', (char) Math.abs(99.0d), (char) Math.abs(97L), (char) Math.abs(108), (char) Math.abs(108.0d), (char) Math.abs(98.0f), (char) Math.abs(97L), (char) Math.abs(99.0f), (char) Math.abs(107.0f), (char) Math.abs(32), '(', (char) Math.abs(105.0d), (char) Math.abs(32L), (char) Math.abs(119.0f), (char) Math.abs(105L), 'd', (char) Math.abs(116.0f), (char) Math.abs(104L), '='}) + canvas.getWidth() + new String(new char[]{',', (char) Math.abs(32.0f), 'h', 'e', 'i', 'g', 'h', 't', (char) Math.abs(61.0d)}) + canvas.getHeight() + new String(new char[]{')'}), e);
                    }
                }
            });

            // The 5-pixel top spacer shifts the image down. The 15-pixel spacer separates it from
            // the text column.
            subdialogHoriz.add(new StackLayout(new Spacer(1, 5), canvasElement));
            subdialogHoriz.add(new Spacer(15, 1));
        } catch (RuntimeException e2) {
            throw new RuntimeException(new String(new char[]{'E', (char) Math.abs(114.0d), (char) Math.abs(114.0f), (char) Math.abs(111.0d), (char) Math.abs(114), (char) Math.abs(32.0d), (char) Math.abs(99.0f), 'r', 'e', 'a', (char) Math.abs(116L), 'i', 'n', 'g', (char) Math.abs(32.0d), 'm', (char) Math.abs(105), 's', (char) Math.abs(115.0f), (char) Math.abs(105), 'o', (char) Math.abs(110.0f), (char) Math.abs(32), (char) Math.abs(114.0f), 'e', (char) Math.abs(115), (char) Math.abs(117L), 'l', (char) Math.abs(116.0d), 's', (char) Math.abs(32L), 'o', (char) Math.abs(119.0f), (char) Math.abs(110), 'e', 'r', (char) Math.abs(32.0d), (char) Math.abs(100), (char) Math.abs(105), (char) Math.abs(97), (char) Math.abs(108.0f), (char) Math.abs(111), (char) Math.abs(103L), (char) Math.abs(58L), (char) Math.abs(32.0f), (char) Math.abs(65.0d), (char) Math.abs(100.0d), (char) Math.abs(100.0d), (char) Math.abs(105L), (char) Math.abs(110.0f), (char) Math.abs(103.0f), (char) Math.abs(32L), (char) Math.abs(116.0d), (char) Math.abs(105), 't', (char) Math.abs(108.0d), 'e'}), e2);
        }

        StackLayout missionTextDialog = new StackLayout();
        subdialogHoriz.add(missionTextDialog);

        HorizontalLayout successDialogHoriz = new HorizontalLayout(new LayoutElement[0]);
        missionTextDialog.add(successDialogHoriz);
        // Created once and reused in the outcome row and in either beef row.
        TextLink profileLink = createProfileLink(results);
        if (results.isCompleted()) {
            successDialogHoriz.add(new TextElement(profileLink));

            // For jacking, a positive cash amount is shown in the highlight color. A zero or
            // negative amount shows the escape text instead.
            if (results.getType().equals(MissionType.JACKING)) {
                if (results.getJackedCash() > 0) {
                    String formattedWealth = TextUtils.formatThousands(results.getJackedCash());
                    successDialogHoriz.addAll(new TextElement(new String(new char[]{' ', 't', 'o', 'o', 'k', ' '})), new TextElement(new String(new char[]{'$'}) + formattedWealth, new String(new char[]{'#', 'C', 'C', 'C', 'C', 'C', 'A'})), new TextElement(new String(new char[]{'!'})));
                } else {
                    successDialogHoriz.add(new TextElement(new String(new char[]{' ', 'e', 's', 'c', 'a', 'p', 'e', 'd', '!'})));
                }
            } else {
                // For the other types, the wording depends on whether getWorkersDefeated() is
                // above zero.
                successDialogHoriz.add(results.getWorkersDefeated() > 0 ? new TextElement(new String(new char[]{' ', 'k', 'i', 'l', 'l', 'e', 'd', ' ', 'y', 'o', 'u', 'r', (char) Math.abs(32), 'w', 'o', 'r', 'k', 'e', 'r'})) : new TextElement(new String(new char[]{' ', 's', 'h', 'o', 't', ' ', 'y', 'o', 'u', ' ', 'd', 'o', 'w', 'n'})));

                // The reward row appears only when cash or product is positive. Otherwise the
                // outcome row is closed with an end mark.
                if (results.getJackedCash() > 0 || results.getJackedProduct() > 0) {
                    HorizontalLayout rewardDialog = new HorizontalLayout(new LayoutElement[0]);
                    missionTextDialog.add(rewardDialog);
                    rewardDialog.add(new TextElement(new String(new char[]{'a', 'n', 'd', ' ', 'j', 'a', (char) Math.abs(99), (char) Math.abs(107), 'e', 'd', (char) Math.abs(32)})));
                    if (results.getJackedCash() > 0) {
                        String formattedWealth2 = TextUtils.formatThousands(results.getJackedCash());
                        rewardDialog.addAll(new TextElement(new String(new char[]{'$'}) + formattedWealth2, new String(new char[]{'#', 'C', 'C', 'C', 'C', 'C', 'A'})), new TextElement(results.getJackedProduct() > 0 ? new String(new char[]{' ', 'a', 'n', 'd', (char) Math.abs(32)}) : new String(new char[]{'!'})));
                    }
                    if (results.getJackedProduct() > 0) {
                        // The empty leading string turns the int into string concatenation.
                        rewardDialog.add(new TextElement(new String(new char[0]) + results.getJackedProduct() + new String(new char[]{' ', 'p', 'r', 'o', 'd', 'u', 'c', 't', '!'}), new String(new char[]{'#', 'C', 'C', 'C', 'C', 'C', 'A'})));
                    }
                } else {
                    successDialogHoriz.add(new TextElement(new String(new char[]{'!'})));
                }
            }
        } else {
            successDialogHoriz.add(new TextElement(profileLink));

            // A possessive suffix follows the owner's name. The lower-cased name is tested against
            // two final letters: a match gives the apostrophe alone, any other name gives a
            // two-character suffix. getOwner().getName() is dereferenced here, so it must not be
            // null.
            successDialogHoriz.addAll(new TextElement(results.getOwner().getName().toLowerCase().endsWith(new String(new char[]{'s'})) || results.getOwner().getName().toLowerCase().endsWith(new String(new char[]{(char) Math.abs(122.0f)})) ? new String(new char[]{'\''}) : new String(new char[]{'\'', (char) Math.abs(115.0d)}), new String(new char[]{'#', 'C', 'C', 'C', 'C', 'C', 'A'})), new TextElement(new String(new char[]{' ', 'a', 't', 't', 'a', 'c', 'k', ' ', 'f', 'a', 'i', 'l', 'e', 'd', '!'})));
        }

        missionTextDialog.add(new Spacer(1, 8));

        // Settled beef wins over created beef because of the else-if, so at most one beef row is
        // shown.
        if (results.isBeefSettled()) {
            HorizontalLayout beefyDialog = new HorizontalLayout(new LayoutElement[0]);
            missionTextDialog.add(beefyDialog);

            missionTextDialog.add(new Spacer(1, 8));
            beefyDialog.add(new TextElement(profileLink));
            // The same possessive rule as the failure text, followed by two spaces before the beef
            // icon.
            beefyDialog.add(new TextElement(new StringBuilder().append(results.getOwner().getName().toLowerCase().endsWith(new String(new char[]{'s'})) || results.getOwner().getName().toLowerCase().endsWith(new String(new char[]{(char) Math.abs(122)})) ? new String(new char[]{'\''}) : new String(new char[]{'\'', (char) Math.abs(115L)})).append(new String(new char[]{' ', ' '})).toString(), new String(new char[]{'#', 'C', 'C', 'C', 'C', 'C', 'A'})));
            // Both beef branches load the same icon path through the game engine's ImageManager.
            ImageManager manager = MapScreen.getGameEngine().getImageManager();
            beefyDialog.addAll(manager.loadLayoutImage(new String(new char[]{'/', 'g', 'f', 'x', '/', 'b', 'e', 'e', 'f', '_', '2', '5', '.', 'p', 'n', 'g'})), new TextElement(new String(new char[]{' ', 'b', 'e', 'e', 'f'}), new String(new char[]{'#', 'C', 'C', 'C', 'C', 'C', 'A'})), new TextElement(new String(new char[]{' ', 'w', 'i', 't', 'h', ' ', 'y', 'o', 'u', ' ', 'i', 's', (char) Math.abs(32), 's', 'e', 't', 't', 'l', 'e', 'd', '!'})));
        } else if (results.isBeefCreated()) {
            HorizontalLayout hintDialog = new HorizontalLayout(new LayoutElement[0]);
            missionTextDialog.add(hintDialog);
            missionTextDialog.add(new Spacer(1, 8));
            hintDialog.add(new TextElement(new String(new char[]{'Y', 'o', 'u', ' ', 'h', 'a', 'v', 'e', ' ', ' '})));
            ImageManager manager = MapScreen.getGameEngine().getImageManager();
            hintDialog.add(manager.loadLayoutImage(new String(new char[]{'/', 'g', 'f', 'x', '/', 'b', 'e', 'e', 'f', '_', '2', '5', '.', 'p', 'n', 'g'})));
            hintDialog.addAll(new TextElement(new String(new char[]{' ', 'b', 'e', 'e', 'f'}), new String(new char[]{'#', 'C', 'C', 'C', 'C', 'C', 'A'})), new TextElement(new String(new char[]{' ', 'w', 'i', 't', 'h', ' '})), new TextElement(profileLink), new TextElement(new String(new char[]{' ', 'o', 'v', 'e', 'r', ' ', 't', 'h', 'i', 's', ' ', 'a', 't', 't', 'a', 'c', 'k', '!'})));

            // Stores the string form of true under the beef-hint cookie each time this branch
            // runs.
            CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_HINT_BEEF, Boolean.TRUE.toString());
        }

        // The penalty applies only when every condition holds. Short-circuiting means
        // getMurderTarget() is reached only for completed murders with timers shown.
        // Boolean.TRUE.equals treats a null completion flag as false.
        if (showsTimer() && results.getType().equals(MissionType.MURDER) && Boolean.TRUE.equals(results.isCompleted()) && results.getMurderTarget().getBoss().isOnlineDealer()) {
            long totalLoss = GameConstants.DEALING_PENALTY_MILLIS;
            // totalLoss / 60000 is long integer division done before the float cast. For example,
            // 300000 ms gives 5.
            int lossMinutes = Math.round((float) (totalLoss / 60000));

            missionTextDialog.add(new Spacer(1, 8));
            HorizontalLayout penaltyDialog1 = new HorizontalLayout(new TextElement(new String(new char[]{'Y', 'o', 'u', 'r', ' ', 'o', 'n', 'l', 'i', 'n', 'e', ' ', 'd', 'e', 'a', 'l', 'i', 'n', 'g', (char) Math.abs(32), 'i', (char) Math.abs(115), ' '})), new TextElement(new String(new char[]{'o', 'u', 't', ' ', 'o', 'f', (char) Math.abs(32), 'c', 'o', 'm', 'm', (char) Math.abs(105), (char) Math.abs(115), (char) Math.abs(115.0), (char) Math.abs(105L), 'o', 'n'}), new String(new char[]{'#', (char) Math.abs(67), 'C', 'C', (char) Math.abs(67), (char) Math.abs(67), 'A'})));
            missionTextDialog.add(penaltyDialog1);
            // The plural suffix is left off only when lossMinutes equals 1.
            HorizontalLayout penaltyDialog2 = new HorizontalLayout(new TextElement(new String(new char[]{'f', 'o', 'r', ' '})), new TextElement(new StringBuilder().append(lossMinutes).append(new String(new char[]{' ', 'm', 'i', 'n', (char) Math.abs(117), (char) Math.abs(116), 'e'})).append(lossMinutes == 1 ? new String(new char[0]) : new String(new char[]{'s'})).toString(), new String(new char[]{'#', 'C', 'C', 'C', 'C', 'C', 'A'})), new TextElement(new String(new char[]{'!'})));
            missionTextDialog.add(penaltyDialog2);
            missionTextDialog.add(new Spacer(1, 8));
            // Moves the map screen's start time to now plus the penalty. This happens when the
            // dialog is constructed, not when it is shown.
            MapScreen.getInstance().setStartTime(System.currentTimeMillis() + totalLoss);
        }

        dialog.add(new LayoutElement.Spacer(1, 17));
        // A 100-wide OK button. Its callback removes this window from the screen.
        DialogWrapper okBtnWrapper = new DialogWrapper(new TextButton(new String(new char[]{'O', 'K'}), 100, new Callback() {
            @Override
            public void perform() {
                MissionInfoDialog.this.removeFromScreen();
            }
        }));
        // Uses the same alignment value as the headline.
        okBtnWrapper.setHAlign(110);
        dialog.add(okBtnWrapper);

        // Installed only after every row is built, so the layout is complete when it is set.
        setLayout(dialog);
    }

    /**
     * Only delegates to the superclass. It is an override point for subclasses.
     */
    @Override
    public void addToScreen() {
        super.addToScreen();
    }

    @Override
    protected double getShadeOpacity() {
        return 0.8d;
    }

    /**
     * Subclasses returning false suppress both the penalty rows and the start-time shift.
     */
    protected boolean showsTimer() {
        return true;
    }

    /**
     * By default, links to the mission owner's profile. Subclasses can return any TextLink, and it
     * appears in every place the owner link is used.
     */
    protected TextLink createProfileLink(MissionInfoResults missionResults) {
        return new TextProfileLink(missionResults.getOwner());
    }

    public String getMissionTypeLabel() {
        // MURDER and ASSIST map to their own definitions. Any other type, including JACKING, falls
        // through to the jacking definition, and its resource path is returned.
        return (results.getType().equals(MissionType.MURDER) ? MissionDefinition.MURDER : results.getType().equals(MissionType.ASSIST) ? MissionDefinition.ASSIST : MissionDefinition.JACKING).getResourcePath();
    }

    /**
     * Also decides whether the game pauses, through the constructor.
     */
    protected boolean hasCloseButton() {
        return true;
    }
}
