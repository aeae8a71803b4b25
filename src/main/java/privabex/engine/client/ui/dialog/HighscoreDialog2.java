/*
 * Shows a popup that sums up one highscore entry as side-by-side panels drawn onto one off-screen
 * canvas, with optional extra layout content to their right. The constructor sizes the canvas from
 * how many panels the entry needs and wraps it in a hit-testable canvas element. It then calls
 * showHighscore, which loads a flag image, then loads the panel icons as a group, and paints the
 * name panel, a recent-name history, the home panel and the vehicle panel in that order. The
 * expanded flag and selectCallback link drawing to touch handling: a click on the name panel's top
 * strip flips expanded, clears the canvas and runs showHighscore again. The caller's callback is
 * not run when the constructor returns, but from a game loop task created after the first paint.
 */
package privabex.engine.client.ui.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.entity.ProfileNameChange;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.IntRect;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.TextUtils;

public class HighscoreDialog2 extends PopupDialog {

    /**
     * Entry being shown; every redraw reads its name, country code, name changes, home and first
     * vehicle again.
     */
    private HighscoreList.Highscore highscore;
    /**
     * Whether the name history overlay is drawn over the name panel; only the hit handler set in
     * showHighscore flips it.
     */
    private boolean expanded;
    /**
     * Stays null until showHighscore finds at least one recent name change, so the hit handler
     * ignores touches on entries without history.
     */
    private CallbackParam<IntRect> selectCallback;

    /**
     * Layout element showing canvas2; it is invalidated after each paint so the drawn pixels
     * appear.
     */
    CanvasElement contentPane;
    /**
     * Canvas all panels are painted onto, sized once in the constructor and cleared before each
     * redraw.
     */
    private ICanvas canvas2;
    /**
     * Holder for the optional extra content to the right of the canvas; setContent2 swaps its
     * children.
     */
    private HorizontalLayout panelLayout;

    public HighscoreDialog2(final HighscoreList.Highscore highscore, final CallbackParam<HighscoreDialog2> callback) {
        this(highscore, callback, null);
    }

    /**
     * content may be null; when given, its preferred width is added to the canvas width.
     */
    public HighscoreDialog2(final HighscoreList.Highscore highscore, final CallbackParam<HighscoreDialog2> callback, LayoutContainer content) {
        // No title bar is used: its height is set to zero below, and touching the popup dismisses
        // it.
        super(null, false, false, true);
        this.highscore = highscore;

        setTitleBarHeight(0);
        setDismissOnTouch(true);

        // These sizes are repeated in showHighscore and must stay equal there, or the drawn panels
        // will not fit the canvas.
        final int ownerPanelWidth = 157;
        final int ownerPanelHeight = 145;
        final int ownerPanelPad = 25;
        final int ownerPanelGap = 15;
        // One column for the name panel always, plus one if the entry has a non-empty vehicle list
        // and one if it has a home. Example: vehicles and home present give 3 columns.
        int columns = 1 + (highscore.getCars() != null && !highscore.getCars().isEmpty() ? 1 : 0) + (highscore.getHome() == null ? 0 : 1);


        // Panel widths plus gaps between them: with 3 columns, 3 * 157 + 2 * 15 = 501 pixels,
        // which matches where showHighscore places the last panel (344 + 157).
        int contentWidth = columns * ownerPanelWidth + ((columns - 1) * ownerPanelGap);
        // The extra content's preferred width is also reserved on the canvas, even though that
        // content is laid out in panelLayout and not drawn on the canvas.
        contentWidth += content == null ? 0 : content.getPreferredWidth();
        // All panels share one row, so the height is a single panel height of 145.
        int contentHeight = ownerPanelHeight;
        canvas2 = CanvasDrawer.createCanvas(contentWidth, contentHeight);

        contentPane = new CanvasElement(canvas2);
        // Touch handler for the canvas; it reports the touch as consumed only while selectCallback
        // is set, and otherwise returns false.
        contentPane.setHitHandler(new Mapper<IntRect, Boolean>() {
            @Override
            public Boolean perform(IntRect e) {
                if (selectCallback != null) {
                    selectCallback.perform(e);
                    return true;
                }
                return false;
            }
        });
        panelLayout = new HorizontalLayout();
        // Canvas first, then the extra content area, laid out left to right.
        HorizontalLayout root = new HorizontalLayout(contentPane, panelLayout);
        if (content != null) {
            // A 25-pixel spacer separates the canvas from the extra content.
            panelLayout.addAll(new Spacer(ownerPanelPad, -1), content);
        }

        setContent(root);

        // The caller's callback receives this dialog once the first paint has been scheduled;
        // later redraws pass null and do not call it again.
        showHighscore(new Callback() {
            @Override
            public void perform() {
                callback.perform(HighscoreDialog2.this);
            }
        });
    }

