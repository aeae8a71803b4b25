package privabex.engine.client.ui.dialog2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.ui.AccountInfoPanel;
import privabex.engine.client.ui.DarknessOverlay;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Transformer;
import privabex.engine.client.util.VoidCallback;
import privabex.engine.client.util.transition.Easing;
import privabex.engine.client.util.transition.TransitionOld;

/**
 *
 * Responsible for showing and hiding all Dialog instances, and handling animations for these events. Dialogs can be cached
 * in the renderer.
 *
 * The instance is provided by {@link PrivabexEngineCoreLoader#getDialogManager}.
 *
 */
public class DialogManager {

  /** One background to darken the entire dialog area. Displayed while any dialog with darkness is open. */
  private DarknessOverlay darknessOverlay;

  /** Number of open dialogs with darkness = true. If this goes to zero, then the darkness overlay is removed. */
  private volatile int darknessCount;

  /** Rolling z-index allocator. */
  private volatile int zIndexCounter;

  /** List of all dialog instances which are currently open. */
  private List<Dialog> openDialogs = new ArrayList<Dialog>();

  /** Dialogs which are set to cache in the renderer, by dialog manager id */
  private Map<String, Dialog> cachedDialogs = new HashMap<String, Dialog>();

  /** Dialogs in the queue to be opened */
  private List<Dialog> queuedDialogs = new ArrayList<Dialog>();

  /** Accessor to {@link PrivabexEngineCoreLoader#getDialogManager}. */
  public static DialogManager getInstance() {
    return PrivabexEngineCoreLoader.getInstance().getDialogManager();
  }

  private void closeDialog(final Dialog dialog, boolean force) {

    if (dialog == null) {
      return;
    }

    // Only an open dialog that is not already shrinking is closed, so a repeated close during the
    // animation does nothing.
    if (this.openDialogs.contains(dialog) && !dialog.isAnimatedCloseClosing()) {


      final VoidCallback onCloseAnimationFinished = new VoidCallback() {
        public void perform() {

          // ...actually close the dialog
          PrivabexEngineCoreLoader.getInstance().removeFromRenderer(dialog);
          synchronized (DialogManager.this.openDialogs) {
            DialogManager.this.openDialogs.remove(dialog);
          }

          // Clean up animation data
          dialog.setAnimatedCloseClosing(false);
          dialog.setScaleTransition(null);

          // Call events
          dialog.onHide();

          // Close darkness if the dialog was last accompanying it
          if (dialog.isDarkness() && DialogManager.this.darknessOverlay != null) {
            DialogManager.this.darknessCount--;
            if (DialogManager.this.darknessCount == 0) {
              // The fade-out finishes later, so a darkness dialog may be shown in between and
              // raise the count again.
              DialogManager.this.darknessOverlay.fadeOut(new VoidCallback() {
                public void perform() {
                  // Only remove and null the overlay if no new darkness dialog has been
                  // shown since the close operation was called; otherwise bring it back.
                  if(DialogManager.this.darknessCount == 0) {
                    PrivabexEngineCoreLoader.getInstance().removeFromRenderer(DialogManager.this.darknessOverlay);
                    DialogManager.this.darknessOverlay = null;                    
                  } else {
                    DialogManager.this.darknessOverlay.fadeIn();
                  }
                }
              });
            }
          }
          
          // Update the darkness overlay if more dialogs are still open
          if(DialogManager.this.darknessOverlay != null && !DialogManager.this.openDialogs.isEmpty()) {
            // Keeps the overlay directly below the topmost darkness dialog still open.
            Dialog topDarkness = null;
            synchronized (DialogManager.this.openDialogs) {
              for (Dialog open : DialogManager.this.openDialogs) {
                if (open.isDarkness() && (topDarkness == null || open.getzIndex() > topDarkness.getzIndex())) {
                  topDarkness = open;
                }
              }
            }
            if (topDarkness != null) {
              DialogManager.this.darknessOverlay.setzIndex(topDarkness.getzIndex() - 1);
            }
          }
          
          // Close all autoclose partners
          if (dialog.getAutoclosePartners() != null) {
            for (Dialog autocloseDialog : dialog.getAutoclosePartners()) {
              // Partners are closed after this dialog has left openDialogs, and a partner that is
              // not open is ignored.
              DialogManager.this.close(autocloseDialog);
            }
          }

          // Place the text inputs on the next topmost dialog
          if (!DialogManager.this.openDialogs.isEmpty()) {
            for (TextInputNative textInput : getTopDialog().getNativeTextInputs()) {
              textInput.place();
            }
          }
          
          // Once released, the dialog can no longer be shown; showDialogInternal throws for it.
          if (!dialog.isManualRelease()) {
            dialog.release();
          }
        }
      };

      // Hide this dialog's native text inputs
      for (TextInputNative textInput : dialog.getNativeTextInputs()) {
        // Native inputs are removed at once, before the shrink starts, while the dialog itself
        // stays open until the animation ends.
        textInput.remove();
      }

      if (dialog.isAnimatedClose()) {
        // Scale runs from 100 down to 5, and the dialog is really closed only when the transition
        // finishes.
        TransitionOld shrinkAnimation = new TransitionOld(100.0, 5.0, 8, 0, Easing.CUBIC_OUT);
        shrinkAnimation.setFinishedCallback(onCloseAnimationFinished);
        dialog.setScaleTransition(shrinkAnimation);
        // This flag lets showDialogInternal finish the close first when the same dialog is shown
        // again mid-animation.
        dialog.setAnimatedCloseClosing(true);

      } else {
        onCloseAnimationFinished.perform();
      }
    }
  }


