/*
 * Builds a dialog whose canvas holds one titled frame per item: always the player's profile, plus
 * the home and the first car when present, optionally followed on the right by an external
 * element. Construction runs through callbacks. The country flag, or a dummy image, loads first,
 * then all item images. After that the frames are drawn, the layout is set, and 200 ms later the
 * listener receives the finished dialog. Callers position and show the dialog from that listener.
 */
package privabex.engine.client.ui.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.StringUtil;

/**
 * Dialog showing the profile, home and car of a highscore entry.
 */
public class HighscoreProfile extends GenericDialog {

    /**
     * Shared by all columns and freed in release.
     */
    ICanvas canvas;

    public HighscoreProfile(final HighscoreList.Highscore highscore, final CallbackParam<HighscoreProfile> panelRenderedListener) {
        // Builds the dialog with no external content on the right.
        this(highscore, panelRenderedListener, null);
    }

    public HighscoreProfile(final HighscoreList.Highscore highscore, final CallbackParam<HighscoreProfile> panelRenderedListener, final Element.ElementContainer externalRight) {
        super(null, false, false, true);

        this.setPaddingTop(0);
        setAutoClose(true);

        // The profile column always exists; a non-empty car list and a home each add one more.
        // Only the first car is shown.
        int columns = 1;
        if (highscore.getCars() != null && !highscore.getCars().isEmpty()) {
            columns++;
        }
        if (highscore.getHome() != null) {
            columns++;
        }

        int panelWidth = 157;
        int gap = 15;
        int panelHeight = 145;

        // For example, profile, car and home with no external element give 3 * 157 + 2 * 15 = 501
        // pixels wide by 145 high.
        canvas = ICanvasUtil.createCanvas(columns * panelWidth + (columns - 1) * gap + (externalRight != null ? externalRight.getWidth() : 0), panelHeight);

        ImageManager imageManager = PrivabexEngineCore.getPlatform().getImageManager();
        // An empty country code loads a dummy image instead, so the same callback path runs either
        // way.
        imageManager.loadUnmanagedImage(!StringUtil.isEmpty(highscore.getCountryCode()) ? PrivabexEngineCore.getPlatform().getImageManager().getImagesPath() + "/menus/flags/" + highscore.getCountryCode().toLowerCase(Locale.ENGLISH) + ".png" : PrivabexEngineCore.getPlatform().getImageManager().getImagesPath() + "/dummy.png", new ImageManager.ImageCallback() {

            @Override
            public void perform(final PlatformBitmap flag) {
                VehicleType car1 = highscore.getCars() != null && !highscore.getCars().isEmpty() ? highscore.getCars().get(0) : null;
                // Car icons are looked up under the dialog items folder, while the home icon path
                // is used as returned.
                String imageItemCar1 = car1 != null ? "/gfx/dialog/items/" + car1.getIconItemBig() : null;
                Property home = highscore.getHome();
                String imageItemHome = home != null ? home.getIconItemBig() : null;

                List<String> panelImageList = new ArrayList<>();

                panelImageList.add("/gfx/dialog/profile/avatar_nopicture.png");
                if (imageItemCar1 != null) {
                    panelImageList.add(imageItemCar1);
                }
                if (imageItemHome != null) {
                    panelImageList.add(imageItemHome);
                }

                Map<String, PlatformBitmap> panelImages = new HashMap<>();

                PrivabexEngineCore.getPlatform().getImageManager().onReady(panelImageList, new ImageManager.ImageMultiCallback() {

                    @Override
                    public void perform(Map<String, PlatformBitmap> images) {
                        // index counts only the columns drawn, so each frame takes the next slot;
                        // without a home, the car lands at x 172 instead of 344.
                        int index = 0;
                        int framePaddingTop = 25;

                        // draw profile
                        int posXProfile = index++ * (panelWidth + gap);
                        ProfileOverviewPanel.drawTitledFrameWithCallback(canvas, posXProfile, 0, panelWidth, panelHeight, highscore.getName(), images.get("/gfx/dialog/profile/avatar_nopicture.png"), framePaddingTop, null, null);

                        // The flag is drawn and released only when a country code exists; the
                        // dummy image is released here without being drawn.
                        if (!StringUtil.isEmpty(highscore.getCountryCode())) {
                            // Puts the flag 10 pixels into the profile frame and 20 pixels above
                            // its bottom.
                            canvas.drawImage(flag, posXProfile + 10, panelHeight - 20);

                            PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {

                                @Override
                                public void run(Timer timer) {
                                    PrivabexEngineCore.getImageManager().release(flag);

                                }
                            }).schedule(5000);
                        } else {
                            PrivabexEngineCore.getImageManager().release(flag);
                        }

                        // draw home
                        if (home != null) {
                            int posXHome = index++ * (panelWidth + gap);
                            // The home frame's content starts 55 pixels lower than the others, at
                            // 80.
                            ProfileOverviewPanel.drawTitledPanel(canvas, posXHome, 0, panelWidth, panelHeight, home.getName(), images.get(imageItemHome), framePaddingTop + 55, true, 12, null, null);
                        }

                        // draw car
                        if (car1 != null) {
                            int posXCar1 = index++ * (panelWidth + gap);
                            ProfileOverviewPanel.drawTitledFrameWithCallback(canvas, posXCar1, 0, panelWidth, panelHeight, car1.getName(), images.get(imageItemCar1), framePaddingTop, null, null);
                        }

                        HorizontalContainer hc;
                        if (externalRight == null) {
                            hc = new HorizontalContainer(new Element.CanvasElement(canvas));
                        } else {
                            // The spacer width reuses framePaddingTop, 25 pixels, the same gap
                            // that setAdditionalContent uses.
                            hc = new HorizontalContainer(new Element.CanvasElement(canvas), new Element.SpacerElement(framePaddingTop, -1), externalRight);
                        }

                        setElementLayout(hc);

                        // 200ms
                        PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {

                            @Override
                            public void run(Timer timer) {
                                panelRenderedListener.perform(HighscoreProfile.this);
                            }
                        }).schedule(200);
                    }
                }, panelImages);
            }
        });

    }

    @Override
    public void release() {
        // Releases the dialog's own resources first, then the shared canvas.
        super.release();
        PrivabexEngineCore.getPlatform().getImageManager().release(canvas);
    }

    /**
     * Replaces the whole layout: null leaves only the canvas, otherwise the content follows a
     * 25-pixel spacer.
     */
    public void setAdditionalContent(Element.ElementContainer content) {
        if (content == null) {
            setElementLayout(new HorizontalContainer(new Element.CanvasElement(canvas)));
        } else {
            setElementLayout(new HorizontalContainer(new Element.CanvasElement(canvas), new Element.SpacerElement(25, -1), content));
        }
    }

}
