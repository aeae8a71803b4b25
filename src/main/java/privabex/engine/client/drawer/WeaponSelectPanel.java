/*
 * Draws and handles clicks for a weapon picker pinned to the viewport's bottom-right corner. It
 * has a panel showing the current weapon and its ammo count, and above the panel a three-row strip
 * of weapon slots that slides open. rebuild queues the repaint: weapon rows go into bodyCanvas,
 * the panel goes into headerCanvas, and then a clipped view of bodyCanvas, offset by the slide, is
 * copied into the top of headerCanvas. updateTransition advances the slide and recopies that view,
 * and draw copies headerCanvas to the screen. onClick changes the expanded flag, equips or adds
 * weapons and calls rebuild(true) to start a slide, while appendIdentity reports every redraw
 * through lastUpdateTime.
 */
package privabex.engine.client.drawer;

import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.AmmoType;
import privabex.engine.client.domain.entity.WeaponCount;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.sprite.AnimatedSpriteRow;
import privabex.engine.client.sprite.Drawable;
import privabex.engine.client.sprite.DrawableUtil;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

/**
 * As a Drawable.Hittable it is both drawn by the engine and given clicks through onClick. All
 * painting goes to two offscreen canvases, and only headerCanvas is ever copied to the screen.
 */
public class WeaponSelectPanel implements Drawable.Hittable
{
    /**
     * Static, so it is shared by every panel. When set, clicking a row for a weapon the player
     * lacks adds that weapon and then equips it. When unset, such a click only collapses the
     * strip.
     */
    public static boolean autoBuyEnabled;

    private final HumanPlayer player;
    /**
     * Width of one slot frame. Inside the open strip, clicks at or to the right of this x collapse
     * the strip instead of picking a row.
     */
    private final int bodyWidth;
    /**
     * Sprite row drawn next to the panel only while shouldShowAmmo is true.
     */
    private final AnimatedSpriteRow ammoInfo;
    private final int width;
    private final int height;
    /**
     * Height of one weapon row, taken from the slot frame bitmap. Slide distances, row positions
     * and row hit tests are all multiples of it.
     */
    private final int rowHeight;
    /**
     * Height of the slot strip, always three rows. The panel image starts at this y inside
     * headerCanvas, and clicks above it belong to the strip.
     */
    private final int headerHeight;
    /**
     * headerBounds covers the strip column and bodyBounds the panel below it. fullBounds covers
     * both and is the hit area only while expanded.
     */
    private final Rectangle headerBounds;
    private final Rectangle bodyBounds;
    private final Rectangle fullBounds;
    /**
     * Final composed image with the strip on top and the panel below. This is the canvas draw
     * copies to the screen.
     */
    private final ICanvas headerCanvas;
    /**
     * Holds the weapon rows in their resting layout. drawHeader copies a shifted, clipped view of
     * it into the strip area of headerCanvas.
     */
    private final ICanvas bodyCanvas;
    /**
     * Time of the last redraw. It is appended to the identity, so each redraw changes the identity
     * string.
     */
    private long lastUpdateTime;
    /**
     * Recreated on every drawWeaponSlots, with each slot's row y. It stays null until the first
     * queued rebuild has run.
     */
    private WeaponSlot[] slots;
    /**
     * Set by draw while tutorial steps keep the panel hidden, and cleared once they are done. It
     * is part of the identity.
     */
    private boolean blocked;
    /**
     * Slide of the strip in pixels, from 0 when closed to rowHeight times the weapon count when
     * open. It stays null until the first animated rebuild that expands the strip.
     */
    private TransitionOld slideTransition;
    private boolean expanded;
    private boolean disabled;
    /**
     * Chooses which indicator frame drawPanel paints.
     */
    private boolean highlighted;