  private void showDialogInternal(final Dialog dialog, boolean force) {

    if (dialog == null) {
      throw new IllegalArgumentException("Dialog was null");
    } else if (dialog.isReleased()) {
      throw new IllegalStateException("Dialog has been released [" + dialog + "], content dump = [" + dialog.getContentDebugging() + "]");
    }

    // Each animate() advances the shrink. When it finishes, the callback removes the dialog from
    // openDialogs and the loop ends, so a fresh show follows.
    while (this.openDialogs.contains(dialog) && dialog.isAnimatedCloseClosing()) {
      Logger2.log("Trying to show dialog while it was animating closing, finishing close animation and showing again [" + dialog + "]");
      dialog.animate();
    }


    // Set up the show animation - don't do any set ups if the dialog
    // is already showing
    if (!this.openDialogs.contains(dialog)) {
      synchronized (this.openDialogs) {
        this.openDialogs.add(dialog);
      }

      dialog.setInMainMenu(false);

      final VoidCallback openCallback = new VoidCallback() {
        public void perform() {

          // Position the text inputs so that they will
          // show up over the topmost dialog
          for (TextInputNative textInput : dialog.getNativeTextInputs()) {
            textInput.place();
          }

          // Call onShow
          dialog.onShow();

          dialog.setScaleTransition(null);

          // Save cache
          if (dialog.isCacheInRenderer()) {
            DialogManager.this.cachedDialogs.put(dialog.dialogManagerId, dialog);
          }
        }
      };

      if (dialog.isAnimatedOpen()) {
        final TransitionOld expandAnimation = new TransitionOld(5.0, 100.0, 8, 0, Easing.CUBIC_OUT);
        expandAnimation.setFinishedCallback(openCallback);
        dialog.setScaleTransition(expandAnimation);

      } else {
        openCallback.perform();
      }

      if (dialog.isDarkness()) {
        // Counted only on first show, so re-showing an open dialog does not count it twice.
        this.darknessCount++;
      }

    }

    dialog.setShowTimestamp(System.currentTimeMillis());
    // A step of 2 leaves a free slot below each dialog for the overlay. For example, with the
    // counter at 4 the dialog gets 6 and the overlay 5, which is above the previous dialog at 4.
    dialog.setzIndex(this.zIndexCounter += 2);

    if (dialog.isDarkness()) {
      if (this.darknessOverlay == null) {
        this.darknessOverlay = new DarknessOverlay();
        
        // Show the darkness overlay as soon as the animation finishes
        VoidCallback finishedCallback = dialog.getScaleTransition() == null ? null : dialog.getScaleTransition().getFinishedCallback();
        if(dialog.getScaleTransition() != null) {
          
          dialog.getScaleTransition().setFinishedCallback(new VoidCallback() {

            @Override
            public void perform() {
              
              if(DialogManager.this.isOpen(dialog)) {            
                if(!dialog.isAnimatedCloseClosing()) {
                  DialogManager.this.darknessOverlay.fadeIn();
                }              
              }
              
              if(finishedCallback != null) {
                finishedCallback.perform();
              }
            }
          });
          
        } else {
          this.darknessOverlay.fadeIn();
        }
      }

      this.darknessOverlay.setzIndex(dialog.getzIndex() - 1);
    }

    synchronized (this.openDialogs) {
      for (Dialog has : this.openDialogs) {
        if (has.equals(dialog)) {
          continue;
        }

        // Other open dialogs overlapping the new one are told their native inputs are now covered.
        Rectangle hasFrame = new Rectangle(has.getX(), has.getY(), has.getWidth(), has.getHeight());
        Rectangle dialogFrame = new Rectangle(dialog.getX(), dialog.getY(), dialog.getWidth(), dialog.getHeight());

        if (hasFrame.intersectsWith(dialogFrame)) {

          for (TextInputNative textInput : has.getNativeTextInputs()) {
            textInput.onObscuredByOtherDialog();
          }
        }
      }
    }

    // While in the main menu, flag the dialog and its darkness overlay
    if (PrivabexEngineCoreLoader.getInstance().isInMainMenu()) {
      dialog.setInMainMenu(true);
      if (dialog.isDarkness() && this.darknessOverlay != null) {
        this.darknessOverlay.setInMainMenu(true);
      }      
    }
  }

