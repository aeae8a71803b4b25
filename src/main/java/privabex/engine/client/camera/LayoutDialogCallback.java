/*
 * This is the last step of the image-loading chain. Once the safety image arrives, it builds the
 * placement dialog: three rows for traffic, competition and security, each holding an icon, a
 * label and a count-with-points text, followed by OK and Back buttons. The three icons come from
 * three separate loads, reached through resourceLoad and its loadLocation. The layout is wrapped
 * in a FramedWindow whose hide, Back and OK actions are wired here, and the window is then passed
 * to the CallbackParam given to LoadLocationCallback.
 */
package privabex.engine.client.camera;

import privabex.engine.client.MapScreen;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;

class LayoutDialogCallback implements ImageManager.ImageLoadCallback {
    final ResourceLoadCallback resourceLoad;

    final PlatformBitmap bitmap;

    LayoutDialogCallback(final ResourceLoadCallback resourceLoad, final PlatformBitmap bitmap) {
        this.resourceLoad = resourceLoad;
        this.bitmap = bitmap;
    }

    @Override
    public void onImageLoaded(final PlatformBitmap securityImage) {
        // The query is created up front because the OK button's DeployDealerDelayed action needs
        // it.
        final MapInstanceAbstract.MapQueryAbstract mapQueryAbstract = MapScreen.getInstance().getMap().createQuery();
        LayoutElement.LayoutContainer stackLayout;
        TextButton textButton;
        TextButton backButton;
        // Any failure while building the layout is rethrown unchecked with context, so the method
        // stops before a window is created or the callback is invoked.
        try {
            stackLayout = new StackLayout();
            // first row: traffic
            final LayoutElement[] layoutElements = new LayoutElement[3];
            // Every row uses the same 55 and 120 sizes for its icon cell and its label cell.
            final Size imageContainerSize = new Size(55, 1);
            final LayoutElement[] buttonContainer = new LayoutElement[1];
            // The traffic icon is the image that LoadLocationCallback received, carried forward as
            // resourceLoad.bitmap.
            buttonContainer[0] = new LayoutElement.ImageButton(resourceLoad.bitmap);
            final HorizontalLayout buttonContainerLayout = new HorizontalLayout(imageContainerSize, buttonContainer);
            buttonContainerLayout.setStretchHeight(10);
            layoutElements[0] = buttonContainerLayout;
            final Size headerContainerSize = new Size(120, 2);
            final LayoutElement[] buttonHeader = new LayoutElement[1];
            final String trafficString = "Traffic";
            buttonHeader[0] = new TextElement(trafficString);
            final HorizontalLayout buttonHeaderLayout = new HorizontalLayout(headerContainerSize, buttonHeader);
            buttonHeaderLayout.setStretchHeight(10);
            layoutElements[1] = buttonHeaderLayout;
            // The third column shows the first StringPair's count and points; the next two rows
            // use the second and third pairs.
            layoutElements[2] = new TextElement(resourceLoad.loadLocation.first.count, resourceLoad.loadLocation.first.points);
            final HorizontalLayout rowLayoutFirst = new HorizontalLayout(layoutElements);
            stackLayout.add(rowLayoutFirst);
            stackLayout.add(new LayoutElement.Spacer(1, 5));
            // second row: competition
            final LayoutElement[] layoutElements2 = new LayoutElement[3];
            final Size imageContainerSize2 = new Size(55, 1);
            final LayoutElement[] buttonContainer2 = new LayoutElement[1];
            // This bitmap is the competition image whose arrival triggered ResourceLoadCallback.
            buttonContainer2[0] = new LayoutElement.ImageButton(bitmap);
            final HorizontalLayout buttonContainerLayout2 = new HorizontalLayout(imageContainerSize2, buttonContainer2);
            buttonContainerLayout2.setStretchHeight(10);
            layoutElements2[0] = buttonContainerLayout2;
            final Size headerContainerSize2 = new Size(120, 2);
            final LayoutElement[] buttonHeader2 = new LayoutElement[1];
            final String competitionString = "Competition";
            buttonHeader2[0] = new TextElement(competitionString);
            final HorizontalLayout buttonHeaderLayout2 = new HorizontalLayout(headerContainerSize2, buttonHeader2);
            buttonHeaderLayout2.setStretchHeight(10);
            layoutElements2[1] = buttonHeaderLayout2;
            layoutElements2[2] = new TextElement(resourceLoad.loadLocation.second.count, resourceLoad.loadLocation.second.points);
            final HorizontalLayout rowLayoutSecond = new HorizontalLayout(layoutElements2);
            stackLayout.add(rowLayoutSecond);
            stackLayout.add(new LayoutElement.Spacer(1, 5));
            // third row: security
            final LayoutElement[] layoutElements3 = new LayoutElement[3];
            final Size imageContainerSize3 = new Size(55, 1);
            final LayoutElement[] buttonContainer3 = new LayoutElement[1];
            // securityImage is the safety image delivered to this method.
            buttonContainer3[0] = new LayoutElement.ImageButton(securityImage);
            final HorizontalLayout buttonContainerLayout3 = new HorizontalLayout(imageContainerSize3, buttonContainer3);
            buttonContainerLayout3.setStretchHeight(10);
            layoutElements3[0] = buttonContainerLayout3;
            final Size headerContainerSize3 = new Size(120, 2);
            final LayoutElement[] buttonHeader3 = new LayoutElement[1];
            final String securityString = "Security";
            buttonHeader3[0] = new TextElement(securityString);
            final HorizontalLayout buttonHeaderLayout3 = new HorizontalLayout(headerContainerSize3, buttonHeader3);
            buttonHeaderLayout3.setStretchHeight(10);
            layoutElements3[1] = buttonHeaderLayout3;
            layoutElements3[2] = new TextElement(resourceLoad.loadLocation.third.count, resourceLoad.loadLocation.third
                    .points);
            final HorizontalLayout rowLayoutThird = new HorizontalLayout(layoutElements3);
            stackLayout.add(rowLayoutThird);
            stackLayout.add(new LayoutElement.Spacer(1, 5));
            // buttons
            final HorizontalLayout buttonsLayout = new HorizontalLayout(new LayoutElement[0]);
            // This spacer follows the 5-high spacer after the third row, so the gap above the
            // buttons is 20 high.
            stackLayout.add(new LayoutElement.Spacer(1, 15));
            buttonsLayout.setHAlign(110);
            stackLayout.add(buttonsLayout);
            try {
                final String okStr = "OK";
                // The listener is null for now and is set after the window exists, because both
                // button actions need the window.
                textButton = new TextButton(okStr, 100, null);
                buttonsLayout.add(new LayoutElement.DialogWrapper(textButton));
                buttonsLayout.add(new LayoutElement.Spacer(15, 1));
                final String backStr = "Back";
                backButton = new TextButton(backStr, 70, null);
                buttonsLayout.add(new LayoutElement.DialogWrapper(backButton));
            } catch (final Exception e) {
                throw new RuntimeException("Error setting up dealer placement dialog, adding buttons", e);
            }
        } catch (final Exception e) {
            throw new RuntimeException("Error setting up dealer placement dialog", e);
        }
        // Built as a FramedWindow, so the cast below always succeeds.
        final Widget widget = new FramedWindow(stackLayout, (short) 50, (short) 75);
        // The window cannot be closed by a touch outside it, and ReturnToMapAction is its close
        // action.
        widget.setDismissOnTouch(false);
        final FramedWindow window = (FramedWindow) widget;
        window.setHideCallback(new ReturnToMapAction(this));
        // Both button actions receive the window; only the OK action also receives the map query
        // created at the start.
        backButton.setListener(new RemoveAndSaveAction(this, window));
        textButton.setListener(new DeployDealerDelayed(this, window, mapQueryAbstract));
        // The finished window goes to the CallbackParam that was supplied to
        // LoadLocationCallback's constructor.
        resourceLoad.loadLocation.callback.perform(window);
    }
}
