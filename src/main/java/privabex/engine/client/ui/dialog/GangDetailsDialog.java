/*
 * Shows a pausing dialog with an enemy gang's icon, name, territory share and manpower, plus an
 * attitude bar whose arrow marks the gang's respect on a colour strip, with a relationship label
 * beside it. One constructor derives the territory and manpower figures from a live
 * EnemyGangInstance and passes them to the other. All layout is built in a callback that runs
 * after three images are ready, while the empty content container is set as the layout at once and
 * filled later.
 */
package privabex.engine.client.ui.dialog;

import java.util.Arrays;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.EnemyGang;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPanel;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.VoidCallback;

public class GangDetailsDialog extends GenericDialog {

    public GangDetailsDialog(EnemyGangInstance instance) {
        // Territory comes from the instance's territory percentage, and manpower is the length of
        // the array that getMembers(false) returns.
        this(instance.getGang(), instance.getTerritory().getPercentage(), instance.getMembers(false).length);
    }

    public GangDetailsDialog(final EnemyGang gang, final int territoryPercent, final int manpower) {
        super("Gang", true, true, true);

        // Pauses the game while the dialog is open, set through the base class rather than by
        // overriding show as the equip dialog does.
        this.setShouldPause(true);

        this.setPaddingTop(15);
        this.setPaddingBottom(0);
        final VerticalContainer content = new VerticalContainer();
        // The three paths are requested together; the callback receives a map keyed by the same
        // path strings, so each bitmap is looked up by its own path.
        PrivabexEngineCore.getPlatform().getImageManager().onReady(
                Arrays.asList(
                        "/gfx/dialog/items/gang-small.png",
                        "/gfx/dialog/color-slider.png",
                        "/gfx/navigate_up_48.png"
                ),
                new ImageManager.ImageMultiCallback() {
                    @Override
                    public void perform(Map<String, PlatformBitmap> result) {

                        // prepare assets
                        final PlatformBitmap iconImage = result.get("/gfx/dialog/items/gang-small.png");
                        final PlatformBitmap colorImage = result.get("/gfx/dialog/color-slider.png");
                        final PlatformBitmap arrowImage = result.get("/gfx/navigate_up_48.png");

                        // A blank canvas the size of the gang icon gives pictureElement its final
                        // size before the icon itself is drawn into it.
                        final ICanvas iconCanvas = PrivabexEngineCoreLoader.getPlatform().createCanvas(
                                iconImage.getWidth(),
                                iconImage.getHeight(),
                                true,
                                false
                        );

                        // add gang icon to dialog
                        final Element.CanvasElement pictureElement = new Element.CanvasElement(iconCanvas);

                        ItemPanel.loadIcon(
                                "/gfx/dialog/items/gang-small.png",
                                new CallbackParam<ICanvas>() {
                                    @Override
                                    public void perform(ICanvas param) {
                                        pictureElement.getCanvas().drawCanvas(param, 0, 0);
                                        // pictureElement is already in the layout, so the icon is
                                        // drawn into its existing canvas in place and the element
                                        // is marked updated afterwards.
                                        pictureElement.setLastUpdated();
                                    }
                                }
                        );

                        final Element.ElementContainer top = new HorizontalContainer();
                        content.add(top);

                        top.add(pictureElement);
                        top.add(new Element.SpacerElement(10, 1));

                        final Element.ElementContainer gangInfoContainer = new VerticalContainer();
                        top.add(gangInfoContainer);

                        top.add(new Element.SpacerElement(15, 1));

                        // info box showing statistics about the enemy gang
                        final Element.ElementContainer labelColumn = new VerticalContainer();
                        final Element.ElementContainer valueColumn = new VerticalContainer();
                        // Labels and values sit in two columns separated by a 48-wide spacer, and
                        // rows pair up by the order they are added.
                        final Element.ElementContainer statisticsContainer = new HorizontalContainer(
                                labelColumn,
                                new VerticalContainer(new Size(48, 1)),
                                valueColumn
                        );

                        // Gang name

                        String gangName = gang.getName();
                        final TextElement gangNameText = new TextElement(gangName);
                        gangInfoContainer.add(gangNameText);
                        gangInfoContainer.add(statisticsContainer);

                        // labels

                        labelColumn.add(new Element.SpacerElement(1, 5));
                        valueColumn.add(new Element.SpacerElement(1, 5));

                        TextElement text = new TextElement("Territory:", "#c7ae73");
                        labelColumn.add(text);
                        text = new TextElement(territoryPercent + "%", "#c7ae73");
                        valueColumn.add(text);

                        text = new TextElement("Manpower:", "#c7ae73");
                        labelColumn.add(text);
                        text = new TextElement(manpower + "", "#c7ae73");
                        valueColumn.add(text);

                        // attitude bar

                        final Element.ElementContainer sliderContainer = new VerticalContainer();
                        final Element.ElementContainer textContainer = new VerticalContainer();
                        content.add(new HorizontalContainer(
                                sliderContainer,
                                textContainer
                        ));

                        // Both columns start with a 20 px high spacer as wide as the gang icon.
                        sliderContainer.add(new Element.SpacerElement(iconImage.getWidth(), 20));
                        textContainer.add(new Element.SpacerElement(iconImage.getWidth(), 20));

                        sliderContainer.add(new TextElement("Attitude:", "#c7ae73"));

                        // deduct the arrow's width from the color's width, to make sure everything
                        // is centered correctly
                        int arrowOffset = arrowImage.getWidth() / 2 - 3;

                        // Worked example: with a 206 px strip and a 48 px arrow, arrowOffset is
                        // 21, colorWidth is 200 and pixelPerPercentage is 2. Respect 75 gives
                        // arrowPosition (100 - 75) * 2 = 50. Respect is clamped to 0..100 first,
                        // and higher respect moves the arrow left.
                        int colorWidth = colorImage.getWidth() - 6;
                        float pixelPerPercentage = colorWidth / 100f;
                        float gangRespectPercentage = gang.getRespect();
                        gangRespectPercentage = Math.min(100, Math.max(0, gangRespectPercentage));

                        float arrowPosition = (100f - gangRespectPercentage) * pixelPerPercentage;
                        arrowPosition = Math.round(arrowPosition);

                        // The canvas is widened by arrowOffset on each side so the arrow stays
                        // inside at both ends. With the numbers above, respect 100 puts the arrow
                        // at x 0 and respect 0 puts it at x 200, whose right edge of 248 equals
                        // the canvas width.
                        int indicatorWidth = colorImage.getWidth() + arrowOffset * 2;
                        int indicatorHeight = colorImage.getHeight() + arrowImage.getHeight();

                        ICanvas indicatorCanvas = PrivabexEngineCoreLoader.getPlatform().createCanvas(indicatorWidth, indicatorHeight, true, false);
                        indicatorCanvas.drawImage(colorImage, arrowOffset, 0);
                        // With the 206 / 48 example and arrowPosition 50, the arrow x is 50 + 3 -
                        // 24 + 21 = 50, which puts its centre at 74 = 21 + 3 + 50, on the strip.
                        // It is drawn 3 px up into the strip's bottom edge.
                        indicatorCanvas.drawImage(
                                arrowImage,
                                (int) arrowPosition + 3 - arrowImage.getWidth() / 2 + arrowOffset,
                                colorImage.getHeight() - 3
                        );

                        // add it to dialog
                        final String statusDescription;
                        final String statusDescriptionColor;
                        {
                            // The label and its colour come from the raw respect value, not from
                            // the clamped figure used for the arrow.
                            EnemyGangInstance.EnemyGangRelationshipStatus relationShipStatus = EnemyGangInstance.getRelationshipStatus(gang.getRespect());
                            statusDescription = relationShipStatus.getLabel();
                            statusDescriptionColor = relationShipStatus.getTextColor();
                        }

                        final Element statusDescLabel = new TextElement(statusDescription, statusDescriptionColor);
                        statusDescLabel.setAlignmentVertical(10);

                        Element.CanvasElement sliderCanvas = new Element.CanvasElement(indicatorCanvas);

                        textContainer.add(new HorizontalContainer(
                                sliderCanvas,
                                statusDescLabel
                        ));

                        // Gap before the centred Close button, which is the last element added.
                        content.add(new Element.SpacerElement(0, 15));

                        // Close button
                        final ButtonV2 button = new ButtonV2("Close", 100, new VoidCallback() {
                            @Override
                            public void perform() {
                                GangDetailsDialog.this.hideDialog();
                            }
                        });
                        Element element = new Element.ButtonElement(button);
                        element.setAlignmentHorizontalCenter();
                        content.add(element);

                    }
                },
                null
        );

        // Set immediately, while content is still empty; the image callback fills it in place once
        // the images are ready.
        this.setElementLayout(content);
    }

}
