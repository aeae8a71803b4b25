/*
 * Shows a modal player-profile dialog made of a profile overview panel and a Start button below
 * it. When the overview panel reports that it is ready, the caller's onReady receives this dialog.
 * Pressing Start hides the dialog through DialogManager and then runs startCallback.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog2.DialogManager;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.Element.ButtonElement;
import privabex.engine.client.ui.dialog2.layout.Element.ElementContainer;
import privabex.engine.client.ui.dialog2.layout.Element.SpacerElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.VoidCallback;

public class ProfileSelectDialog extends GenericDialog {
    
    /**
     * Deprecated no-argument constructor that adds no content.
     */
    @Deprecated
    public ProfileSelectDialog() {}
    
    public ProfileSelectDialog(
        Profile profile,
        MapInstanceAbstract mia,
        final VoidCallback startCallback, 
        final CallbackParam<ProfileSelectDialog> onReady) {

        super("Player Profile");

        setModalWithDarkness();

        ElementContainer contentArea = new VerticalContainer();
        setElementLayout(contentArea);

        // The panel's ready callback ignores its argument and passes this dialog on, so callers
        // receive the dialog rather than the panel.
        contentArea.add(new ProfileOverviewPanel(profile, mia, new CallbackParam<ProfileOverviewPanel>() {
            @Override
            public void perform(ProfileOverviewPanel t) {
                onReady.perform(ProfileSelectDialog.this);
            }
        }));
        // Vertical gap of 10 between the overview panel and the Start button.
        contentArea.add(new SpacerElement(-1, 10));

        Element continueButton = new ButtonElement(
            new ButtonV2("Start", 100,
                new VoidCallback() {
                    @Override
                    public void perform() {
                        // The dialog is hidden first, so it is already gone when startCallback
                        // runs.
                        DialogManager.getInstance().hide(ProfileSelectDialog.this);
                        startCallback.perform();
                    }
            }));
        continueButton.setAlignmentHorizontal(110);
        contentArea.add(continueButton);
    }
}
