/*
 * Builds a 370×200 dialog that reports the result of the player's own mission. It shows the
 * outcome title, the mission item icon, an optional respect reward, sentences about what was
 * jacked or killed, beef changes, any online-dealing suspension, and an OK button that hides the
 * dialog. All content is assembled once in the constructor as nested vertical and horizontal
 * containers, using MissionInfoResults and the Mission definition for that type. show pauses the
 * game unless a menu was already open and records this in menuWasOpen, which onHide reads to
 * decide whether to unpause.
 */
package privabex.engine.client.ui.dialog.mission;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain2.Mission;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.ingamemenu.ItemPanel;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

public class MissionResultOwnerPopup extends BaseDialog {
  /**
   * Captured by show before pausing, so onHide only unpauses when show did the pausing; an already
   * open menu keeps its paused state.
   */
  private boolean menuWasOpen;

  public MissionResultOwnerPopup(final MissionInfoResults info) {
    super(new Size(370, 200));

    final VerticalContainer layout = new VerticalContainer(new Size(370,
        200));
    layout.setPaddingX(10);
    layout.setPaddingY(10);

    // Aborted takes precedence over the success flag, so an aborted mission always reads '<TYPE>
    // ABORTED!'.
    Element text = new TextElement(info.getMissionType().toString().toUpperCase() +
        (info.isAborted() ? " ABORTED!" :
            (info.isSuccessful() ? " SUCCEEDED!" : " FAILED!")));
    text.setAlignmentHorizontal(110);
    layout.add(text);

    layout.add(new Element.SpacerElement(1, 10));

    final Element.ElementContainer messageContainer = new HorizontalContainer();
    layout.add(messageContainer);

    // The 82×71 canvas starts empty and is filled only when renderItemIcon calls back, which then
    // marks the element as updated.
    final ICanvas missionItemImage = ICanvasUtil.createCanvas(82, 71);
    final Element.CanvasElement missionItemElement = new Element.CanvasElement(missionItemImage);
    ItemPanel.renderItemIcon(Mission.getByType(info.getMissionType()).getItemIconSmall(), null, new CallbackParam<ICanvas>() {
      @Override
      public void perform(final ICanvas canvas) {
        missionItemImage.drawCanvas(canvas, 0, 0);
        missionItemElement.setLastUpdated();
      }
    });

    // A spacer pushes the icon column down 5 pixels, and a 15-pixel spacer separates it from the
    // text column.
    messageContainer.add(new VerticalContainer(new Element.SpacerElement(1, 5), missionItemElement));
    messageContainer.add(new Element.SpacerElement(15, 1));
    final Element.ElementContainer textContainer = new VerticalContainer();
    messageContainer.add(textContainer);

    final int respect = Mission.getByType(info.getMissionType()).getRespectBonus();
    // Respect appears only for a successful, non-aborted result whose mission type grants a
    // positive bonus. The word 'respect' is left out when the target's rank is above zero.
    if (!info.isAborted() && info.isSuccessful() && respect > 0) {
      final Element.ElementContainer respectLine = new HorizontalContainer();
      respectLine.add(PrivabexEngineCore.getPlatform().getImageManager().
          onReadyHolder("/gfx/dialog/profile/respect.png"));
      respectLine.add(new TextElement(" " + respect, "#CCCCCA"));
      respectLine.add(new TextElement(" " + (info.getTarget().getRank() > 0 ? "" : "respect ") + "earned!"));
      textContainer.add(respectLine);
      textContainer.add(new Element.SpacerElement(1, 8));
    }

    // Any runtime failure while building the text is rethrown, wrapped with a message naming this
    // stage.
    try {
      Element.ElementContainer line = new HorizontalContainer();
      textContainer.add(line);
      // This single profile link is reused for every mention of the target below.
      final TextElement.TextProfileLink nickname = new TextElement.TextProfileLink(info.getTarget());
      // An aborted result only says the target was unavailable; no outcome details follow.
      if (info.isAborted()) {
        line.add(new TextElement(nickname), new TextElement(" was unavailable."));
        textContainer.add(new TextElement("Try again later."));
        textContainer.add(new Element.SpacerElement(1, 8));
      } else {
        if (Mission.getByType(info.getMissionType()).isHostile()) {
          if (info.isSuccessful()) {
            line.add(new TextElement("You "));
            // For JACKING the money goes on the first line, e.g. 'You jacked $<amount> from
            // <target>'; with zero money it reads just 'You jacked <target>'.
            if (info.getMissionType().equals(MissionType.JACKING)) {
              if (info.getMoneyJacked() > 0) {
                final String amount = StringUtil.formatNumber(info.getMoneyJacked());
                line.add(new TextElement("jacked "), new TextElement("$" + amount, "#CCCCCA"), new TextElement(" from "), new TextElement(nickname));
              } else {
                line.add(new TextElement("jacked "), new TextElement(nickname));
              }
            } else {
              // Every other hostile type is phrased as a murder. A possessive and ' worker' are
              // appended when any worker died, with a bare apostrophe for names ending in s or z
              // and 's otherwise.
              line.add(new TextElement("murdered "), new TextElement(nickname));
              if (info.getWorkersKilled() > 0) {
                  line.add(new TextElement(info.getTarget().getName().toLowerCase().endsWith("s") ||
                      info.getTarget().getName().toLowerCase().endsWith("z") ? "'" : "'s", "#CCCCCA"),
                      new TextElement(" worker"));
              }
            }

            // This reads as money jacked on a non-JACKING mission, or any product jacked, because
            // && binds tighter than ||; JACKING money was already reported above.
            if (info.getMoneyJacked() > 0 && !info.getMissionType().equals(MissionType.JACKING) || info.getProductJacked() > 0) {
              line = new HorizontalContainer();
              textContainer.add(line);
              line.add(new TextElement("and jacked "));
              if (info.getMoneyJacked() > 0 && !info.getMissionType().equals(MissionType.JACKING)) {
                final String amount = StringUtil.formatNumber(info.getMoneyJacked());
                // ' and ' joins the money to a following product count; otherwise a trailing space
                // is left before whatever ends the line.
                line.add(new TextElement("$" + amount, "#CCCCCA"),
                    new TextElement(info.getProductJacked() > 0 ? " and " : " "));
              }
              if (info.getProductJacked() > 0) {
                line.add(new TextElement(info.getProductJacked() + " product", "#CCCCCA"));
              }
            }

            // On MURDER missions one killed worker is not counted as extra, so only further deaths
            // are. With no extra deaths the sentence ends with '!' on the current line. E.g. a
            // MURDER with 3 workers killed and the target alive adds 'and shot down 2 of his
            // workers!'.
            if (!info.isTargetKilled() && info.getWorkersKilled() <= (info.getMissionType().equals(MissionType.MURDER) ? 1 : 0)) {
              line.add(new TextElement("!"));
            } else {
              line = new HorizontalContainer();
              textContainer.add(line);

              line.add(new TextElement("and shot down "));
              if (info.isTargetKilled()) {
                line.add(new TextElement(nickname));
                if (info.getWorkersKilled() > (info.getMissionType().equals(MissionType.MURDER) ? 1 : 0)) {
                  line.add(new TextElement(" and "));
                }
              }
              if (info.getWorkersKilled() > (info.getMissionType().equals(MissionType.MURDER) ? 1 : 0)) {
                line.add(new TextElement((info.getWorkersKilled() - (info.getMissionType().equals(MissionType.MURDER) ? 1 : 0)) + " of his workers"));
              }
              line.add(new TextElement("!"));
            }
          } else {
            // A failed hostile mission only names the target.
            line.add(new TextElement("Your attack on "), new TextElement(nickname), new TextElement(" failed!"));
          }
          textContainer.add(new Element.SpacerElement(1, 8));
          // Existing beef is reported in preference to settled beef, so at most one beef line
          // appears.
          if (info.hasBeef()) {
            line = new HorizontalContainer();
            textContainer.add(line);
            textContainer.add(new Element.SpacerElement(1, 8));
            line.add(new TextElement(nickname),
                new TextElement(" has  "),
                PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/beef_25.png"),
                new TextElement(" beef", "#CCCCCA"),
                new TextElement(" over this attack!")
            );
          } else if (info.isBeefSettled()) {
            line = new HorizontalContainer();
            textContainer.add(line);
            textContainer.add(new Element.SpacerElement(1, 8));
            line.add(new TextElement("Your  "),
                PrivabexEngineCore.getPlatform().getImageManager().onReadyHolder("/gfx/beef_25.png"),
                new TextElement(" beef", "#CCCCCA"),
                new TextElement(" with "),
                new TextElement(nickname),
                new TextElement(" is settled!")
            );
          }
          // Dealing is suspended only after a successful MURDER on a target who deals online.
          final boolean bankUnavailable = info.getMissionType().equals(MissionType.MURDER) &&
              Boolean.TRUE.equals(info.isSuccessful()) && info.getTarget().isOnlineDealer();
          if (bankUnavailable) {
            // The suspension constant is converted to minutes and rounded; the unit is singular
            // only for exactly 1.
            final int minutes = Math.round(GameConstants.DEALING_SUSPENSION_MILLIS / 60000);

            // This link is built with the extra true flag, unlike nickname.
            final TextElement.TextProfileLink nicknameBanker = new TextElement.TextProfileLink(info.getTarget(), true);

            textContainer.add(new HorizontalContainer(
                new TextElement(nicknameBanker),
                new TextElement((info.getTarget().getName().toLowerCase().endsWith("s") ||
                    info.getTarget().getName().toLowerCase().endsWith("z") ? "'" : "'s") + " online dealing is "),
                new TextElement("out of commission", "#CCCCCA")
            ));
            textContainer.add(new HorizontalContainer(
                new TextElement("for "),
                new TextElement(minutes + " minute" + (minutes == 1 ? "" : "s"), "#CCCCCA"),
                new TextElement("!")
            ));
            textContainer.add(new Element.SpacerElement(1, 8));
          }
        } else {
          // Non-hostile missions get text only when they failed and someone died; a killed target
          // is reported in preference to killed workers.
          if (!info.isSuccessful() && (info.isTargetKilled() || info.getWorkersKilled() > 0)) {

            if (info.isTargetKilled()) {
              line.add(new TextElement("You killed "), new TextElement(nickname), new TextElement("."));
            } else if (info.getWorkersKilled() > 0) {
              line.add(new TextElement("You killed "), new TextElement(nickname), new TextElement((info.getTarget().getName().toLowerCase().endsWith("s") ||
                  info.getTarget().getName().toLowerCase().endsWith("z") ? "'" : "'s") + " worker."));
            }

          }
        }
      }
    } catch (final RuntimeException exception) {
      throw new RuntimeException("Error creating mission results owner dialog: Adding text", exception);
    }

    layout.add(new Element.SpacerElement(1, 17));

    // OK only hides the dialog; unpausing is left to onHide.
    final ButtonV2 retryButton = new ButtonV2("OK", 100, new VoidCallback() {
      @Override
      public void perform() {
        hideDialog();
      }
    });
    final Element.ButtonElement okButton = new Element.ButtonElement(retryButton);
    okButton.setAlignmentHorizontal(110);
    layout.add(okButton);

    setElementLayout(layout);
  }

  @Override
  protected double getBackgroundTransparency() {
    return 0.8;
  }

  @Override
  public void onHide() {
    if (!menuWasOpen) {
      PrivabexEngineCore.getInstance().setPaused(false);
    }
    super.onHide();
  }

  @Override
  public void show() {
    // The menu state is read before setPausedState, so it reflects the game as show found it.
    menuWasOpen = PrivabexEngineCoreLoader.getInstance().isMenuOpen();
    if (!menuWasOpen) {
      PrivabexEngineCore.getInstance().setPausedState(true, true);
    }
    super.show();
  }

}
