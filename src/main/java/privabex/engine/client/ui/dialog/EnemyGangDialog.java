/*
 * Builds a game-pausing popup that shows one enemy gang's details, laid out as a vertical
 * StackLayout. Because every row needs image sizes, the rows are built inside an
 * ImageManager.onReady callback once the three requested bitmaps are available. The result is a
 * top row with a background canvas, the gang name and two label/value pairs (player turf percent
 * and manned building count). Below it sit a hostility bar with a pointer and a status label, then
 * a centered close button. The second constructor derives the turf and building figures from an
 * EnemyGangInstance.
 */
package privabex.engine.client.ui.dialog;

import java.util.Arrays;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.EnemyGang;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

public class EnemyGangDialog extends PopupDialog {
    /**
     * Takes the gang plus two precomputed figures. playerTurf is shown with a one-character suffix
     * appended, and mannedBuildingCount is shown as plain text.
     */
    public EnemyGangDialog(final EnemyGang gang, final int playerTurf, final int mannedBuildingCount) {
        super(new String(new char[]{(char) (int) Math.abs(71L), (char) Math.abs(97), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103.0)}), true, true, true);

        setPausesGame(true);

        setTitleBarHeight(15);

        setBottomPadding(0);

        // Root column. It is filled later by the image callback, so it starts empty here.
        final StackLayout root = new StackLayout();