    /**
     * Loads the images for the entry, then paints every panel onto canvas2. Image loading is
     * asynchronous, so all drawing happens inside nested callbacks. callback may be null and, if
     * given, runs from a game loop task after the paint. selectCallback is replaced on every run
     * that finds recent name changes.
     */
    private void showHighscore(final Callback callback){
        final int ownerPanelWidth = 157;
        final int ownerPanelHeight = 145;
        final int ownerPanelPad = 25;
        final int ownerPanelGap = 15;
        final int regularIconSize = 80;
        final int flagSize = 12;
        final int heightPerLine = 20;
        // Upper limit on how many earlier names the history overlay lists.
        final int maxHistory = 5;

        ImageManager images = MapScreen.getInstance().getImageManager();

        final String imagePath;

        // The flag image path is built from the images path, a fixed character array, the country
        // code lowercased with Locale.ENGLISH so the result does not depend on the device locale,
        // and a fixed suffix.
        if (!TextUtils.isBlank(highscore.getCountryCode())) {
            imagePath = MapScreen.getInstance().getImageManager().getImagesPath()
                    + new String(new char[]{(char) (int) Math.abs(47.0F), (char) Math.abs(109),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(110L), (char) (int) Math.abs(117.0), 's',
                    (char) (int) Math.abs(47.0F), 'f', 'l', 'a', (char) (int) Math.abs(103.0),
                    (char) (int) Math.abs(115L), (char) (int) Math.abs(47.0F)})
                    + highscore.getCountryCode().toLowerCase(Locale.ENGLISH)
                    + new String(new char[]{(char) (int) Math.abs(46.0), (char) Math.abs(112), 'n',
                    (char) (int) Math.abs(103.0F)});
        } else {
            // Entries without a country code load a fixed image path, so the load callback below
            // still runs and the panels still get drawn.
            imagePath = MapScreen.getInstance().getImageManager().getImagesPath()
                    + new String(new char[]{'/', 'd', (char) Math.abs(117), 'm', 'm', (char) (int) Math.abs(121L), '.',
                    (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F)});
        }
        // Everything after this waits for the flag (or fallback) bitmap; it is drawn only when a
        // country code exists.
        images.loadImage(imagePath, new ImageManager.ImageLoadCallback() {
            @Override
            public void onImageLoaded(final PlatformBitmap bitmap) {
                final String iconPanelPath = new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103L), 'f',
                        (char) Math.abs(120), (char) (int) Math.abs(47.0), (char) Math.abs(100), 'i',
                        (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(103),
                        (char) (int) Math.abs(47.0), (char) Math.abs(112), (char) (int) Math.abs(114L), 'o',
                        (char) (int) Math.abs(102L), (char) Math.abs(105), (char) (int) Math.abs(108.0),
                        (char) (int) Math.abs(101L), (char) (int) Math.abs(47.0), 'a', 'v', 'a',
                        (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(114.0), '_', 'n', 'o',
                        (char) Math.abs(112), (char) (int) Math.abs(105.0), (char) (int) Math.abs(99L),
                        (char) (int) Math.abs(116.0F), (char) Math.abs(117), 'r', (char) (int) Math.abs(101L),
                        (char) (int) Math.abs(46.0F), (char) (int) Math.abs(112L), (char) Math.abs(110), 'g'});
                // Only the first vehicle in the list is shown; a null or empty list means no
                // vehicle panel.
                final VehicleType cartype = (
                        highscore.getCars() != null && !highscore.getCars().isEmpty()
                                ? highscore.getCars().get(0)
                                : null
                );
                // The vehicle icon path is a fixed prefix plus the vehicle type's own icon path,
                // or null when there is no vehicle.
                final String iconCartypePath = cartype != null
                        ? new String(new char[]{'/', (char) (int) Math.abs(103L), (char) Math.abs(102), 'x',
                        (char) Math.abs(47), (char) (int) Math.abs(100.0), 'i', (char) Math.abs(97),
                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(103.0), '/',
                        (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0), 'e', 'm',
                        (char) (int) Math.abs(115.0F), (char) (int) Math.abs(47.0)}) + cartype.getIconPath()
                        : null;
                final Property home = highscore.getHome();
                final String iconHomePath = home != null ? home.getIconPath() : null;
                final String frameImagePath = new String(new char[]{(char) Math.abs(47), 'g', (char) Math.abs(102),
                        (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0), (char) (int) Math.abs(100L), 'i',
                        (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0), (char) Math.abs(111),
                        (char) (int) Math.abs(103.0), (char) (int) Math.abs(47.0), (char) (int) Math.abs(112L), 'r',
                        (char) (int) Math.abs(111.0), (char) Math.abs(102), (char) Math.abs(105),
                        (char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) (int) Math.abs(47L),
                        (char) (int) Math.abs(112L), 'r', 'o', 'f', (char) Math.abs(105), (char) (int) Math.abs(108.0),
                        (char) Math.abs(101), 'i', (char) (int) Math.abs(110.0F), 'f', (char) (int) Math.abs(111L),
                        (char) Math.abs(95), (char) (int) Math.abs(101L), (char) (int) Math.abs(120.0F), 'p',
                        (char) (int) Math.abs(97L), 'n', 'd', (char) (int) Math.abs(46.0F),
                        (char) (int) Math.abs(112.0), 'n', (char) Math.abs(103)});

                // Images to wait for: the panel icon, the vehicle icon and home icon when present,
                // and the frame image. The same path strings are the keys read back from the
                // result map.
                List<String> list = new ArrayList<String>();
                list.add(iconPanelPath);
                if (iconCartypePath != null) {
                    list.add(iconCartypePath);
                }
                if (iconHomePath != null) {
                    list.add(iconHomePath);
                }
                list.add(frameImagePath);

                final HashMap<String, PlatformBitmap> map = new HashMap<String, PlatformBitmap>();
                // The drawing below runs only once every listed image is ready.
                MapScreen.getInstance().getImageManager().onReady(list, new ImageManager.ImageMultiCallback() {
                    @Override
                    public void perform(Map<String, PlatformBitmap> images) {
                        // The name panel always fills column 0, at x 0 to 157.
                        ProfileDialog.drawLabeledBarSimple(canvas2, 0, 0, ownerPanelWidth, ownerPanelHeight, highscore.getName(), images.get(iconPanelPath), ownerPanelPad, null, null);

                        if (!TextUtils.isBlank(highscore.getCountryCode())) {
                            // The flag goes in the bottom-left corner of the name panel, at (10,
                            // 125).
                            canvas2.drawImage(bitmap, 10, ownerPanelHeight - 20);
                            // A game loop task disposes the flag bitmap; its speed is set to 5 *
                            // 1000. Each redraw loads the flag again through loadImage.
                            MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                                @Override
                                public void run(GameLoop loop) {
                                    MapScreen.getGameEngine().getImageManager().disposeImage(bitmap);
                                }
                            }).setSpeed(5 * 1000);
                        }


                        // Column index of the next panel; it starts at 1 because the name panel
                        // holds column 0, and the name history does not use a column.
                        int ownerOffset = 1;
                        if (!highscore.getNameChanges().isEmpty()) {

                            List<String> nameChanges = new ArrayList<String>();
                            // Walks the name changes from the last entry back to the first,
                            // keeping earlier names that meet every test below.
                            for (int i=highscore.getNameChanges().size()-1; i>=0; i--) {
                                ProfileNameChange nc = highscore.getNameChanges().get(i);
                                // Skips a change whose old name is the current name, one already
                                // collected, or one older than the name-change cooldown measured
                                // from now.
                                if (nc.getChangedFrom().equals(highscore.getName())) { continue; }
                                if (nameChanges.contains(nc.getChangedFrom())) { continue; }
                                if (System.currentTimeMillis() - nc.getChanged() > ProfileNameDialog.NAME_CHANGE_COOLDOWN_MS) { continue; }

                                nameChanges.add(nc.getChangedFrom());
                                // Stops once 5 names are kept, so the overlay height is at most 5
                                // * 20 + 10 = 110.
                                if (nameChanges.size() >= maxHistory) {
                                    break;
                                }
                            }

                            if (!nameChanges.isEmpty()) {

                                // append recent name changes
                                PlatformBitmap imgPanel = images.get(frameImagePath);
                                // The frame image is drawn near the name panel's top-right corner,
                                // at (133, 4), whether the history is expanded or not.
                                canvas2.drawImage(imgPanel, 133.0, 4.0);

                                if (expanded) {
                                    canvas2.setGlobalAlpha(0.5);
                                    // Overlay height is 20 per name plus 10: 3 names give 70,
                                    // covering y 25 to 95 across the full panel width.
                                    int height = nameChanges.size() * heightPerLine + 10;
                                    canvas2.beginPath();
                                    canvas2.rect(0, ownerPanelPad, ownerPanelWidth, height);
                                    // The overlay box is filled and outlined at half opacity;
                                    // alpha goes back to 1.0 before the names are drawn so the
                                    // text stays opaque.
                                    canvas2.setFillStyle(new String(new char[]{(char) (int) Math.abs(35L),
                                            (char) (int) Math.abs(48L), (char) Math.abs(48),
                                            (char) (int) Math.abs(48.0F), (char) (int) Math.abs(48.0F), '0',
                                            (char) (int) Math.abs(48.0F)}));
                                    canvas2.fill();
                                    canvas2.setStrokeStyle(ProfileDialog.labelColor);
                                    canvas2.stroke();
                                    canvas2.setGlobalAlpha(1.0);

                                    for (int i = 0; i < nameChanges.size(); i++) {
                                        // Each history line is a fixed prefix plus the earlier
                                        // name.
                                        final String label = new String(new char[]{(char) (int) Math.abs(65L), 'K',
                                                (char) (int) Math.abs(65L), (char) (int) Math.abs(32L)})
                                                + nameChanges.get(i);
                                        // Row i starts at 25 + 20 * i, and the text baseline is 2
                                        // pixels above the row's bottom edge: row 0 draws at y 43.
                                        final int y = ownerPanelPad + i * heightPerLine;
                                        // The text width is measured first so each line can be
                                        // centred; x is 78 minus half the width, since 157 / 2 is
                                        // 78 in integer division.
                                        CanvasDrawer.measureTextOn(canvas2, label, ProfileDialog.labelFont, new CallbackParam<Integer>() {
                                            @Override
                                            public void perform(Integer e) {
                                                canvas2.setFont(ProfileDialog.labelFont);
                                                canvas2.setFillStyle(ProfileDialog.labelColor);
                                                canvas2.fillText(label, ownerPanelWidth / 2 - (double) e / 2, y + heightPerLine - 2);
                                            }
                                        });
                                    }
                                }

                                // Set fresh on each paint that finds history; it reacts only to
                                // touches inside the name panel's top 35 pixels.
                                selectCallback = new CallbackParam<IntRect>() {
                                    @Override
                                    public void perform(IntRect e) {
                                        Log.debug(new String(new char[]{(char) (int) Math.abs(80L),
                                                (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0F), 'f', 'i',
                                                (char) Math.abs(108), (char) Math.abs(101), (char) (int) Math.abs(32L),
                                                (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                                                (char) Math.abs(102), 'o', (char) (int) Math.abs(32L),
                                                (char) Math.abs(99), 'a', 'n', (char) Math.abs(118),
                                                (char) (int) Math.abs(97.0F), 's', ' ', (char) (int) Math.abs(99.0F),
                                                (char) (int) Math.abs(108L), (char) (int) Math.abs(105.0), 'c', 'k',
                                                (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0)}));
                                        // Touches must satisfy originX < 157 and originY < 35,
                                        // that is, the name panel's top strip; touches anywhere
                                        // else do nothing.
                                        if (e.originX < ownerPanelWidth && e.originY < 35) {
                                            Log.debug(new String(new char[]{'C', 'l',
                                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0F), 'k',
                                                    ' ', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0),
                                                    ' ', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                                                    's', (char) (int) Math.abs(105.0), (char) Math.abs(100),
                                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
                                                    (char) Math.abs(104), (char) (int) Math.abs(101.0F),
                                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(100.0),
                                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
                                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0),
                                                    (char) (int) Math.abs(114.0F), 'e', 'a'}));
                                            Log.debug(!expanded
                                                    ? new String(new char[]{'E', (char) (int) Math.abs(120.0F),
                                                    (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97L), 'n',
                                                    (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F), 'n',
                                                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0F),
                                                    (char) (int) Math.abs(112L), 'r', (char) (int) Math.abs(111.0),
                                                    (char) (int) Math.abs(102.0F), (char) (int) Math.abs(105L),
                                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0),
                                                    (char) (int) Math.abs(32.0), 'i', (char) Math.abs(110), 'f', 'o',
                                                    (char) (int) Math.abs(32.0F), (char) Math.abs(112),
                                                    (char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(101.0F),
                                                    (char) (int) Math.abs(108L)})
                                                    : new String(new char[]{'C', (char) (int) Math.abs(111.0F),
                                                    (char) (int) Math.abs(108L), 'l', (char) Math.abs(97), 'p',
                                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0),
                                                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
                                                    (char) (int) Math.abs(32.0), 'p', 'r', (char) (int) Math.abs(111.0),
                                                    'f', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(108.0),
                                                    (char) Math.abs(101), ' ', 'i', (char) (int) Math.abs(110.0), 'f',
                                                    (char) (int) Math.abs(111L), ' ', (char) (int) Math.abs(112.0F),
                                                    (char) (int) Math.abs(97.0), (char) Math.abs(110), 'e',
                                                    (char) (int) Math.abs(108L)}));
                                            // The flag is flipped before the redraw so the new
                                            // paint reads the new state; clearing first stops the
                                            // overlay from lingering after a collapse.
                                            expanded = !expanded;
                                            // clear retained component
                                            canvas2.clear();
                                            // redraw with the new state
                                            showHighscore(null);
                                        }
                                    }
                                };
                            }

                        }