    /**
     * Measures the layout from two bitmaps and allocates the canvases; nothing is painted until
     * rebuild runs. Example: a 60x40 slot frame and a 120x100 panel image give rowHeight 40,
     * headerHeight 120, bodyWidth 60, width 120 and height 220.
     */
    public WeaponSelectPanel(HumanPlayer player)
    {
        this.player = player;

        // Panel image. Its width is the panel width, and its height is the part below the strip.
        final PlatformBitmap headerBitmap = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{(char) Math.abs(47), 'g', (char) (int) Math.abs(102.0F), 'x',
                (char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102.0), 'x', '_', (char) (int) Math.abs(117.0),
                'n', 'p', (char) (int) Math.abs(97L), (char) Math.abs(99), (char) (int) Math.abs(107.0F),
                (char) (int) Math.abs(101.0), (char) Math.abs(100), (char) (int) Math.abs(47L),
                (char) (int) Math.abs(117L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0F), 'a', 'c', 'k',
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F), '-', 'u', (char) (int) Math.abs(105L),
                '/', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L), 't', 'e', (char) Math.abs(114),
                (char) Math.abs(102), (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(101),
                (char) (int) Math.abs(47.0), 'd', (char) Math.abs(97), (char) (int) Math.abs(115.0F),
                (char) Math.abs(104), (char) (int) Math.abs(98L), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(97.0F), 'r', 'd', (char) (int) Math.abs(47L), (char) (int) Math.abs(119.0F),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F), (char) Math.abs(112),
                (char) (int) Math.abs(111L), 'n', (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0),
                (char) Math.abs(108), 'e', 'c', (char) Math.abs(116), (char) (int) Math.abs(111L), 'r', '_',
                (char) Math.abs(97), 'r', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0), 'w', 'r', 'i',
                (char) Math.abs(103), (char) (int) Math.abs(104.0), 't', (char) (int) Math.abs(46.0F), 'p', 'n',
                (char) (int) Math.abs(103L)}));
        // One slot frame. Its height sets the row height and its width sets the slot column width.
        final PlatformBitmap slotBitmap = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102.0),
                (char) (int) Math.abs(120.0F), '/', 'g', (char) (int) Math.abs(102.0), (char) (int) Math.abs(120L), '_',
                (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0),
                (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0), 'k', 'e', 'd', (char) (int) Math.abs(47L),
                (char) (int) Math.abs(117.0), 'n', 'p', (char) (int) Math.abs(97.0), (char) Math.abs(99),
                (char) Math.abs(107), 'e', (char) (int) Math.abs(100L), (char) Math.abs(45),
                (char) (int) Math.abs(117L), 'i', '/', 'i', (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(102L), (char) Math.abs(97), (char) (int) Math.abs(99.0),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100.0F),
                (char) (int) Math.abs(97.0), (char) Math.abs(115), (char) Math.abs(104), (char) Math.abs(98),
                (char) (int) Math.abs(111.0), 'a', (char) (int) Math.abs(114L), 'd', (char) (int) Math.abs(47L),
                (char) Math.abs(119), 'e', (char) (int) Math.abs(97L), (char) Math.abs(112), 'o',
                (char) (int) Math.abs(110L), (char) (int) Math.abs(115.0F), 'e', (char) Math.abs(108), 'e',
                (char) Math.abs(99), (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0),
                (char) (int) Math.abs(114.0F), (char) Math.abs(95), (char) (int) Math.abs(102.0),
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(109L),
                (char) (int) Math.abs(101.0), '.', (char) Math.abs(112), 'n', (char) (int) Math.abs(103L)}));

        rowHeight = slotBitmap.getHeight();

        headerHeight = slotBitmap.getHeight() * 3;

        bodyWidth = slotBitmap.getWidth();
        width = headerBitmap.getWidth();
        // Total height is the panel image plus the three-row strip, e.g. 100 + 120 = 220.
        height = headerBitmap.getHeight() + headerHeight;

        headerBounds = new Rectangle(0, 0, bodyWidth, headerHeight);
        // The panel area starts right below the strip, at y headerHeight.
        bodyBounds = new Rectangle(0, headerHeight, headerBitmap.getWidth(), headerBitmap.getHeight());
        fullBounds = new Rectangle(0, 0, width, height);
        ammoInfo = new AnimatedSpriteRow(3, 15, 250);

        // headerCanvas spans the full panel including the strip, so it is width by height.
        headerCanvas = CanvasDrawer.createCanvas(headerBitmap.getWidth(), headerBitmap.getHeight() + headerHeight);
        // bodyCanvas is one slot column wide and exactly three rows tall, the same size as the
        // visible strip.
        bodyCanvas = CanvasDrawer.createCanvas(bodyWidth, headerHeight);
    }

    /**
     * True while the player is drawing or holstering. In that state draw dims the panel to 0.4 and
     * adds ammoInfo.
     */
    private boolean shouldShowAmmo()
    {
        return player.isDrawing() || player.isHolstering();
    }

    /**
     * Copies bodyCanvas into the strip area of headerCanvas, shifted by the current slide. The
     * clip keeps rows pushed below the strip from painting over the panel. Both callers run it
     * only when slideTransition is non-null.
     */
    private void drawHeader()
    {
        // Clears only the strip area, leaving the panel painted by drawPanel intact.
        headerCanvas.clearRect(0, 0, bodyWidth, headerHeight);
        // save and restore bracket the clip so later drawing on headerCanvas is not clipped.
        headerCanvas.save();
        headerCanvas.beginPath();

        headerCanvas.rect(0, 0, bodyWidth, headerHeight);
        headerCanvas.closePath();
        headerCanvas.clip();

        // Weapon count. It equals the number of rows in bodyCanvas because both come from the same
        // getSortedWeapons(false) list.
        final int name = player.getSortedWeapons(false).size();

        // Worked example with rowHeight 40, headerHeight 120 and two weapons: y is 120 - 40 -
        // slide. At slide 0, y is 80, so the rows (at 40 and 80 in bodyCanvas) land at 120 and 160
        // and are fully clipped. At the end slide of 80, y is 0 and they fill the bottom two strip
        // rows. For any count, the fully open y is 0, so slot rowY values match strip coordinates
        // once a slide ends.
        headerCanvas.drawCanvas(bodyCanvas, 0, headerHeight - (3 - name) * rowHeight - slideTransition.getValue());

        headerCanvas.restore();

        // Marks the redraw so the identity changes and the new frame is picked up.
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Repaints all of headerCanvas with the panel: the indicator frame, the current weapon's icon
     * and, for weapons that use ammo, the ammo icon and count. The strip area is left empty for
     * drawHeader to fill.
     */
    private void drawPanel()
    {
        // The icon path is a fixed prefix followed by the current weapon type's icon name.
        final PlatformBitmap weaponBitmap = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0F), 'f', (char) Math.abs(120),
                '/', 'g', 'f', (char) Math.abs(120), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(117L),
                (char) Math.abs(110), 'p', 'a', (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0F),
                (char) Math.abs(101), 'd', (char) Math.abs(47), 'u', (char) Math.abs(110), 'p', (char) Math.abs(97),
                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0), (char) Math.abs(101), (char) Math.abs(100),
                (char) (int) Math.abs(45.0), 'u', 'i', (char) (int) Math.abs(47.0F), (char) Math.abs(105), 'n', 't',
                'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(102.0F), 'a', (char) Math.abs(99), 'e', '/',
                'd', (char) (int) Math.abs(97.0), (char) (int) Math.abs(115.0), 'h', (char) Math.abs(98),
                (char) (int) Math.abs(111L), (char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(100.0F), '/'})
                + player.getWeaponType().getIcon());
        final PlatformBitmap idleFrameBitmap = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{(char) Math.abs(47), (char) Math.abs(103), 'f', 'x', '/',
                (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102L), (char) (int) Math.abs(120L),
                (char) (int) Math.abs(95.0F), 'u', (char) (int) Math.abs(110.0), (char) Math.abs(112),
                (char) Math.abs(97), (char) (int) Math.abs(99.0), (char) (int) Math.abs(107.0),
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L), (char) (int) Math.abs(47L),
                (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0), (char) (int) Math.abs(112.0), 'a',
                (char) (int) Math.abs(99.0F), (char) Math.abs(107), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(45L), 'u', (char) (int) Math.abs(105.0F), '/', 'i',
                (char) (int) Math.abs(110L), (char) (int) Math.abs(116L), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(114L), (char) Math.abs(102), (char) Math.abs(97), (char) (int) Math.abs(99.0),
                'e', (char) (int) Math.abs(47.0), (char) Math.abs(100), (char) Math.abs(97), (char) Math.abs(115),
                (char) Math.abs(104), 'b', (char) (int) Math.abs(111L), (char) (int) Math.abs(97.0), 'r',
                (char) Math.abs(100), (char) (int) Math.abs(47.0F), 'w', 'e', (char) (int) Math.abs(97L),
                (char) (int) Math.abs(112L), (char) Math.abs(111), (char) Math.abs(110), 's',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(108L), (char) Math.abs(101),
                (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F),
                (char) (int) Math.abs(114.0), (char) (int) Math.abs(95L), 'a', 'r', (char) (int) Math.abs(114.0), 'o',
                'w', 'r', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0), 'h', (char) Math.abs(116), '.',
                (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0F), 'g'}));
        final PlatformBitmap panelBitmap = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0),
                (char) (int) Math.abs(102.0), 'x', (char) (int) Math.abs(47.0F), 'g', 'f', (char) Math.abs(120),
                (char) Math.abs(95), 'u', (char) (int) Math.abs(110.0), 'p', (char) (int) Math.abs(97.0), 'c', 'k',
                (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(47L), 'u', 'n',
                (char) (int) Math.abs(112L), (char) Math.abs(97), (char) Math.abs(99), (char) (int) Math.abs(107L),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(45L), 'u',
                (char) (int) Math.abs(105L), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(105.0),
                (char) (int) Math.abs(110.0F), 't', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(102.0F), (char) (int) Math.abs(97L), 'c', 'e', '/', (char) (int) Math.abs(100.0F),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0), 'h', (char) (int) Math.abs(98.0F),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(114L),
                (char) Math.abs(100), '/', (char) Math.abs(119), 'e', (char) (int) Math.abs(97L),
                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0F), 'n', (char) (int) Math.abs(115.0F), 'e',
                (char) (int) Math.abs(108L), 'e', (char) Math.abs(99), (char) (int) Math.abs(116.0F), 'o', 'r',
                (char) (int) Math.abs(95.0F), 'a', 'r', 'r', (char) (int) Math.abs(111.0F), (char) Math.abs(119),
                (char) (int) Math.abs(117.0F), (char) Math.abs(112), (char) (int) Math.abs(46L),
                (char) (int) Math.abs(112L), 'n', (char) (int) Math.abs(103.0)}));
        final PlatformBitmap highlightedBitmap = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{'/', (char) (int) Math.abs(103L), 'f', 'x', (char) (int) Math.abs(47.0F),
                (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120L),
                (char) (int) Math.abs(95.0), 'u', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(112.0),
                (char) Math.abs(97), 'c', (char) (int) Math.abs(107L), 'e', (char) (int) Math.abs(100L),
                (char) (int) Math.abs(47.0F), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110.0),
                (char) (int) Math.abs(112L), (char) (int) Math.abs(97L), 'c', 'k', 'e', (char) (int) Math.abs(100L),
                (char) (int) Math.abs(45.0F), (char) (int) Math.abs(117L), (char) Math.abs(105),
                (char) (int) Math.abs(47L), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0),
                (char) (int) Math.abs(102.0F), 'a', (char) Math.abs(99), (char) (int) Math.abs(101L),
                (char) Math.abs(47), (char) Math.abs(100), (char) (int) Math.abs(97.0), 's', 'h',
                (char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0), 'a', 'r', 'd', (char) (int) Math.abs(47.0F),
                (char) (int) Math.abs(119L), 'e', (char) Math.abs(97), (char) (int) Math.abs(112L), 'o', 'n',
                (char) (int) Math.abs(115.0), (char) Math.abs(101), (char) (int) Math.abs(108L), 'e',
                (char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(114L), (char) (int) Math.abs(95.0), (char) Math.abs(97),
                (char) (int) Math.abs(114.0), (char) Math.abs(114), (char) Math.abs(111), (char) Math.abs(119), 'r',
                (char) (int) Math.abs(105.0F), 'g', (char) (int) Math.abs(104L), (char) (int) Math.abs(116L), '_', 'l',
                (char) (int) Math.abs(105.0), (char) Math.abs(116), '.', (char) (int) Math.abs(112L), 'n',
                (char) (int) Math.abs(103.0)}));
        final PlatformBitmap selectedHighlightedBitmap = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103L),
                (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0F), '/', 'g', (char) (int) Math.abs(102.0F),
                (char) Math.abs(120), (char) Math.abs(95), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110L),
                'p', (char) (int) Math.abs(97.0), (char) (int) Math.abs(99L), 'k', (char) (int) Math.abs(101.0F), 'd',
                (char) (int) Math.abs(47.0), (char) (int) Math.abs(117.0F), 'n', (char) (int) Math.abs(112.0F),
                (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0F), 'k', (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(45.0), (char) (int) Math.abs(117.0F), 'i',
                (char) (int) Math.abs(47.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), 't',
                (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(102L), 'a', (char) (int) Math.abs(99.0F),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(97L), 's', (char) (int) Math.abs(104.0F), 'b', (char) Math.abs(111),
                (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(100.0F), '/', 'w',
                (char) (int) Math.abs(101.0F), 'a', 'p', (char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(108L), (char) Math.abs(101), 'c',
                (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114L),
                (char) (int) Math.abs(95.0F), 'a', (char) (int) Math.abs(114.0F), 'r', (char) (int) Math.abs(111.0),
                'w', (char) (int) Math.abs(117.0), 'p', '_', (char) (int) Math.abs(108L), 'i', (char) Math.abs(116),
                (char) (int) Math.abs(46.0F), 'p', 'n', 'g'}));

        // Clearing the whole canvas also wipes the strip view. rebuild redraws that view after
        // this call when a slide exists.
        CanvasDrawer.clearCanvas(headerCanvas);
        headerCanvas.setGlobalAlpha(1.0);

        //draw side panel indicator.
        PlatformBitmap panelIndicatorBitmap = panelBitmap;

        // Frame choice: expanded and highlighted uses selectedHighlightedBitmap, expanded
        // otherwise uses panelBitmap, and collapsed uses highlightedBitmap or idleFrameBitmap
        // depending on highlighted.
        if (expanded)
        {
            if (highlighted)
            {
                panelIndicatorBitmap = selectedHighlightedBitmap;
            }
        }
        else
        {
            panelIndicatorBitmap = highlighted ? highlightedBitmap : idleFrameBitmap;
        }

        headerCanvas.drawImage(panelIndicatorBitmap, 0, headerHeight);

        //draw weapon.
        if (expanded)
        {
            // The weapon icon is faded to 0.35 while the strip is open. Alpha is reset right after
            // so the ammo drawing is opaque.
            headerCanvas.setGlobalAlpha(0.35);
        }
        headerCanvas.drawImage(weaponBitmap, 0, headerHeight);
        headerCanvas.setGlobalAlpha(1.0);

        //draw ammo text
        final AmmoType ammoType = player.getWeaponType().getAmmo();
        // Weapons without an ammo type get neither an ammo icon nor a count.
        if (ammoType != null)
        {
            final PlatformBitmap ammoBitmap = MapScreen.getGameEngine().getImageManager()
                    .getReady(new String(new char[]{(char) (int) Math.abs(47L), (char) Math.abs(103),
                    (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(47.0),
                    (char) Math.abs(103), (char) Math.abs(102), 'x', (char) (int) Math.abs(95.0),
                    (char) (int) Math.abs(117L), (char) Math.abs(110), (char) (int) Math.abs(112L),
                    (char) (int) Math.abs(97.0), 'c', 'k', (char) (int) Math.abs(101.0), (char) Math.abs(100),
                    (char) (int) Math.abs(47.0), (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0), 'p',
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0),
                    (char) (int) Math.abs(101L), 'd', '-', (char) Math.abs(117), 'i', (char) (int) Math.abs(47.0F),
                    (char) (int) Math.abs(105.0F), 'n', (char) (int) Math.abs(116.0F), 'e', (char) Math.abs(114),
                    (char) (int) Math.abs(102L), 'a', 'c', (char) (int) Math.abs(101L), (char) (int) Math.abs(47.0F),
                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0F),
                    (char) (int) Math.abs(104L), (char) (int) Math.abs(98L), 'o', 'a', (char) (int) Math.abs(114L),
                    (char) (int) Math.abs(100.0), '/'}) + ammoType.getIconMicro());
            // Draws the ammo icon at x 12 with its bottom edge 8 px above the frame's bottom.
            // Example: headerHeight 120, a 100 px frame and a 16 px icon give y = 120 + 100 - 8 -
            // 16 = 196.
            headerCanvas.drawImage(ammoBitmap, 12, headerHeight + panelIndicatorBitmap.getHeight() - 8 - ammoBitmap.getHeight());

            // With a TOP baseline, the y passed to fillText is the top of the text.
            headerCanvas.setTextBaseline(ICanvas.TextBaseline.TOP);
            headerCanvas.setFont(new String(new char[]{(char) (int) Math.abs(49.0), '8', 'p', (char) Math.abs(120), ' ',
                    (char) (int) Math.abs(87.0), (char) Math.abs(101), (char) (int) Math.abs(98.0F),
                    (char) (int) Math.abs(119.0), 'o', (char) (int) Math.abs(114.0F), 'k', (char) Math.abs(115), 'M',
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(99L), 'r', 'o'}));
            headerCanvas.setFillStyle(new String(new char[]{'#', 'd', (char) (int) Math.abs(100.0F), (char) Math.abs(100),
                    (char) Math.abs(48), (char) (int) Math.abs(97.0), (char) (int) Math.abs(52.0F)}));
            headerCanvas.setStrokeStyle(new String(new char[]{'#', (char) (int) Math.abs(48.0), (char) (int) Math.abs(48.0F),
                    (char) Math.abs(48), '0', (char) (int) Math.abs(48L), '0'}));

            headerCanvas.setLineWidth(5);
            // Single-character counts get a fixed one-character prefix so they show two
            // characters. Counts from 10 to 99 are drawn as they are. Counts above 99 (three or
            // more digits) are replaced by a fixed three-character text.
            String finalAmmoText = String.valueOf(player.getAmmoCount(ammoType));
            if (finalAmmoText.length() < 2)
            {
                finalAmmoText = new String(new char[]{(char) Math.abs(48)}) + finalAmmoText;
            }
            else if (player.getAmmoCount(ammoType) > 99)
            {
                finalAmmoText = new String(new char[]{(char) (int) Math.abs(57L), (char) (int) Math.abs(57.0),
                        (char) Math.abs(43)});
            }

            // Text goes at x 24, 60 px below the top of the panel area.
            headerCanvas.fillText(finalAmmoText, 24, 40 + 20 + headerHeight);
        }
    }

    /**
     * Rebuilds slots from the player's sorted weapons and paints each one as a slot frame with its
     * weapon icon, stacked upward from the bottom of bodyCanvas.
     */
    private void drawWeaponSlots()
    {

        CanvasDrawer.clearCanvas(bodyCanvas);
        bodyCanvas.setGlobalAlpha(1.0);

        // When disabled, every row is painted at 0.45 alpha, and onClick ignores row clicks.
        if (disabled)
        {
            bodyCanvas.setGlobalAlpha(0.45);
        }

        // Uses the same list and argument as drawHeader and rebuild, so the row count and the
        // slide distance agree.
        final List<WeaponCount> weaponCounts = player.getSortedWeapons(false);

        slots = new WeaponSlot[weaponCounts.size()];

        for (int i = 0; i < slots.length; i++)
        {
            slots[i] = new WeaponSlot(weaponCounts.get(i).getWeapon());
        }

        final PlatformBitmap slotBitmap = MapScreen.getGameEngine().getImageManager()
                .getReady(new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102.0F),
                (char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0F), (char) Math.abs(103),
                (char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(95L),
                (char) (int) Math.abs(117.0F), 'n', 'p', (char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), 'k',
                'e', 'd', (char) (int) Math.abs(47.0F), (char) Math.abs(117), (char) Math.abs(110), 'p',
                (char) (int) Math.abs(97L), 'c', (char) Math.abs(107), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(100L), (char) (int) Math.abs(45.0F), (char) (int) Math.abs(117.0F),
                (char) (int) Math.abs(105.0), '/', 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0),
                (char) (int) Math.abs(101L), (char) Math.abs(114), 'f', (char) (int) Math.abs(97.0),
                (char) (int) Math.abs(99.0F), (char) Math.abs(101), '/', 'd', 'a', (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(104L), (char) Math.abs(98), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(100.0),
                (char) Math.abs(47), 'w', 'e', (char) (int) Math.abs(97L), 'p', 'o', 'n', (char) (int) Math.abs(115.0F),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F), 'c', 't',
                (char) (int) Math.abs(111L), 'r', '_', 'f', (char) Math.abs(114), 'a', (char) (int) Math.abs(109.0F),
                (char) Math.abs(101), (char) (int) Math.abs(46.0), (char) Math.abs(112), (char) (int) Math.abs(110.0F),
                'g'}));

        for (int i = 0; i < slots.length; i++)
        {
            // Slot 0 sits on the bottom row and each later slot one row higher. With rowHeight 40
            // and headerHeight 120, slots 0, 1 and 2 get y 80, 40 and 0.
            final int rowY = headerHeight - slotBitmap.getHeight() * (i + 1);
            bodyCanvas.drawImage(slotBitmap, 0, rowY);
            // The icon path is the fixed prefix followed by this slot's weapon icon name, as in
            // drawPanel.
            final PlatformBitmap weaponBitmap = MapScreen.getGameEngine().getImageManager()
                    .getReady(new StringBuilder()
                    .append(new String(new char[]{(char) (int) Math.abs(47.0F), (char) Math.abs(103),
                    (char) (int) Math.abs(102L), (char) (int) Math.abs(120L), (char) (int) Math.abs(47.0),
                    (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0F),
                    (char) (int) Math.abs(95L), (char) (int) Math.abs(117.0F), 'n', (char) (int) Math.abs(112L), 'a',
                    'c', (char) (int) Math.abs(107L), (char) Math.abs(101), (char) (int) Math.abs(100L), '/',
                    (char) (int) Math.abs(117.0F), (char) Math.abs(110), (char) (int) Math.abs(112L), 'a', 'c', 'k',
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(45.0F),
                    (char) (int) Math.abs(117.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(47.0),
                    (char) (int) Math.abs(105L), (char) Math.abs(110), 't', 'e', 'r', (char) (int) Math.abs(102.0F),
                    (char) (int) Math.abs(97.0), 'c', (char) (int) Math.abs(101.0), '/', (char) (int) Math.abs(100.0),
                    'a', (char) (int) Math.abs(115.0F), 'h', (char) (int) Math.abs(98.0F), 'o', 'a', 'r',
                    (char) (int) Math.abs(100L), (char) (int) Math.abs(47.0F)})).append(slots[i].weaponType.getIcon()).toString());
            bodyCanvas.drawImage(weaponBitmap, 0, rowY);
            // Kept for the row hit test in onClick.
            slots[i].rowY = rowY;
        }
        bodyCanvas.setGlobalAlpha(1.0);
    }

    /**
     * Repaints only when the flag actually changes, so repeated calls with the same value queue no
     * work.
     */
    public void setHighlighted(boolean highlighted)
    {
        if (this.highlighted == highlighted)
        {
            return;
        }
        this.highlighted = highlighted;
        // Repaints without starting a slide.
        rebuild(false);
    }

    /**
     * Always reports the panel as loaded.
     */
    @Override
    public boolean isLoading()
    {
        return false;
    }

    @Override
    public int getDepth()
    {
        // Depth comes from DrawableUtil's y for this drawable.
        return DrawableUtil.getDrawableY(this);
    }

    /**
     * Releases both offscreen canvases through the platform image manager.
     */
    public void dispose()
    {
        PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(headerCanvas);
        PrivabexEngineCoreLoader.getPlatform().getImageManager().clearCanvas(bodyCanvas);
    }

    @Override
    public Rectangle getBounds()
    {
        // While collapsed, only the panel area is hit-tested, so the empty strip region takes no
        // clicks.
        return expanded ? fullBounds : bodyBounds;
    }

    @Override
    public int getHeight()
    {
        return height;
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    @Override
    public int getX()
    {
        // Right-aligned with a 6 px margin. Example: viewport x 0, width 1280 and panel width 120
        // give x = 1280 - 126 = 1154.
        return PrivabexEngineCoreLoader.getInstance().getViewportX() + (PrivabexEngineCoreLoader.getInstance().getViewportWidth() - (width + 6));
    }

    @Override
    public int getY()
    {
        // Bottom-aligned with a 12 px margin. Example: viewport y 0, height 720 and panel height
        // 220 give y = 720 - 232 = 488.
        return PrivabexEngineCoreLoader.getInstance().getViewportY() + (PrivabexEngineCoreLoader.getInstance().getViewportHeight() - (height + 12));
    }

    /**
     * Each call advances the slide one step and recopies the strip into headerCanvas. Nothing
     * happens when there is no slide or it has finished.
     */
    public void updateTransition()
    {
        if (slideTransition == null || slideTransition.isFinished())
        {
            return;
        }

        slideTransition.advance();
        drawHeader();
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    /**
     * Queues a full repaint on the engine's task queue instead of painting now. The expanded,
     * highlighted and disabled flags are read when the task runs, not when rebuild is called. With
     * animate set, the task also starts a slide toward the current expanded state.
     */
    public void rebuild(final boolean animate)
    {
        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback()
        {
            @Override
            public void perform()
            {
                // Clears the composed canvas first; drawPanel and drawHeader then rebuild it in
                // order.
                CanvasDrawer.clearCanvas(headerCanvas);

                // Rows must be painted before drawHeader copies them into the strip.
                drawWeaponSlots();
                drawPanel();
                // No strip view is drawn before the first slide exists, so the strip stays empty
                // until the first animated expand.
                if (slideTransition != null)
                {
                    // This uses the old slide value. A slide created below is shown by later
                    // updateTransition calls.
                    drawHeader();
                }
                lastUpdateTime = System.currentTimeMillis();

                if (animate)
                {
                    final int name = player.getSortedWeapons(false).size();

                    // Starts an opening slide only from a closed state, meaning no slide yet or
                    // one at 0. Any other state keeps the slide already running.
                    if (expanded && (slideTransition == null || slideTransition.getValue() == 0))
                    {
                        // Runs from 0 to the full height of the rows, e.g. 2 weapons × 40 px = 80.
                        // The third argument is (int)((9 - count) * 2.232), which gives 15 for two
                        // weapons and 13 for three.
                        slideTransition = new TransitionOld(0, rowHeight * name, (int)((9 - name) * 2.232f), 0, Easing.QUART_OUT);
                    }
                    else if (!expanded && slideTransition != null && slideTransition.getValue() != 0)
                    {
                        // The closing slide starts from the current value and runs back to 0, so
                        // collapsing part-way through an opening continues from the same position.
                        slideTransition = new TransitionOld((int) slideTransition.getValue(), 0, (int)((9 - name) * 2.232f), 0, Easing.QUART_OUT);
                    }
                }
            }
        });
    }

    /**
     * Copies headerCanvas to the screen, adding ammoInfo while the player is drawing or
     * holstering. Nothing is drawn while the tutorial check below blocks the panel.
     */
    @Override
    public void draw(final ICanvas canvas, final int translateX, final int clientWidth, final Rectangle clipRegion, final int clientHeight, final int clientX)
    {
        // stay hidden until the required tutorial steps are completed
        if (MapScreen.shouldShowTutorial() && (MapScreen.getEngineConfig().touchMode
                && (!MapScreen.getInstance().getDialog().getSecondAsset().isDismissed() || !MapScreen.getInstance().getDialog().getFifthAsset().isDismissed())
                || !MapScreen.getEngineConfig().touchMode
                && (!MapScreen.getInstance().getDialog().getThirdAsset().isDismissed() || !MapScreen.getInstance().getDialog().getFourthAsset().isDismissed())))
        {
            // Only checked while the tutorial is shown. Because && binds tighter than ||, touch
            // mode needs the second and fifth dialog assets dismissed, and other modes need the
            // third and fourth. blocked goes into the identity, so hiding and showing change it.
            blocked = true;
            return;
        }
        blocked = false;

        final boolean shouldShowAmmo = shouldShowAmmo();
        // The panel is dimmed to 0.4 while the ammo row is shown, and drawn fully opaque
        // otherwise.
        CanvasDrawer.drawCanvasWithOpacity(headerCanvas, canvas, translateX, clientWidth, clipRegion, shouldShowAmmo ? 0.4 : 1.0);
        if (shouldShowAmmo)
        {
            // ammoInfo is drawn at fixed offsets of 20 and 295 from the position arguments.
            ammoInfo.draw(canvas, translateX + 20, clientWidth + 295, clipRegion, clientHeight, clientX);
        }
    }

    /**
     * Builds the identity from lastUpdateTime, blocked and the ammo flag, each followed by a fixed
     * separator. While ammoInfo is shown, its own identity is appended too. Any redraw, tutorial
     * block or ammo-display change therefore changes the string.
     */
    @Override
    public void appendIdentity(final StringBuilder resultBuilder)
    {
        final boolean shouldShowAmmo = shouldShowAmmo();
        resultBuilder.append(lastUpdateTime);
        resultBuilder.append(new String(new char[]{(char) Math.abs(95)}));
        resultBuilder.append(blocked);
        resultBuilder.append(new String(new char[]{(char) (int) Math.abs(95L)}));
        resultBuilder.append(shouldShowAmmo);
        resultBuilder.append(new String(new char[]{(char) Math.abs(95)}));

        if (shouldShowAmmo)
        {
            ammoInfo.appendIdentity(resultBuilder);
        }
    }

    /**
     * Coordinates are compared against the panel's own layout: the strip runs from 0 up to
     * headerHeight and the panel lies below it. The method returns true for every click, so each
     * click routed here counts as handled.
     */
    @Override
    public boolean onClick(final int clickX, final int clickY)
    {
        if (clickY < headerHeight)
        {
            // Clicks over a closed strip are consumed without effect.
            if (!expanded)
            {
                return true;
            }

            // Clicks to the right of the slot column close the strip.
            if (clickX >= bodyWidth)
            {
                expanded = false;
                rebuild(true);
                return true;
            }

            // Row clicks are ignored while disabled, and the strip stays open.
            if (disabled)
            {
                return true;
            }

            // The hit test is strict on both edges. With rowY 40 and rowHeight 40, y values 41 to
            // 79 match, but 40 and 80 match no row. Rows do not overlap, so at most one row
            // matches.
            for (int i = 0; i < slots.length; i++)
            {
                if (clickY > slots[i].rowY && clickY < slots[i].rowY + rowHeight)
                {
                    final WeaponType weaponType = slots[i].weaponType;
                    if (player.hasWeapon(weaponType))
                    {
                        // An owned weapon is equipped directly.
                        player.setWeapon(weaponType);
                    }
                    else if (autoBuyEnabled)
                    {
                        // The weapon is added now, and equipping is deferred to a task queued
                        // after this click.
                        player.addWeapon(weaponType);
                        PrivabexEngineCoreLoader.getInstance().enqueueTask(new Callback()
                        {
                            @Override
                            public void perform()
                            {
                                player.setWeapon(weaponType);
                            }
                        });
                    }
                    // Any row click closes the strip, even when the weapon was neither owned nor
                    // added.
                    expanded = false;
                    rebuild(true);
                }
            }
        }
        else if (clickY > headerHeight && clickY <= headerBounds.getHeight() + bodyBounds.getHeight())
        {
            // The panel area is y just below headerHeight down to the panel bottom; a click at
            // exactly headerHeight falls in neither branch. x 95 splits the panel into a left part
            // and a right part.
            if (clickX >= 95)
            {
                // A click at exactly x 95 is consumed with no effect. Toggling is also refused
                // while the tutorial is shown or while the player is dead or dying.
                if (clickX > 95 && !MapScreen.shouldShowTutorial() && !player.isDead() && !player.isDyingOrDead())
                {
                    expanded = !expanded;
                    rebuild(true);
                }
            }
            else
            {
                // Left of 95 the click first collapses an open strip. It draws or holsters the
                // weapon only when the strip is already collapsed.
                if (expanded)
                {
                    expanded = false;
                    rebuild(true);
                }
                else
                {
                    // Runs only when the strip is already closed.
                    MapScreen.getInstance().runDefaultPlayerTurn();
                }
            }
        }
        // Clicks outside both areas are consumed too.
        return true;
    }

    /**
     * Only stores the flag. Call rebuild to repaint the panel and to slide the strip.
     */
    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    /**
     * Only stores the flag. Row clicks check it right away, but rows are drawn faded only after
     * the next rebuild.
     */
    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    /**
     * One strip row: its weapon type and the y of its top edge in bodyCanvas, set by
     * drawWeaponSlots.
     */
    private static class WeaponSlot
    {

        private int rowY;
        private WeaponType weaponType;

        public WeaponSlot(final WeaponType weaponType)
        {
            this.weaponType = weaponType;
        }
    }
}