        final String level1ImagePath = new String(new char[]{'/', (char) Math.abs(103), (char) Math.abs(102), (char) (int) Math.abs(120.0),
                '/', (char) (int) Math.abs(100L), 'i', (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0), 'o',
                (char) (int) Math.abs(103L), (char) (int) Math.abs(47.0F), 'i', (char) (int) Math.abs(116.0F),
                (char) Math.abs(101), 'm', (char) Math.abs(115), (char) Math.abs(47), (char) Math.abs(103),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0),
                (char) (int) Math.abs(45.0F), 's', (char) (int) Math.abs(109L), 'a', 'l', (char) (int) Math.abs(108.0F),
                '.', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0F), 'g'});
        final String decorPath = new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0F),
                (char) (int) Math.abs(120.0F), (char) (int) Math.abs(47.0), (char) (int) Math.abs(100.0F),
                (char) (int) Math.abs(105L), 'a', 'l', 'o', (char) (int) Math.abs(103.0), '/', 'c',
                (char) (int) Math.abs(111.0), 'l', 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(45.0), 's',
                (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0F), 'd', (char) Math.abs(101),
                (char) (int) Math.abs(114L), (char) Math.abs(46), 'p', (char) (int) Math.abs(110.0), 'g'});
        final String pointerPath = new String(new char[]{(char) Math.abs(47), 'g', 'f', (char) (int) Math.abs(120.0F),
                (char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102.0F), 'x', (char) Math.abs(95),
                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(112), (char) Math.abs(97),
                'c', 'k', 'e', (char) Math.abs(100), (char) (int) Math.abs(47.0F), (char) Math.abs(117), 'n', 'p',
                (char) Math.abs(97), 'c', 'k', (char) (int) Math.abs(101L), (char) (int) Math.abs(100L),
                (char) (int) Math.abs(45.0), 'u', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(47.0),
                (char) Math.abs(110), 'a', (char) (int) Math.abs(118L), 'i', (char) (int) Math.abs(103L),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116L), (char) Math.abs(101), '_',
                (char) (int) Math.abs(117.0), (char) Math.abs(112), (char) (int) Math.abs(95L), (char) Math.abs(52),
                '8', (char) (int) Math.abs(46.0), 'p', (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)});

        // Requests all three bitmaps in one batch; the callback receives a map keyed by the same
        // path strings. The layout is built there because the background width, the bar width and
        // the pointer size come from these bitmaps.
        MapScreen.getGameEngine().getImageManager().onReady(Arrays.asList(level1ImagePath, decorPath, pointerPath), new ImageManager.ImageMultiCallback() {
            @Override
            public void perform(final Map<String, PlatformBitmap> items) {
                final PlatformBitmap level1Image = items.get(level1ImagePath);
                // The overlay and pointer bitmaps are fetched from the map with keys built inline
                // rather than through decorPath and pointerPath. A key missing from the map would
                // yield null and fail at the first getWidth call.
                final PlatformBitmap gangLevelOverlay = items.get(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F),
                        'x', (char) (int) Math.abs(47.0), 'd', 'i', (char) Math.abs(97), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(111.0F), (char) Math.abs(103), (char) (int) Math.abs(47.0F),
                        (char) (int) Math.abs(99.0F), (char) Math.abs(111), (char) Math.abs(108),
                        (char) (int) Math.abs(111L), (char) Math.abs(114), '-', 's', 'l', (char) (int) Math.abs(105L),
                        'd', (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(46.0),
                        (char) (int) Math.abs(112.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F)}));
                final PlatformBitmap pointer = items.get(new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) Math.abs(102), 'x', '/',
                        (char) (int) Math.abs(103L), (char) (int) Math.abs(102L), 'x', '_',
                        (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(112), 'a', 'c',
                        (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), '/',
                        (char) Math.abs(117), (char) (int) Math.abs(110.0F), 'p', (char) (int) Math.abs(97.0),
                        (char) Math.abs(99), 'k', (char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0F), '-', 'u',
                        'i', (char) Math.abs(47), 'n', (char) Math.abs(97), (char) (int) Math.abs(118.0F),
                        (char) Math.abs(105), 'g', (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(101.0),
                        (char) (int) Math.abs(95.0), (char) Math.abs(117), 'p', (char) (int) Math.abs(95.0),
                        (char) (int) Math.abs(52.0F), '8', (char) (int) Math.abs(46L), (char) (int) Math.abs(112.0),
                        'n', (char) (int) Math.abs(103L)}));

                // The canvas is sized from the already-loaded bitmap, so the layout can reserve
                // space right away. The pixels are drawn in separately once MenuDialogs.loadImage
                // delivers its canvas.
                final ICanvas degengatorBgCanvas = PrivabexEngineCoreLoader.getPlatform().createCanvas(level1Image.getWidth(), level1Image.getHeight(), true, false);
                final LayoutElement.CanvasElement degangatorBgElement = new LayoutElement.CanvasElement(degengatorBgCanvas);

                MenuDialogs.loadImage(level1ImagePath, new CallbackParam<ICanvas>() {
                    @Override
                    public void perform(final ICanvas param) {
                        // Copies the loaded image into the pre-sized canvas at the origin.
                        // invalidate then forces the element to redraw, since this can happen
                        // after the dialog is already laid out.
                        degangatorBgElement.getCanvas().drawCanvas(param, 0.0, 0.0);
                        degangatorBgElement.invalidate();
                    }
                });

                // Top row, left to right: background image, a 10-wide gap, the text column, and a
                // 15-wide trailing gap.
                LayoutElement.LayoutContainer contentSplitter = new HorizontalLayout();
                root.add(contentSplitter);

                contentSplitter.add(degangatorBgElement);
                contentSplitter.add(new LayoutElement.Spacer(10, 1));

                final LayoutElement.LayoutContainer contentContainer = new StackLayout();
                contentSplitter.add(contentContainer);

                contentSplitter.add(new LayoutElement.Spacer(15, 1));

                final String gangName = gang.getName();
                contentContainer.add(new TextElement(gangName));

                final LayoutElement.LayoutContainer gangLevelTextContainer = new StackLayout();
                // Fixed 48-wide column left empty between labels and values. It acts as a gutter
                // that keeps the value column at a steady x position.
                final LayoutElement.LayoutContainer levelChartContainer = new StackLayout(new Size(48, 1));
                final LayoutElement.LayoutContainer levelIndicatorContainer = new StackLayout();
                contentContainer.add(new HorizontalLayout(gangLevelTextContainer, levelChartContainer, levelIndicatorContainer));
                // Both side columns start with the same 5-high spacer, so each label stays
                // vertically aligned with its value in the other column.
                gangLevelTextContainer.add(new LayoutElement.Spacer(1, 5));
                levelIndicatorContainer.add(new LayoutElement.Spacer(1, 5));

                gangLevelTextContainer.add(new TextElement(new String(new char[]{(char) (int) Math.abs(84.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
                        (char) Math.abs(114), (char) Math.abs(105), 't', (char) (int) Math.abs(111.0F), 'r',
                        (char) (int) Math.abs(121.0), (char) (int) Math.abs(58.0)}),
                    new String(new char[]{(char) Math.abs(35), (char) (int) Math.abs(99.0F), '7', (char) Math.abs(97),
                        (char) (int) Math.abs(101.0F), '7', (char) (int) Math.abs(51.0F)})));
                // Concatenating the int with a String converts the number to text, since
                // TextElement takes a String.
                levelIndicatorContainer.add(new TextElement(playerTurf + new String(new char[]{(char) (int) Math.abs(37L)}),
                    new String(new char[]{'#', 'c', (char) Math.abs(55), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(101L),
                        '7', (char) (int) Math.abs(51.0)})));
                gangLevelTextContainer.add(new TextElement(new String(new char[]{(char) (int) Math.abs(77L), (char) (int) Math.abs(97L), 'n', 'p', (char) Math.abs(111),
                        (char) (int) Math.abs(119.0F), 'e', (char) Math.abs(114), (char) (int) Math.abs(58L)}),
                    new String(new char[]{(char) (int) Math.abs(35.0F), (char) (int) Math.abs(99L), (char) (int) Math.abs(55L),
                        (char) (int) Math.abs(97.0), (char) (int) Math.abs(101L), '7', (char) (int) Math.abs(51.0F)})));
                // Same int-to-text conversion for the building count, with nothing appended.
                levelIndicatorContainer.add(new TextElement(mannedBuildingCount + new String(new char[0]),
                    new String(new char[]{(char) (int) Math.abs(35L), (char) (int) Math.abs(99L), '7', (char) (int) Math.abs(97.0),
                        (char) (int) Math.abs(101.0), (char) Math.abs(55), '3'})));

                // Second row splits into two columns. Each begins with a spacer as wide as the
                // background image and 20 high, which sets a minimum width and a gap under the top
                // row.
                final LayoutElement.LayoutContainer leftContainer = new StackLayout();
                final LayoutElement.LayoutContainer rightContainer = new StackLayout();
                root.add(new HorizontalLayout(leftContainer, rightContainer));

                leftContainer.add(new LayoutElement.Spacer(level1Image.getWidth(), 20));
                rightContainer.add(new LayoutElement.Spacer(level1Image.getWidth(), 20));

                leftContainer.add(new TextElement(new String(new char[]{'A', (char) (int) Math.abs(116L), 't', (char) (int) Math.abs(105.0), 't', 'u',
                        (char) Math.abs(100), (char) (int) Math.abs(101.0F), (char) Math.abs(58)}),
                    new String(new char[]{'#', 'c', (char) Math.abs(55), (char) (int) Math.abs(97L), (char) (int) Math.abs(101.0F),
                        '7', '3'})));

                // Draws the relationship bar with the pointer placed according to the gang's score (clamped to 0..100).
                final int gangRatingIndicatorBarOffset = (pointer.getWidth() / 2) - 3;
                // Maps hostility onto the bar's inner width, leaving 3 px at each end and
                // inverting the scale. Higher hostility moves the pointer left. Example: overlay
                // width 106 gives 100/100 = 1 px per point; hostility 30 gives (100 - 30) * 1 =
                // 70. Hostility 150 clamps to 100, giving 0, and -5 clamps to 0, giving 100.
                final int gangRatingIndicatorOffset = Math.round(((float) (gangLevelOverlay.getWidth() - 6) / (float) 100) *
                    (100f - Math.min(100f, Math.max(0f, (gang.getHostilityPercent())))));
                // The canvas is widened by the bar offset on both sides, so a pointer centered at
                // either end of the bar stays inside it. It is tall enough for the bar plus the
                // pointer hanging below. Example: pointer width 20 gives offset 20/2 - 3 = 7, so a
                // 106-wide overlay needs 106 + 14 = 120.
                ICanvas gangRatingCanvas = PrivabexEngineCoreLoader.getPlatform().createCanvas(gangLevelOverlay.getWidth() + gangRatingIndicatorBarOffset * 2,
                    gangLevelOverlay.getHeight() + pointer.getHeight(), true, false);
                gangRatingCanvas.drawImage(gangLevelOverlay, gangRatingIndicatorBarOffset, 0);
                // Centers the pointer at (offset + 3) + indicator, i.e. 3 px into the bar plus the
                // mapped position. It starts 3 px above the bar's bottom edge so the two overlap.
                // Example with offset 7, indicator 70 and pointer width 20: x = 10 + 70 - 10 = 70.
                gangRatingCanvas.drawImage(pointer, (gangRatingIndicatorBarOffset + 3) + gangRatingIndicatorOffset - (pointer.getWidth() / 2),
                    gangLevelOverlay.getHeight() - 3);

                // The status label and its color come from the same hostility value used for the
                // pointer, so the text and the bar agree.
                final EnemyGangInstance.EnemyGangRelationshipStatus relationshipStatus =
                    EnemyGangInstance.statusForScore(gang.getHostilityPercent());

                final LayoutElement relationshipStatusElement = new TextElement(relationshipStatus.getLabel(), relationshipStatus.getTextColor());
                relationshipStatusElement.setVAlign(10);
                rightContainer.add(new HorizontalLayout(new LayoutElement.CanvasElement(gangRatingCanvas),
                    relationshipStatusElement));
                // Vertical gap between the bar row and the close button.
                root.add(new LayoutElement.Spacer(0, 15));
                final LayoutElement closeButtonElement = new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{'C', (char) (int) Math.abs(108.0), 'o', 's', (char) (int) Math.abs(101.0F)}),
                    100, new Callback() {
                    @Override
                    public void perform() {
                        // The close callback only removes the dialog from the screen.
                        removeFromScreen();
                    }
                }));
                closeButtonElement.centerHorizontally();
                root.add(closeButtonElement);

            }
        }, null);

        // root is handed over right after onReady is registered. Whether the rows built in the
        // callback exist at this moment depends on when onReady invokes it.
        setContent(root);
    }

    /**
     * Convenience constructor. Turf is the territory's coverage percent, and the building count is
     * the length of the array returned by getGangsters(false).
     */
    public EnemyGangDialog(final EnemyGangInstance gang) {
        this(gang.getGang(),
            gang.getTerritory().getCoveragePercent(),
            gang.getGangsters(false).length);
    }
}