  public void animateAll()
  {
  	synchronized (this.openDialogs)
  	{
  		// The loop iterates over a copy, because an animate() that finishes a close removes the
  		// dialog from openDialogs during the loop.
  		Dialog[] openDialogArray = this.openDialogs.toArray(new Dialog[this.openDialogs.size()]);
  		
  		for(Dialog dialog : openDialogArray)
  		{
  			dialog.animate();
  		}
  	}
  }

  
  /**
   * Passes a drag down to the open dialogs, relative to each dialog. Front to back, and
   * stops at the first modal dialog.
   */
  public void handleDrag(Position toUpperLeft, Position toLowerRight) {
    synchronized (this.openDialogs) {
      // The loop walks the list from the last added dialog towards the first.
      for (int i = this.openDialogs.size() - 1; i >= 0; i--) {
        Dialog dialog = this.openDialogs.get(i);

        if (dialog instanceof TextInputHost && isOpen(dialog)) {
          // Converts the drag to dialog-local coordinates. For example, x = 300 with dialog x =
          // 250 and view offset 50 gives 300 - (250 - 50) = 100.
          Position dialogUpperLeft = new Position(toUpperLeft.getX() - (dialog.getX() - PrivabexEngineCoreLoader.getInstance().getViewportX()),
              toUpperLeft.getY() - (dialog.getY() - PrivabexEngineCoreLoader.getInstance().getViewportY()));
          Position dialogLowerRight = new Position(toLowerRight.getX() - (dialog.getX() - PrivabexEngineCoreLoader.getInstance().getViewportX()),
              toLowerRight.getY() - (dialog.getY() - PrivabexEngineCoreLoader.getInstance().getViewportY()));

          dialog.handleDrag(dialogUpperLeft, dialogLowerRight);
        }

        // A modal dialog stops the drag from reaching dialogs below it, even when the modal itself
        // did not take it.
        if (dialog.isModal()) {
          break;
        }
      }
    }
  }

  /**
   * Passes a mouse wheel activation down to all open dialogs.
   */
  public void handleMouseWheel(int dir) {
    synchronized (this.openDialogs) {
      for (Dialog dialog : this.openDialogs) {
        if (dialog instanceof TextInputHost && isOpen(dialog)) {
          dialog.handleMouseWheel(dir);
        }
      }
    }
  }

