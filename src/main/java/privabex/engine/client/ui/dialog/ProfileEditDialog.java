/*
 * Builds a modal dialog for renaming a profile: a text field prefilled with the current name, plus
 * OK and Cancel buttons in a 320-wide vertical panel. The OK and Cancel handlers are kept as
 * fields so that the keyboard confirm and cancel hooks run the same code as the buttons. OK with a
 * name that StringUtil.isEmpty accepts stores the trimmed name on the profile, notifies the engine
 * core, calls the subclass hook and hides the dialog. An empty name shows a platform message
 * instead.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.TextInputNative;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.Element.ButtonElement;
import privabex.engine.client.ui.dialog2.layout.Element.ElementContainer;
import privabex.engine.client.ui.dialog2.layout.Element.SpacerElement;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

public abstract class ProfileEditDialog extends GenericDialog implements Dialog.DialogKeyboardCancelable, Dialog.DialogKeyboardConfirmable {

    /**
     * Root layout, returned by getElementContainer; it is assigned before any children are added.
     */
    private VerticalContainer panel;

    private TextInputNative name;
    private VoidCallback clickHandlerOK;
    private VoidCallback clickHandlerCancel;

    public ProfileEditDialog(Profile profile) {
        super("Edit profile", true);

        setModalWithDarkness();

        VerticalContainer panel = new VerticalContainer(new Size(320, 1));
        panel.setPadding(10);

        this.panel = panel;

        panel.add(new SpacerElement(1, 15));
        panel.add(new TextElement("Choose a name for your profile:"));
        panel.add(new SpacerElement(1, 20));

        ElementContainer row = new HorizontalContainer();
        // The label sits in its own vertical container below a 5-high spacer, which lowers it
        // relative to the top of the row.
        row.add(new VerticalContainer(
            new SpacerElement(1, 5), 
            new TextElement("Name")
            ));
        row.add(new SpacerElement(15, 1));
        
        VerticalContainer textInputContainer = new VerticalContainer(new Size(210, 30));
        row.add(textInputContainer);
        // createTextInput places the input inside the 210 by 30 container. The returned field is
        // kept so the OK handler, onShow and setName can use it.
        name = createTextInput(textInputContainer, GameConstants.TEXT_INPUT_STYLE);
        Logger2.info("Created text input in profile edit dialog");
        
        // The field starts with the current name; setName can replace it later.
        name.setValue(profile.getName());
        panel.add(row);
        
        Logger2.info("Creating buttons in profile edit dialog");

        panel.add(new SpacerElement(1, 25));
        row = new HorizontalContainer();
        // 110 is the same horizontal alignment value that Prompt and ProfileSelectDialog pass for
        // their button rows.
        row.setAlignmentHorizontal(110);
        panel.add(row);

        clickHandlerOK = new VoidCallback() {
            @Override
            public void perform() {
                // The emptiness check runs on the raw value, but the stored name is trimmed.
                if (!StringUtil.isEmpty(name.getValue())) {
                    Stats.track(Stats.StatsResource.PROFILE_RENAMED);
                    // Order matters: the profile is updated and the core notified before
                    // onHideProfileEditDialog runs, so the hook sees the new name; hideDialog
                    // comes last.
                    profile.setName(name.getValue().trim());
                    PrivabexEngineCore.getInstance().onProfileChanged();
                    onHideProfileEditDialog();
                    hideDialog();
                } else {
                    // Nothing changes on this path, and the dialog stays open for another attempt.
                    PrivabexEngineCore.getPlatform().showMessage("Enter a name for your profile in the text field.");
                }
            }
        };
        
        ButtonV2 continueButton = new ButtonV2("OK",
            100,
            clickHandlerOK);
        row.add(new ButtonElement(continueButton));

        row.add(new SpacerElement(15, 1));

        clickHandlerCancel = new VoidCallback() {
            @Override
            public void perform() {
                hideDialog();
            }
        };
        
        ButtonV2 cancelButton = new ButtonV2("Cancel",
            100,
            clickHandlerCancel);
        row.add(new ButtonElement(cancelButton));

        setElementLayout(panel);

        Logger2.info("Created profile edit dialog");
    }

    /**
     * Subclass hook, called only after a successful rename, never on Cancel or keyboard cancel.
     */
    public abstract void onHideProfileEditDialog();

    @Override
    public Element.ElementContainer getElementContainer() {
        return panel;
    }

    @Override
    public void onKeyboardCancel() {
        // Keyboard cancel behaves exactly like the Cancel button.
        clickHandlerCancel.perform();
    }

    @Override
    public void onKeyboardConfirm() {
        // Keyboard confirm goes through the same empty-name check as the OK button.
        clickHandlerOK.perform();
    }

    @Override
    public void onShow() {
        // Selecting all of the text means typing replaces the prefilled name.
        name.focusAndSelectAll();
    }
    
    /**
     * This changes only the field's text; the profile itself changes only when OK succeeds.
     */
    public void setName(String newName) {
        name.setValue(newName);
    }
}
