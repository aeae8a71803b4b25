/*
 * Shows a modal summary of the active job. It has a header row with the job icon and the job's
 * objective description, a "Current objective" section, and a button row with OK and, when
 * allowed, an Abort button. Showing the dialog pauses the engine, and hiding it unpauses it.
 * Confirming an abort only marks the dialog as aborted and disables the button; the abort on the
 * job engine is registered as the dialog's hide callback instead. On each render, renderDialog
 * draws a frame around the summary row.
 */
package privabex.engine.client.ui.job;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.entity.Objective;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain2.job.ActiveJob;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.ProfileOverviewPanel;
import privabex.engine.client.ui.dialog.Prompt;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog.ingamemenu.PauseDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.Holder;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.VoidCallback;

public class CurrentJobDialog extends GenericDialog {
    /**
     * Kept as a field so renderDialog can look up where the summary row landed after layout.
     */
    private HorizontalContainer summarySection;

    public CurrentJobDialog(ActiveJob activeJob, Objective currentObjective) {
        this(activeJob, currentObjective, false);
    }

    @Override
    public void onHide() {
        PrivabexEngineCore.getInstance().setPaused(false);
        super.onHide();
    }

    @Override
    public void onShow() {
        // The engine is paused here and onHide reverses it, so it stays paused while the dialog is
        // visible.
        PrivabexEngineCore.getInstance().setPausedState(true, true);
        super.onShow();
    }

    @Override
    protected void renderDialog() {
        super.renderDialog();
        // The summary row's position relative to the dialog gives the frame's top-left corner and
        // height. The width comes from the whole element container, so the frame spans the dialog
        // rather than just the row's contents.
        Rectangle relPos = getElementRelativePosition(summarySection);
        ProfileOverviewPanel.drawFrameOffset(getCanvas(), relPos.getX(), relPos.getY(), getElementContainer().getWidth(), relPos.getHeight(), null, true, 0);
    }

    public CurrentJobDialog(final ActiveJob activeJob, Objective currentObjective, boolean disableAbort) {
        super("Job", true, true, true);
        setModalWithDarkness();
        setDarkness(false);

        VerticalContainer elementLayout = new VerticalContainer();
        summarySection = new HorizontalContainer(
            PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/interface/dashboard/job-icon-noglow.png"),
            new TextElement(activeJob.getObjective().getDescription())
        );

        elementLayout.add(summarySection);

        // The 300 is the width handed to the objectives column's container.
        Size dialogSize = new Size(300, 1);
        VerticalContainer objectivesContainer = new VerticalContainer(dialogSize, null);
        objectivesContainer.setPadding(10);
        objectivesContainer.add(new Element.SpacerElement(1, 20));
        objectivesContainer.add(new PauseDialog.SectionHeader("Current objective"));
        objectivesContainer.add(new Element.SpacerElement(1, 5));
        PlatformBitmap navigate = PrivabexEngineCore.getPlatform().getImageManager().getReady("/gfx/navigate_up2.png");
        // arrow image rotated a quarter turn so it points right
        ICanvas objectiveArrow = ICanvasUtil.createCanvas(navigate.getWidth(), navigate.getHeight());
        // Rotating about the bitmap's centre works in three steps: translate to the centre,
        // rotate, then draw offset by half the size. This keeps the image inside a canvas of the
        // same size.
        objectiveArrow.translate(navigate.getWidth() / 2, navigate.getHeight() / 2);
        objectiveArrow.rotate(Math.PI/2);
        objectiveArrow.drawImage(navigate, -navigate.getWidth() / 2, -navigate.getHeight() / 2);
        // currentObjective is only read when the job is not completed, so the dialog for a
        // completed job never dereferences it.
        String label = activeJob.isCompleted() ?
            "Completed!" : currentObjective.getDescription();
        String color = activeJob.isCompleted() ?
            "#7fc8f8" :
            "#fffad7";
        Element arrowElement = new Element.CanvasElement(objectiveArrow);
        arrowElement.setAlignmentVertical(20);
        Element labelElement = new TextElement(label, color);
        labelElement.setAlignmentVertical(20);
        final HorizontalContainer objectiveSection = new HorizontalContainer(
            arrowElement,
            new Element.SpacerElement(5, 1),
            labelElement
        );
        objectivesContainer.add(objectiveSection);
        objectivesContainer.add(new Element.SpacerElement(1, 20));

        HorizontalContainer buttonSection = new HorizontalContainer();
        buttonSection.setAlignmentHorizontal(110);
        objectivesContainer.add(buttonSection);

        // The Abort button exists only when the caller allows it and the job is not completed. A
        // job that is not abortable still gets the button, but disabled.
        if (!disableAbort && !activeJob.isCompleted()) {
            // The holder lets the confirmation callback reach the button, which is created after
            // the callback object that refers to it. It is filled in just below.
            final Holder<ButtonV2> wrapper = new Holder<ButtonV2>();
            ButtonV2 button = new ButtonV2("Abort job", 100, new VoidCallback() {
                @Override
                public void perform() {
                    new Prompt("Are you sure you want to abort<br/>the current job?",  new VoidCallback() {
                        @Override
                        public void perform() {
                            // Confirming replaces the objective line with a red "Aborted!" label
                            // and disables Abort so it cannot be pressed again.
                            objectiveSection.clear();
                            objectiveSection.add(new TextElement("Aborted!", "#fb6d6d"));
                            wrapper.value.setEnabled(false);
                            // The abort call is registered as the hide callback rather than run
                            // here, so the job engine's abortJob is tied to the dialog being
                            // hidden.
                            CurrentJobDialog.this.setOnHide(new VoidCallback() {
                                @Override
                                public void perform() {
                                    PrivabexEngineCore.getInstance().getJobEngine().abortJob();
                                }
                            });
                        }
                    }, null).show();
                }
            });
            wrapper.value = button;
            button.setEnabled(activeJob.isAbortable());
            buttonSection.add(new Element.ButtonElement(button));
            buttonSection.add(new Element.SpacerElement(15, 1));
        }

        // OK only hides the dialog; onHide then unpauses the engine.
        ButtonV2 okButton = new ButtonV2("OK", 100, new VoidCallback() {
            @Override
            public void perform() {
                CurrentJobDialog.this.hideDialog();
            }
        });
        buttonSection.add(new Element.ButtonElement(okButton));
        elementLayout.add(objectivesContainer);

        setElementLayout(elementLayout);
    }
}
