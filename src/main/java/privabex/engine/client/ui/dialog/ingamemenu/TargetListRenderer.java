/*
 * Draws a list of targets onto one canvas once the image manager hands over its loaded bitmaps,
 * keyed by path. perform gives each target a 40-pixel row with an alternating gradient background,
 * an optional exclusivity marker and a small icon. When a target has a country code, a flag is
 * loaded asynchronously, and the row's name and shortcut text are passed on to a
 * TargetActionPrompt. Each row's rectangle is stored with a click callback, which the canvas
 * element's hit handler uses to route clicks to the target listener. A zero-size hit test works as
 * a redraw request, and late flag loads use it after drawing. The element reaches the supplied
 * callback at the end of perform, possibly before any flag has arrived.
 */
package privabex.engine.client.ui.dialog.ingamemenu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.camera.ScreenSlot;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.GameLoop;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.TextUtils;

/**
 * Keeps everything a list render needs until the bitmaps are ready, then does all the drawing in
 * one perform call.
 */
final class TargetListRenderer implements ImageManager.ImageMultiCallback {
    /**
     * Elements are cast to TargetInfo one by one; row i is drawn at y = 40 * i in list order.
     */
    final List targets;
    /**
     * Canvas size in pixels; rows past the height are still laid out and registered for clicks.
     */
    final int width;
    final int height;
    /**
     * When true, rows with an out-of-commission timestamp get their own gradient, and a pending
     * recovery no longer dims a row.
     */
    final boolean restricted;
    /**
     * Only the values are read; each value is a Set that is searched for a target's profile id to
     * decide whether the row is exclusive.
     */
    final Map exclusiveSets;
    final MissionDialog.TargetClickListener targetClickListener;
    final HumanPlayer player;
    final CallbackParam callback;

    /**
     * Stores each argument as given, so the list and maps are shared by reference with the caller
     * and are read only later, when perform runs.
     */
    TargetListRenderer(List targets, int width, int height, boolean restricted, Map exclusiveSets, MissionDialog.TargetClickListener targetClickListener, HumanPlayer player, CallbackParam callback) {
        this.targets = targets;
        this.width = width;
        this.height = height;
        this.restricted = restricted;
        this.exclusiveSets = exclusiveSets;
        this.targetClickListener = targetClickListener;
        this.player = player;
        this.callback = callback;
    }

