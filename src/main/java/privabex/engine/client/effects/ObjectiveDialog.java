/*
 * Builds a non-blocking full-screen popup that describes the current job. It has a header row with
 * the job icon and description, a banner, a row pairing a rotated arrow with the current objective
 * or a completion note, and a button row. The constructor builds the whole layout once. Later
 * changes come only from the abort flow, which rewrites the objective row and waits until the
 * dialog hides before abandoning the quest. Showing the dialog pauses the map screen, and hiding
 * it unpauses it.
 */
package privabex.engine.client.effects;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Objective;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain2.jobs.JobTracker;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.ConfirmDialog2;
import privabex.engine.client.ui.dialog.ProfileDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog.TitleBanner;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.ValueHolder;

public class ObjectiveDialog extends PopupDialog {
  private HorizontalLayout contentLayout;

  public ObjectiveDialog(JobTracker tracker, Objective objective) {
    this(tracker, objective, false);
  }

  public ObjectiveDialog(JobTracker tracker, Objective objective,
      boolean hide) {
    super("Job", true, true, true);

    enableFullScreen();
    setBlocking(false);

    LayoutElement.LayoutContainer topLayout = new StackLayout();

    contentLayout = new HorizontalLayout(
        MapScreen.getGameEngine().getImageManager()
            .loadLayoutImage("/gfx/gfx_unpacked/unpacked-ui/interface/dashboard/job-icon-noglow.png"),
        new TextElement(tracker.getJob().getDescription()));
    topLayout.add(contentLayout);

    // This 300-wide column holds the banner, the objective row and the buttons; topLayout stacks
    // it under the header row.
    StackLayout layout = new StackLayout(new Size(300, 1), null);
    layout.setStretchHeight(10);
    layout.add(new LayoutElement.Spacer(1, 20));

    layout.add(new TitleBanner("Current objective"));

    layout.add(new LayoutElement.Spacer(1, 5));

    PlatformBitmap icon = MapScreen.getGameEngine().getImageManager()
        .getReady("/gfx/gfx_unpacked/unpacked-ui/navigate_up2.png");
    // Draw the arrow turned a quarter turn around its center
    ICanvas canvas = CanvasDrawer.createCanvas(icon.getWidth(), icon.getHeight());
    // Translating to the center before rotating makes the rotation pivot there, and drawing at
    // minus half the size then puts the bitmap's center on that pivot.
    canvas.translate(icon.getWidth() / 2, icon.getHeight() / 2);
    canvas.rotate(Math.PI / 2);
    canvas.drawImage(icon, -icon.getWidth() / 2, -icon.getHeight() / 2);

    String goal;
    // Once every objective is done, the row shows a fixed completion text in a highlight color
    // instead of the passed objective's description.
    if (tracker.allObjectivesDone()) {
      goal = "Completed!";
    } else {
      goal = objective.getDescription();
    }

    String color;
    if (tracker.allObjectivesDone()) {
      color = "#7fc8f8";
    } else {
      color = TextElement.defaultColor;
    }

    LayoutElement arrowElement = new LayoutElement.CanvasElement(canvas);
    arrowElement.setVAlign(20);
    LayoutElement spacer = new LayoutElement.Spacer(5, 1);
    LayoutElement goalElement = new TextElement(goal, color);
    goalElement.setVAlign(20);
    HorizontalLayout objectiveLayout =
        new HorizontalLayout(
            arrowElement,
            spacer,
            goalElement);
    layout.add(objectiveLayout);

    layout.add(new LayoutElement.Spacer(1, 20));

    HorizontalLayout layout2 = new HorizontalLayout();
    layout2.setHAlign(110);
    layout.add(layout2);

    // The abort button appears only when the caller did not ask to hide it and objectives remain;
    // whether it is enabled then follows tracker.isAbortable.
    if (!hide && !tracker.allObjectivesDone()) {
      // The click callback has to reach the button, which is created after the callback, so it
      // reads the button through this holder at click time.
      final ValueHolder<TextButton> button = new ValueHolder<TextButton>();

      String buttonLabel = "Abort job";
      Callback onClick = new Callback() {
        @Override
        public void perform() {
          // Confirming does not abandon the quest at once: it marks the row as aborted, disables
          // the button and registers a hide callback that calls abandon when the dialog later
          // hides.
          new ConfirmDialog2("Are you sure you want to abort<br/>the current job?", new Callback() {
            @Override
            public void perform() {
              objectiveLayout.clearChildren();
              objectiveLayout.add(
                  new TextElement("Aborted!", "#fb6d6d"));
              button.value.setEnabled(false);
              setHideCallback(new Callback() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void perform() {
                  MapScreen.getInstance().getQuestController().abandon();
                }
              });
            }
          }, null).addToScreen();
        }
      };
      button.value = (new TextButton(buttonLabel, 100, onClick));
      button.value.setEnabled(tracker.isAbortable());
      layout2.add(new LayoutElement.DialogWrapper(button.value));
      layout2.add(new LayoutElement.Spacer(15, 1));
    }

    String buttonLabel = "OK";
    Callback onClick = new Callback() {
      @Override
      public void perform() {
        removeFromScreen();
      }
    };
    layout2.add(new LayoutElement.DialogWrapper(new TextButton(buttonLabel, 100, onClick)));


    topLayout.add(layout);
    setContent(topLayout);
  }

  @Override
  protected void redrawFrame() {
    super.redrawFrame();
    // Runs after the superclass frame so the bar is drawn over it, at the header row's position
    // and as wide as the whole layout's preferred width.
    Rectangle childBounds = getChildBounds(contentLayout);
    ProfileDialog.drawBarWithOffset(getCanvas(), childBounds.getMinX2(), childBounds.getMinY2(),
        getLayout().getPreferredWidth(), childBounds.getHeight(), null, true, 0);
  }

  @Override
  public void onHide() {
    // Undoes the pause applied in onShow before the superclass hide logic runs.
    MapScreen.getInstance().setPaused(false);
    super.onHide();
  }

  @Override
  public void onShow() {
    MapScreen.getInstance().applyPause(true, true);
    super.onShow();
  }
}