                        // home and vehicle panels follow the name panel
                        if (home != null) {
                            // The home panel comes before the vehicle panel. At column 1, x = 1 *
                            // 157 + 15 * 1 = 172.
                            ProfileDialog.drawTitledBar(canvas2, ownerOffset*ownerPanelWidth+ownerPanelGap * ownerOffset, 0, ownerPanelWidth, ownerPanelHeight, home.getName(), images.get(iconHomePath), regularIconSize, true, flagSize, null, null);
                            ownerOffset++;
                        }

                        if (cartype != null) {
                            // The vehicle panel takes the next free column: x 172 without a home,
                            // or 344 with one.
                            ProfileDialog.drawLabeledBarSimple(canvas2, ownerOffset*ownerPanelWidth+ownerPanelGap * ownerOffset, 0, ownerPanelWidth, ownerPanelHeight, cartype.getName(), images.get(iconCartypePath), ownerPanelPad, null, null);
                            ownerOffset++;
                        }

                        // The canvas element is invalidated from a game loop task with speed 200,
                        // after all drawing calls above have been issued, and the optional
                        // callback then runs.
                        MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                            @Override
                            public void run(GameLoop loop) {
                                contentPane.invalidate();
                                if(callback!=null) callback.perform();
                            }
                        }).setSpeed(200);
                    }
                }, map);
            }
        });

    }


    /**
     * Replaces the extra content to the right of the canvas; null just removes it. canvas2 keeps
     * the width computed in the constructor.
     */
    public void setContent2(LayoutContainer content) {
        panelLayout.clearChildren();
        if (content != null) {
            // Same 25-pixel spacer the constructor inserts before content.
            panelLayout.addAll(new Spacer(25, -1), content);
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        // The canvas is handed to the image manager's clearCanvas after the base class has
        // disposed the popup.
        MapScreen.getInstance().getImageManager().clearCanvas(canvas2);
    }
}