    /**
     * Runs once with the loaded bitmaps. It looks up the fixed images it needs and creates the
     * canvas and its element. It then draws each row and queues the flag loads, and finally hands
     * the element to callback.
     */
    @Override
    public void perform(Map<String, PlatformBitmap> bitmapMap) {
        // Debug trace that includes the number of targets about to be drawn.
        Log.debug(new String(new char[]{(char) (int) Math.abs(65.0F), 'd', (char) (int) Math.abs(100.0),
                (char) (int) Math.abs(105L), 'n', (char) (int) Math.abs(103.0), ' '}) + targets.size()
                + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F), 'a',
                (char) (int) Math.abs(114L), 'g', 'e', 't', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0),
                (char) Math.abs(116), 'o', (char) (int) Math.abs(32.0), (char) Math.abs(116), 'a',
                (char) (int) Math.abs(114L), (char) Math.abs(103), 'e', (char) (int) Math.abs(116.0), 's',
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(115L), (char) Math.abs(116)}));

        // The seven lookups below use fixed path keys, so each of these images must be in the map.
        // The small bullet and the exclusive marker are drawn here, and the other five are passed
        // to every TargetActionPrompt.
        PlatformBitmap bulletGlyph = bitmapMap.get(new String(new char[]{(char) Math.abs(47), (char) Math.abs(103), (char) (int) Math.abs(102L),
                (char) Math.abs(120), '/', 'b', 'e', (char) (int) Math.abs(101L), 'f', (char) (int) Math.abs(95.0F),
                '2', (char) (int) Math.abs(53.0), (char) Math.abs(46), (char) Math.abs(112), 'n', (char) Math.abs(103)}));
        PlatformBitmap bulletAlmostGlyph = bitmapMap.get(new String(new char[]{'/', 'g', 'f', (char) (int) Math.abs(120L), (char) (int) Math.abs(47.0),
                'm', 'e', 'n', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(115.0F), '/', 'h',
                (char) (int) Math.abs(105.0F), (char) (int) Math.abs(103.0F), 'h', (char) (int) Math.abs(115.0),
                (char) (int) Math.abs(99.0), 'o', 'r', (char) Math.abs(101), (char) (int) Math.abs(95.0), 'r',
                (char) (int) Math.abs(101L), 's', 'p', (char) Math.abs(101), (char) (int) Math.abs(99.0F),
                (char) Math.abs(116), 'i', (char) (int) Math.abs(99L), (char) Math.abs(111), 'n', (char) Math.abs(46),
                'p', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L)}));

        // This glyph is the row icon, and its height also centres the marker, the icon and the
        // flag anchor vertically in a row.
        PlatformBitmap bulletSmallGlyph = bitmapMap.get(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0),
                (char) (int) Math.abs(102L), (char) Math.abs(120), (char) Math.abs(47), 'm',
                (char) (int) Math.abs(101.0), (char) (int) Math.abs(110L), 'u', 's', (char) Math.abs(47), 'h',
                (char) (int) Math.abs(105L), 'g', 'h', (char) Math.abs(115), (char) (int) Math.abs(99.0), 'o',
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0), '_', (char) (int) Math.abs(97.0F),
                (char) Math.abs(118), (char) Math.abs(97), (char) Math.abs(116), (char) Math.abs(97),
                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(95.0F), (char) Math.abs(115),
                (char) (int) Math.abs(105.0F), (char) Math.abs(108), (char) (int) Math.abs(104.0F),
                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0F), (char) Math.abs(101),
                (char) Math.abs(116), 't', (char) Math.abs(101), (char) (int) Math.abs(46L),
                (char) (int) Math.abs(112.0), 'n', (char) Math.abs(103)}));

        PlatformBitmap iconBackground = bitmapMap.get(new String(new char[]{'/', (char) Math.abs(103), (char) (int) Math.abs(102.0),
                (char) (int) Math.abs(120L), (char) (int) Math.abs(47.0F), 'd', (char) Math.abs(105),
                (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(111L), (char) (int) Math.abs(103L),
                (char) (int) Math.abs(47.0), (char) (int) Math.abs(105.0F), (char) Math.abs(116), (char) Math.abs(101),
                'm', 's', (char) (int) Math.abs(47.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0),
                (char) (int) Math.abs(101L), 'm', (char) (int) Math.abs(95.0F), (char) (int) Math.abs(115.0F), 'm', 'a',
                'l', (char) (int) Math.abs(108L), (char) Math.abs(95), (char) (int) Math.abs(100L), 'r', 'u', 'g',
                (char) (int) Math.abs(115.0), '.', (char) (int) Math.abs(112.0), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(103.0F)}));
        PlatformBitmap iconHover = bitmapMap.get(new String(new char[]{'/', 'g', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0F),
                (char) (int) Math.abs(47.0F), (char) (int) Math.abs(100L), (char) (int) Math.abs(105L),
                (char) Math.abs(97), 'l', (char) (int) Math.abs(111L), (char) (int) Math.abs(103L), (char) Math.abs(95),
                (char) (int) Math.abs(105.0), 'c', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(115L), (char) (int) Math.abs(47.0), (char) Math.abs(102), (char) Math.abs(105),
                (char) (int) Math.abs(114L), (char) (int) Math.abs(115L), (char) Math.abs(116),
                (char) (int) Math.abs(95.0F), 'a', (char) (int) Math.abs(105.0), 'd', '_', (char) Math.abs(50),
                (char) Math.abs(56), '.', 'p', (char) Math.abs(110), (char) Math.abs(103)}));

        PlatformBitmap iconEncyclopedia = bitmapMap.get(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0F), 'f', 'x', '/',
                (char) (int) Math.abs(100.0F), 'i', 'a', (char) Math.abs(108), (char) (int) Math.abs(111L),
                (char) (int) Math.abs(103.0F), (char) Math.abs(95), 'i', (char) (int) Math.abs(99.0F), 'o',
                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(47.0F),
                (char) (int) Math.abs(99.0F), 'h', (char) (int) Math.abs(97.0F), 'l', 'k', 'o', (char) Math.abs(117),
                't', 'l', 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0F),
                (char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0F), 'n', (char) (int) Math.abs(103.0F)}));
        PlatformBitmap exclusiveMarker = bitmapMap.get(new String(new char[]{(char) Math.abs(47), 'g', 'f', (char) (int) Math.abs(120.0),
                (char) Math.abs(47), (char) (int) Math.abs(100.0), (char) (int) Math.abs(105.0F),
                (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F), 'o', (char) (int) Math.abs(103L), '_',
                (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0), (char) Math.abs(111), (char) Math.abs(110),
                (char) (int) Math.abs(115L), '/', 'o', 'n', (char) (int) Math.abs(108L), 'i',
                (char) (int) Math.abs(110.0F), 'e', 'p', (char) (int) Math.abs(97L), (char) Math.abs(110),
                (char) (int) Math.abs(101L), (char) (int) Math.abs(108L), (char) (int) Math.abs(95L), 'm',
                (char) (int) Math.abs(105L), (char) (int) Math.abs(115L), (char) Math.abs(115),
                (char) (int) Math.abs(105L), (char) (int) Math.abs(111L), (char) (int) Math.abs(110L),
                (char) (int) Math.abs(95.0), 'a', (char) (int) Math.abs(114L), 'r', 'o', (char) (int) Math.abs(119.0F),
                '.', 'p', 'n', (char) (int) Math.abs(103.0)}));
        // One canvas is shared by every row, by the prompts and by the flag callbacks that run
        // after perform has returned.
        final ICanvas renderer = CanvasDrawer.createCanvas(width, height);

        // Maps each row rectangle to the callback for that row. Rows sit in separate 40-pixel
        // bands that only meet at their edges, so the unordered HashMap iteration has little
        // effect on which entry a click matches.
        final Map targetRects = new HashMap<>();
        final LayoutElement.CanvasElement element = new LayoutElement.CanvasElement(renderer);

        // The same handler serves both clicks and redraw requests, told apart by the size of the
        // rectangle it receives.
        element.setHitHandler(new Mapper<LayoutElement.IntRect, Boolean>() {

            @Override
            public Boolean perform(LayoutElement.IntRect rect) {
                // A rectangle with both extents zero is a redraw request, as sent by hitTest(0, 0,
                // 0, 0) after a flag is drawn. It invalidates the element and reports no hit.
                if (rect.extentX == 0 && rect.extentY == 0) {
                    element.invalidate();
                    return Boolean.FALSE;
                }
                // Walks the stored rows and stops at the first rectangle that holds the click
                // point.
                for(Iterator j = targetRects.entrySet().iterator(); j.hasNext(); ) {
                    Map.Entry target = (Map.Entry) j.next();
                    // The click is tested as a 1 by 1 rectangle at the origin. The matching row's
                    // callback then receives the rectangle's extents as its Position.
                    if(((Rectangle) target.getKey()).containsRectangle(rect.originX, rect.originY, 1, 1)) {
                        ((CallbackParam) target.getValue()).perform(new Position(rect.extentX, rect.extentY));
                        break;
                    }
                }
                // Any non-empty rectangle reports TRUE, even when no row contained it.
                return Boolean.TRUE;
            }
        });

        // Each pass fills one row band, registers its click area, draws its marker, icon and flag,
        // and creates its prompt.
        for(int i = 0; i < targets.size(); i ++) {
            final TargetInfo target = (TargetInfo) targets.get(i);
            // Resets the opacity, because a previous row or prompt may have left it at 0.5 for a
            // dimmed row.
            renderer.setGlobalAlpha(1.0);
            // A plain fill style is set first; setFillPaint below then replaces it with this row's
            // gradient.
            renderer.setFillStyle(new String(new char[]{(char) (int) Math.abs(114.0), (char) (int) Math.abs(103.0F),
                    (char) (int) Math.abs(98.0F), 'a', (char) (int) Math.abs(40.0), (char) (int) Math.abs(48.0F), ',',
                    ' ', (char) (int) Math.abs(48.0), (char) (int) Math.abs(44.0), (char) (int) Math.abs(32L), '0',
                    (char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(48.0), (char) Math.abs(41)}));
            // Rows are 40 pixels tall with no gap. For example, i = 3 gives rowStart 120 and a
            // band from y 120 to 160.
            int rowStart = 0 + i * 40;
            // A vertical gradient across the row's own band, so every row shades the same way from
            // top to bottom.
            ICanvas.CanvasGradientApi gradient = renderer.createLinearGradient(0, rowStart, 0, rowStart + 40);

            // The background alternates between odd and even rows. A separate pair of stops marks
            // targets out of commission when the list is restricted.
            if(i % 2 == 1) {
                if(target.getOutOfCommissionExpiryTimestamp() != 0 && restricted) {
                    gradient.addColorStop(0, new String(new char[]{(char) (int) Math.abs(35L), (char) (int) Math.abs(51L),
                            (char) (int) Math.abs(56.0F), (char) (int) Math.abs(49.0F), (char) Math.abs(102), '1',
                            (char) (int) Math.abs(102.0)}));
                    gradient.addColorStop(1, new String(new char[]{(char) (int) Math.abs(35.0), (char) (int) Math.abs(52.0F),
                            (char) Math.abs(52), '2', 'b', (char) Math.abs(50), (char) (int) Math.abs(98L)}));
                } else {
                    gradient.addColorStop(0, new String(new char[]{'#', (char) (int) Math.abs(50.0F), (char) (int) Math.abs(52.0),
                            (char) (int) Math.abs(50L), (char) (int) Math.abs(52.0F), '2', (char) (int) Math.abs(52L)}));
                    gradient.addColorStop(1, new String(new char[]{(char) (int) Math.abs(35.0), '3', '0', (char) (int) Math.abs(51.0),
                            (char) (int) Math.abs(48.0F), (char) (int) Math.abs(51.0F), (char) (int) Math.abs(48.0)}));
                }
            } else {
                if(target.getOutOfCommissionExpiryTimestamp() != 0 && restricted) {
                    gradient.addColorStop(0, new String(new char[]{'#', '1', '4', (char) (int) Math.abs(48.0), '0', (char) Math.abs(48),
                            (char) Math.abs(48)}));
                    gradient.addColorStop(1, new String(new char[]{'#', (char) (int) Math.abs(50L), (char) (int) Math.abs(53.0F), '1', '1',
                            '1', (char) (int) Math.abs(49.0F)}));
                } else {
                    gradient.addColorStop(0, new String(new char[]{'#', (char) (int) Math.abs(48L), (char) Math.abs(48),
                            (char) (int) Math.abs(48.0), '0', '0', '0'}));
                    gradient.addColorStop(1, new String(new char[]{(char) (int) Math.abs(35.0F), (char) (int) Math.abs(49.0F),
                            (char) (int) Math.abs(53.0), (char) Math.abs(49), '5', '1', '5'}));
                }
            }

            // The fillRect below paints with this gradient, not with the earlier fill style.
            renderer.setFillPaint(gradient);


            // A target is exclusive if any set in exclusiveSets contains its profile id. The
            // search stops at the first match, and an empty map leaves it false.
            boolean exl = false;
            Iterator j = exclusiveSets.values().iterator();
            while(j.hasNext()) {
                Set set = (Set) j.next();
                if(set.contains(target.getProfileId())) {
                    exl = true;
                    break;
                }
            }

            // Exclusive rows shift 20 pixels right to leave room for the marker drawn at x = 5.
            int offset = exl ? 20 : 0;

            int padding = 2 + offset;
            // Both kinds of row end 2 pixels from the right edge. On a 300-wide canvas an
            // exclusive row fills from x 22 with width 276, and a normal row fills from x 2 with
            // width 296. Both end at 298.
            renderer.fillRect(padding, rowStart, renderer.getWidth() - (offset + 4),  40);

            if(target != null) {
                // The click rectangle starts at the filled x but uses width getWidth() - 4
                // whatever the offset. On a 300-wide canvas an exclusive row's click area runs
                // from x 22 to 318.
                targetRects.put(new Rectangle(padding, rowStart, renderer.getWidth() - 4, 40), new CallbackParam<Position>() {
                    @Override
                    public void perform(Position relative) {
                        // The listener gets the target and the Position rounded to whole pixels.
                        targetClickListener.targetSelected(target, relative.getRoundedX(), relative.getRoundedY());
                    }
                });

                // строка тусклая, если цель ещё недоступна или это сам игрок
                final boolean dimmed = (!restricted && target.getRecoveringExpiryTimestamp() > System.currentTimeMillis()) || target.getProfileId() == player.getEntityId();

                // A recovery timestamp that is set but already in the past is only logged, with
                // the overdue time in minutes. Integer division happens before Math.round, so an
                // overdue time of 150000 ms logs 2.
                if(target.getRecoveringExpiryTimestamp() > 0L && target.getRecoveringExpiryTimestamp() < System.currentTimeMillis()) {
                    Log.debug(new String(new char[]{(char) Math.abs(79), (char) (int) Math.abs(117.0F), 't',
                            (char) (int) Math.abs(45L), 'o', (char) Math.abs(102), '-', (char) (int) Math.abs(99.0F),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(109.0F), 'm', (char) Math.abs(105),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0), 'i', 'o',
                            (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(116.0),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(109.0), 'e', (char) (int) Math.abs(115L),
                            't', 'a', (char) Math.abs(109), (char) (int) Math.abs(112.0F), (char) Math.abs(32),
                            (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
                            (char) Math.abs(115), (char) (int) Math.abs(101.0), (char) (int) Math.abs(116L),
                            (char) Math.abs(32), 'f', 'o', (char) (int) Math.abs(114.0), (char) Math.abs(32),
                            (char) (int) Math.abs(112.0), (char) Math.abs(114), (char) Math.abs(111), 'f',
                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
                            (char) Math.abs(32), (char) (int) Math.abs(91L)}) + target.getName()
                            + new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(32.0F), 'b',
                            (char) (int) Math.abs(117.0F), 't', (char) (int) Math.abs(32.0F), 'i', 's',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(108.0F), 'e',
                            (char) (int) Math.abs(115.0F), 's', ' ', (char) Math.abs(116), 'h',
                            (char) (int) Math.abs(97.0), (char) (int) Math.abs(110.0F), ' ', 'c', 'u',
                            (char) (int) Math.abs(114.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(101), 'n',
                            't', ' ', (char) (int) Math.abs(116L), (char) (int) Math.abs(105L), (char) Math.abs(109),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(40)})
                            + target.getRecoveringExpiryTimestamp() + new String(new char[]{' ', (char) (int) Math.abs(118L),
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(46L), (char) (int) Math.abs(32.0F)})
                            + System.currentTimeMillis() + new String(new char[]{')', (char) Math.abs(44), ' ',
                            (char) (int) Math.abs(100L), (char) Math.abs(105), 'f', (char) Math.abs(102), 'e',
                            (char) (int) Math.abs(114L), 'e', 'n', 'c', (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(32.0), (char) Math.abs(105), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(32L)}) + Math.round((System.currentTimeMillis() - target.getRecoveringExpiryTimestamp()) / 60000L)
                            + new String(new char[]{' ', (char) (int) Math.abs(109.0), 'i', 'n',
                            (char) (int) Math.abs(117.0), 't', (char) (int) Math.abs(101L),
                            (char) (int) Math.abs(115.0F)}));
                }

                // The marker's y is centred using the small glyph's height, not its own. With a
                // glyph 24 high, it sits 8 pixels below rowStart.
                if(exl) {
                    renderer.drawImage(
                            exclusiveMarker,
                            5.0,
                            (40 - bulletSmallGlyph.getHeight()) / 2 + 0 + rowStart);
                }

                // Dimmed rows draw the icon, and any later flag, at half opacity.
                renderer.setGlobalAlpha(dimmed ? 0.5 : 1.0);
                // The icon sits at x 8, or at x 28 when the row is exclusive.
                final int iconX = offset + 8;
                // Centres the small glyph in its 40-pixel row. A height of 24 puts it at rowStart
                // + 8.
                final int iconY = (40 - bulletSmallGlyph.getHeight()) / 2 + 0 + rowStart;
                renderer.drawImage(bulletSmallGlyph, iconX, iconY);


                // The flag is only fetched when a country code is present and not blank.
                if (!TextUtils.isBlank(target.getCountryCode())) {
                    // The image path is built from the image manager's base path, a fixed folder,
                    // the lower-cased country code and a fixed suffix. Locale.ENGLISH keeps the
                    // lower-casing independent of the device locale.
                    final String imgPath = MapScreen.getGameEngine().getImageManager().getImagesPath()
                            + new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(109.0), 'e',
                            (char) Math.abs(110), (char) (int) Math.abs(117.0F), (char) Math.abs(115), '/',
                            (char) Math.abs(102), 'l', (char) (int) Math.abs(97.0), (char) Math.abs(103),
                            (char) (int) Math.abs(115.0), (char) Math.abs(47)}) + target.getCountryCode().toLowerCase(Locale.ENGLISH)
                            + new String(new char[]{'.', (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(103L)});

                    // The glyph size is captured now so the async callback can anchor the flag to
                    // the icon's lower-right corner.
                    final int texW = bulletSmallGlyph.getWidth();

                    final int texH = bulletSmallGlyph.getHeight();

                    // The load finishes later, possibly after perform has returned and the element
                    // has gone to the caller.
                    MapScreen.getGameEngine().getImageManager().loadImage(imgPath, new ImageManager.ImageLoadCallback() {
                        @Override
                        public void onImageLoaded(final PlatformBitmap bitmap) {
                            // If the canvas has been released, the flag is disposed of straight
                            // away and nothing is drawn.
                            if(renderer.isReleased()) {
                                MapScreen.getGameEngine().getImageManager().disposeImage(bitmap);
                                return;
                            }
                            // Debug trace naming the target whose flag is being drawn.
                            Log.debug(new String(new char[]{(char) Math.abs(65), 'd', (char) (int) Math.abs(100L), 'i', 'n',
                                    (char) (int) Math.abs(103L), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(102.0F), (char) Math.abs(108), (char) Math.abs(97), 'g',
                                    (char) (int) Math.abs(32.0F), (char) (int) Math.abs(116.0F), 'o', ' ',
                                    (char) (int) Math.abs(97.0F), (char) Math.abs(118), 'a', 't', (char) Math.abs(97),
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0), ' ',
                                    (char) (int) Math.abs(112L), (char) (int) Math.abs(114L), 'o',
                                    (char) (int) Math.abs(102.0), (char) (int) Math.abs(105L),
                                    (char) (int) Math.abs(108L), (char) (int) Math.abs(101.0), ' ',
                                    (char) (int) Math.abs(91.0F)}) + target.getName()
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
                            // Alpha is set again because the canvas state at callback time may
                            // have been left by another row or prompt.
                            renderer.setGlobalAlpha(dimmed ? 0.5 : 1.0);
                            // The flag overlaps the icon's lower-right corner by 85% of its own
                            // size. With texW 24 and a flag 20 wide, it starts at iconX + 7 and
                            // ends 3 pixels past the icon.
                            renderer.drawImage(bitmap,
                                    iconX + texW - bitmap.getWidth() * 0.85,
                                    iconY + texH - bitmap.getHeight() * 0.85);

                            // Sends the zero-size hit test that the handler treats as a request to
                            // invalidate the element and show the flag.
                            element.hitTest(0, 0, 0, 0);
                            // освободить картинку через 5 секунд
                            MapScreen.getGameEngine().createGameLoop(new GameLoop.LoopTask() {
                                // The scheduled task disposes of the flag bitmap after it has been
                                // drawn into the canvas.
                                @Override
                                public void run(GameLoop loop) {
                                    MapScreen.getGameEngine().getImageManager().disposeImage(bitmap);
                                }
                            }).setSpeed(5000);
                        }
                    });
                }

                // The shortcut text comes from the default screen slot's priority and name, so it
                // is the same for every row.
                ScreenSlot defaultSlot = ScreenSlot.DEFAULT;

                // The priority comes first, then a fixed separator, then the slot name.
                String shortcutKey = defaultSlot.getPriority() + new String(new char[]{(char) (int) Math.abs(112.0F), (char) (int) Math.abs(116.0F),
                        (char) (int) Math.abs(32.0F)}) + defaultSlot.getName();

                // Names up to 12 characters are used as they are. Longer names are passed to
                // truncateWithEllipsis with a limit of 13.
                String nameStr = target.getName().length() > 12 ? TextUtils.truncateWithEllipsis(target.getName(), 13) : target.getName();

                // Moves the text start 47 pixels past the icon offset: x 47 for normal rows and x
                // 67 for exclusive ones.
                offset += 47;
                // The prompt receives the row's target, its dim flag, both strings, the x offset,
                // the row index, five of the bitmaps and the element, and it draws on the same
                // canvas.
                TargetActionPrompt directPrompt = new TargetActionPrompt(this, renderer, target, renderer, dimmed, shortcutKey, nameStr, offset, i, bulletAlmostGlyph, iconHover, iconEncyclopedia, bulletGlyph, iconBackground, element);
                // The name, the shortcut text and the prompt go to measureTextOn on this canvas.
                CanvasDrawer.measureTextOn(renderer, nameStr, shortcutKey, directPrompt);

            }
        }
        // The element is handed over once every row is queued, and flags that load later refresh
        // it through the zero-size hit test.
        callback.perform(element);
    }
}