  /** @return the darkness overlay, or null if none is shown */
  public DarknessOverlay getDarknessOverlay() {
    return this.darknessOverlay;
  }

  /** @return the topmost modal dialog, or null if no modal dialog is open */
  public Dialog getModalDialog() {
    synchronized (this.openDialogs) {
      for (int i = this.openDialogs.size() - 1; i >= 0; i--) {
        Dialog dialog = this.openDialogs.get(i);
        if (dialog.isModal()) {
          return dialog;
        }
      }
      return null;
    }
  }

  public Dialog getTopDialog() {
    synchronized (this.openDialogs) {
      return this.openDialogs.isEmpty() ? null : this.openDialogs.get(this.openDialogs.size() - 1);
    }
  }

  public boolean hasOpenDialogs() {
    return !this.openDialogs.isEmpty();
  }

  public void close(Dialog dialog) {
    closeDialog(dialog, false);
  }

  public void closeAllDialogs() {
    synchronized (this.openDialogs) {
      // The loop iterates over a copy, since a close without animation removes the dialog from
      // openDialogs right away. AccountInfoPanel is always left open.
      for (Dialog dialog : new ArrayList<Dialog>(this.openDialogs)) {
        if(dialog instanceof AccountInfoPanel) { continue; }
        close(dialog);
      }
    }
  }

  public boolean isOpen(Dialog dialog) {
    if (dialog == null) {
      return false;
    }

    return this.openDialogs.contains(dialog);
  }

  public void enqueueDialog(Dialog dialog) {
    // Once the engine is ready, the dialog is shown directly and never enters the queue.
    if (PrivabexEngineCoreLoader.getInstance().isReadyForDialogs()) {

      // Show immediately
      showDialogInternal(dialog, false);
    } else {
      synchronized (this.queuedDialogs) {
        this.queuedDialogs.add(dialog);
      }
    }
  }

  public void show(Dialog dialog) {
    if (dialog.isShouldQueue()) {
      enqueueDialog(dialog);
    } else {
      showDialogInternal(dialog, false);
    }
  }
  
  public void showNextQueued() {

    synchronized (this.queuedDialogs) {
      if (!this.queuedDialogs.isEmpty()) {

        // Wait until there are no dialogs open which are currently queued
        boolean isNoDialogOpenIsQueue = true;
        synchronized (this.openDialogs) {
          for (Dialog openDialog : this.openDialogs) {
            if (this.queuedDialogs.contains(openDialog)) {
              isNoDialogOpenIsQueue = false;
              break;
            }
          }
        }

        if (isNoDialogOpenIsQueue) {

          // Show the next queued dialog
          final Dialog dialog = this.queuedDialogs.get(0);
          final VoidCallback onHide = dialog.getOnHide();

          // When the dialog reports hidden, remove it from the queued
          // list and perform the original on hide callback
          dialog.setOnHide(new VoidCallback() {

            public void perform() {
              synchronized (DialogManager.this.queuedDialogs) {
                DialogManager.this.queuedDialogs.remove(dialog);
              }

              if (onHide != null) {
                onHide.perform();
              }
            }
          });

          // Skip released dialogs
          if (dialog.isReleased()) {
            PrivabexEngineCore.sendRemoteLog("Queued dialog was released when trying to show, skipping, , content dump = [" + dialog.getContentDebugging() + "]");
            // A released dialog is dropped through the wrapped onHide, which removes it from the
            // queue just as a normal hide would.
            dialog.getOnHide().perform();
          } else {
            showDialogInternal(dialog, false);
          }
        }
      }
    }
  }

  public void forEachOpenDialog(Transformer<Dialog, Boolean> transformer) {
    synchronized (DialogManager.this.openDialogs) {
      for (Dialog dialog : this.openDialogs) {
        // Returning true from the transformer stops the iteration early.
        if (transformer.perform(dialog)) {
          return;
        }
      }
    }
  }
}
