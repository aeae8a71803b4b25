/*
 * Final link of the measuring chain: once the caption widths are known, it paints the whole
 * profile card onto the dialog's canvas. It clears the canvas and draws the background bar, the
 * avatar with the name and pencil, and the four stat icons. It then draws the House, Car and
 * Territory bars with their captions and the percentage. For each stat it installs a painter as
 * the matching dialog callback before firing the change, so the value is drawn at once and later
 * fire calls repaint only that box. It ends by starting a game loop that runs the completion
 * callback.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;

class ProfileCardPainter implements CallbackParam<Integer>
{
    /**
     * Back link through which the shared values are reached. nestedLabel.width is the ownership
     * caption's measured width and nestedLabel.secondLabel.width is the padded name width. The
     * caption and resourceLoad further along hold the texts, fonts, images and canvas.
     */
    final NestedLabelPainter nestedLabel;
    /**
     * Width measured for the cars caption in the small font, used to centre that caption under the
     * Car bar.
     */
    final Integer percentWidth;

    ProfileCardPainter(NestedLabelPainter nestedLabel, Integer percentWidth)
    {
        this.nestedLabel = nestedLabel;
        this.percentWidth = percentWidth;
    }

    @SuppressWarnings("boxing")
    @Override
    public void perform(Integer ownershipWidth) {
        // Each lookup key repeats a path that loadImages added to its request list, so the strings
        // here and there must stay identical for the bitmap to be found.
        PlatformBitmap moneyIcon = nestedLabel.secondLabel.caption.images.get(new String(new char[]{'/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/', 'p', 'r', 'o', 'f', 'i', 'l', 'e', '/',
                'a', 'v', 'a', 't', 'a', 'r', '.', 'p', 'n', 'g'}));
        PlatformBitmap itemIcon = nestedLabel.secondLabel.caption.images.get(new String(new char[]{'/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/', 'p', 'r', 'o', 'f', 'i', 'l', 'e', '/',
                'c', 'a', 's', 'h', '.', 'p', 'n', 'g'}));
        PlatformBitmap itemsIcon = nestedLabel.secondLabel.caption.images.get(new String(new char[]{'/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/',
                'i', 't', 'e', 'm', 's', '/', 'i', 't', 'e', 'm', '_', 's', 'm', 'a', 'l', 'l', '_', 'd', 'r', 'u', 'g', 's', '.', 'p', 'n', 'g'}));
        PlatformBitmap workersIcon = nestedLabel.secondLabel.caption.images.get(new String(new char[]{'/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/', 'p', 'r', 'o', 'f', 'i', 'l', 'e', '/',
                'r', 'e', 's', 'p', 'e', 'c', 't', '.', 'p', 'n', 'g'}));
        PlatformBitmap teamIcon = nestedLabel.secondLabel.caption.images.get(new String(new char[]{'/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/', 'p', 'r', 'o', 'f', 'i', 'l', 'e', '/',
                't', 'e', 'a', 'm', '.', 'p', 'n', 'g'}));

        PlatformBitmap progressBarImage = nestedLabel.secondLabel.caption.images.get(new String(new char[]{
                '/', 'g', 'f', 'x',
                '/', 'p', 'e', 'n',
                'c', 'i', 'l', '_',
                '3', '2', '.', 'p',
                'n', 'g'
        }));
        PlatformBitmap areaFrame = nestedLabel.secondLabel.caption.images.get(new String(new char[]{
                '/',
                'g', 'f', 'x',
                '/', 'd', 'i', 'a',
                'l', 'o', 'g', '/',
                'p', 'r', 'o', 'f',
                'i', 'l', 'e', '/',
                'a', 'r', 'e', 'a',
                'u', 'n', 'l', 'o',
                'c', 'k', 'e', 'd',
                'b', 'a', 'c', 'k',
                'g', 'r', 'o', 'u',
                'n', 'd', '.', 'p',
                'n', 'g'
        }));

        // These two keys come from ResourceLoadCallback, so they are the same home and car paths
        // that loadImages requested.
        PlatformBitmap propertyImage = nestedLabel.secondLabel.caption.images.get(nestedLabel.secondLabel.caption.resourceLoad.propertyPath);
        PlatformBitmap carImage = nestedLabel.secondLabel.caption.images.get(nestedLabel.secondLabel.caption.resourceLoad.carPath);
        ICanvas canvas = nestedLabel.secondLabel.caption.resourceLoad.canvas;

        // Clearing the full canvas first lets a re-render started from hitTest paint over an
        // earlier card with no leftovers.
        canvas.clearRect(0, 0, canvas.getWidth(),
                nestedLabel.secondLabel.caption.resourceLoad.canvas.getHeight());
        // The background covers the top 450x135 band. With no bitmap and disabled false, the call
        // reaches drawBarFull with useGradient false, so the band gets the flat border colour.
        ProfileDialog.drawBarSimple(nestedLabel.secondLabel.caption.resourceLoad.canvas,
                0, 0, 150 * 3, 45 * 3, null, false);

        // Draw avatar with the player name below it
        nestedLabel.secondLabel.caption.resourceLoad.canvas.save();
        nestedLabel.secondLabel.caption.resourceLoad.canvas.setShadowColor(ProfileDialog.labelColor);

        nestedLabel.secondLabel.caption.resourceLoad.canvas.setLineWidth(5);
        // The avatar is drawn at natural size at (25, 10); its width and height are reused below
        // to place the name.
        nestedLabel.secondLabel.caption.resourceLoad.canvas.drawImage(moneyIcon, 25, 10);

        nestedLabel.secondLabel.caption.resourceLoad.canvas.setShadowColor("rgba(0, 0, 0, 0)");
        nestedLabel.secondLabel.caption.resourceLoad.canvas.setFont("18px PrivabexImpact");
        nestedLabel.secondLabel.caption.resourceLoad.canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
        nestedLabel.secondLabel.caption.resourceLoad.canvas.setFillStyle(ProfileDialog.labelColor);
        SecondLabelLoader fontLoader = nestedLabel.secondLabel;
        fontLoader.caption.resourceLoad.canvas.setFont(fontLoader.caption.nameFont);
        // Centres the name under the avatar: the avatar centre minus half the padded name width. A
        // 100px avatar and a 135px padded width give 50 + 25 - 67 = 8.
        double nameX = moneyIcon.getWidth() / 2 + 25 - nestedLabel.secondLabel.width / 2;
        ResourceLoadCallback resourceLoad = nestedLabel.secondLabel.caption.resourceLoad;
        // With the middle baseline, the name is centred at avatar height + 28, which is 18px below
        // the avatar's bottom edge since the avatar starts at y 10.
        resourceLoad.canvas.fillText(resourceLoad.profile.getName(), nameX, moneyIcon.getHeight() + 10 + 18);

        nestedLabel.secondLabel.caption.resourceLoad.canvas.setShadowColor("rgba(0, 0, 0, 0)");

        SecondLabelLoader pencilLabel = nestedLabel.secondLabel;
        // The pencil starts 8px before the end of the padded name width, so it falls inside the
        // 15px padding added in CaptionLoader.
        pencilLabel.caption.resourceLoad.canvas
                .drawImage(progressBarImage, nameX + pencilLabel.width - 8 , 105);

        // Draw stat icons; the painters render the values next to them
        final String spendStatFont = "24px PrivabexImpact";
        // spendWidth is the width of the icon at x 155; TopStatPainter and BottomStatPainter start
        // their text 8px past it.
        int spendWidth = workersIcon.getWidth();
        // Icons are centred vertically on y 38 for the top row and y 94 for the bottom row, the
        // same lines the stat painters centre their text on.
        nestedLabel.secondLabel.caption.resourceLoad.canvas.drawImage(workersIcon, 155, 38
                - (workersIcon.getHeight() / 2));
        // The painter must be installed before firing, because fireValueChanged draws only when
        // valueCallback is set.
        nestedLabel.secondLabel.caption.resourceLoad.dialog.valueCallback = new TopStatPainter(this, spendWidth, spendStatFont);
        NestedLabelPainter valueLabel = nestedLabel;
        valueLabel.secondLabel.caption.resourceLoad.dialog.fireValueChanged(valueLabel.secondLabel.caption.resourceLoad.profile.getTotalValue());
        nestedLabel.secondLabel.caption.resourceLoad.canvas.drawImage(itemIcon, 155, 94
                - (itemIcon.getHeight() / 2));
        nestedLabel.secondLabel.caption.resourceLoad.dialog.nameCallback = new BottomStatPainter(this, spendWidth, spendStatFont);
        nestedLabel.secondLabel.caption.resourceLoad.dialog.fireNameChanged(nestedLabel.secondLabel.caption.resourceLoad.profile.getCash());

        // The right column is laid out from teamIcon's width. itemsIcon is centred horizontally
        // within that width, so a 32px team icon and a 24px items icon put it at x 314.
        int profileWidth = teamIcon.getWidth();
        nestedLabel.secondLabel.caption.resourceLoad.canvas.drawImage(itemsIcon, (profileWidth - itemsIcon.getWidth()) / 2 + 310,
                38 - (itemsIcon.getHeight() / 2));
        nestedLabel.secondLabel.caption.resourceLoad.dialog.itemCallback = new RightTopStatPainter(this, profileWidth, spendStatFont);
        nestedLabel.secondLabel.caption.resourceLoad.dialog.fireItemChanged(nestedLabel.secondLabel.caption.resourceLoad.profile.getDrugs());
        nestedLabel.secondLabel.caption.resourceLoad.canvas.drawImage(teamIcon, 310,
                94 - (teamIcon.getHeight() / 2));
        nestedLabel.secondLabel.caption.resourceLoad.dialog.countCallback = new RightBottomStatPainter(this, profileWidth, spendStatFont);
        nestedLabel.secondLabel.caption.resourceLoad.dialog.fireCountChanged(nestedLabel.secondLabel.caption.resourceLoad.profile.getWorkers().size());
        // Restores the state saved before the avatar, dropping the shadow, font, fill and line
        // settings used since then.
        nestedLabel.secondLabel.caption.resourceLoad.canvas.restore();

        // Draw house
        ProfileDialog.drawTitledBar(nestedLabel.secondLabel.caption.resourceLoad.canvas,
                0, 70 * 2, 70 * 2, 60 * 2, "House", propertyImage, 80, true, 0, null,  null);

        // The House bar above is drawn disabled at 80 percent, so drawBarFull fills its gradient
        // under the image and shrinks the home image to 80% about its centre. The caption is drawn
        // only when ResourceLoadCallback set one.
        if (nestedLabel.secondLabel.caption.ownershipText != null)
        {
            nestedLabel.secondLabel.caption.resourceLoad.canvas.save();
            nestedLabel.secondLabel.caption.resourceLoad.canvas.setFont(nestedLabel.secondLabel.caption.smallFont);
            nestedLabel.secondLabel.caption.resourceLoad.canvas.setFillStyle(ProfileDialog.labelColor);
            nestedLabel.secondLabel.caption.resourceLoad.canvas.setStrokeStyle("#433b27");
            nestedLabel.secondLabel.caption.resourceLoad.canvas.setLineWidth(4);
            nestedLabel.secondLabel.caption.resourceLoad.canvas.setShadowColor("#000000");
            CaptionLoader houseCaption = nestedLabel.secondLabel.caption;
            // Stroking first and then filling the same text at the same spot keeps the 4px outline
            // behind the letters. x 70 centres the text in the 140px House bar, and y 252 sits
            // just above the bar's bottom at 260.
            nestedLabel.secondLabel.caption.resourceLoad.canvas.strokeText(
                    houseCaption.ownershipText,
                    70 - (nestedLabel.width / 2),
                    270 - 18);

            CaptionLoader houseCaptionFill = nestedLabel.secondLabel.caption;
            nestedLabel.secondLabel.caption.resourceLoad.canvas.fillText(
                    houseCaptionFill.ownershipText,
                    70 - (nestedLabel.width / 2),
                    270 - 18);
            nestedLabel.secondLabel.caption.resourceLoad.canvas.restore();
        }

        // Draw cars
        ProfileDialog.drawLabeledBarSimple(nestedLabel.secondLabel.caption.resourceLoad.canvas,
                155, 70 * 2, 70 * 2, 60 * 2, "Car",
                                     !nestedLabel.secondLabel.caption.resourceLoad.profile.getCars().isEmpty() ? carImage : null,
                                     0, null, null);

        // With no cars, the Car bar received a null bitmap, so the placeholder image is drawn here
        // at natural size instead. It is centred on x 225 (bar centre 155 + 70) and y 197.
        if (nestedLabel.secondLabel.caption.resourceLoad.profile.getCars().isEmpty())
        {
            int mx = 225 - (carImage.getWidth() / 2);
            int my = 207 - (carImage.getHeight() / 2) - 10;
            nestedLabel.secondLabel.caption.resourceLoad.canvas.drawImage(carImage, mx, my);
        }

        if (nestedLabel.secondLabel.caption.carsText != null)
        {
            nestedLabel.secondLabel.caption.resourceLoad.canvas.save();
            nestedLabel.secondLabel.caption.resourceLoad.canvas.setFont(nestedLabel.secondLabel.caption.smallFont);
            nestedLabel.secondLabel.caption.resourceLoad.canvas.setFillStyle(ProfileDialog.labelColor);
            nestedLabel.secondLabel.caption.resourceLoad.canvas.setStrokeStyle("#433b27");
            nestedLabel.secondLabel.caption.resourceLoad.canvas.setLineWidth(4);
            nestedLabel.secondLabel.caption.resourceLoad.canvas.setShadowColor("#000000");
            CaptionLoader carCaption = nestedLabel.secondLabel.caption;
            // Centred on x 225 using the width measured for the cars caption; a 40px caption
            // starts at 205.
            nestedLabel.secondLabel.caption.resourceLoad.canvas.strokeText(
                    carCaption.carsText,
                    225 - percentWidth / 2,
                    270 - 18);

            CaptionLoader carCaptionFill = nestedLabel.secondLabel.caption;
            nestedLabel.secondLabel.caption.resourceLoad.canvas.fillText(
                    carCaptionFill.carsText,
                    225 - percentWidth / 2,
                    270 - 18);
            nestedLabel.secondLabel.caption.resourceLoad.canvas.restore();
        }

        // Draw territory
        ProfileDialog.drawLabeledBarSimple(nestedLabel.secondLabel.caption.resourceLoad.canvas,
                310, 70 * 2, 70 * 2, 60 * 2, "Territory", areaFrame, 0, new ProgressBarPainter(this), null);

        // The percentage is drawn after the Territory bar and its coverage fill so that it sits on
        // top. It is centred on x 380 (310 + 70) at y 212.
        nestedLabel.secondLabel.caption.resourceLoad.canvas.save();
        nestedLabel.secondLabel.caption.resourceLoad.canvas.setFont(nestedLabel.secondLabel.caption.bigFont);
        nestedLabel.secondLabel.caption.resourceLoad.canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
        nestedLabel.secondLabel.caption.resourceLoad.canvas.setFillStyle(ProfileDialog.labelColor);
        nestedLabel.secondLabel.caption.resourceLoad.canvas.setShadowColor("#000000");
        nestedLabel.secondLabel.caption.resourceLoad.canvas.setLineWidth(5);
        CaptionLoader percentCaption = nestedLabel.secondLabel.caption;
        nestedLabel.secondLabel.caption.resourceLoad.canvas.fillText(percentCaption.percentText,
                380 - ownershipWidth / 2, 212);
        nestedLabel.secondLabel.caption.resourceLoad.canvas.restore();
        Log.debug(new String(new char[] { 'C', 'o', 'm', 'p', 'l',
                'e', 't', 'e', 'd', ' ', 'r', 'e',
                'n', 'd', 'e', 'r', 'i', 'n',
                'g', ' ', 'p', 'r', 'o', 'f',
                'i', 'l', 'e', ' ', 'o', 'v',
                'e', 'r', 'v', 'i', 'e', 'w',
                ' ', 'p', 'a', 'n', 'e', 'l'}));
        // After painting, a game loop with speed 200 runs CallbackRunner, which performs the
        // dialog's completion callback.
        MapScreen.getGameEngine().createGameLoop(new CallbackRunner(this)).setSpeed(200);
    }
}
