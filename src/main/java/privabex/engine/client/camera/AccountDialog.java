/*
 * Builds a modal framed window showing one horizontal row with spacers around it: an image, then
 * either two clickable text links when no user is signed in, or the current display name and one
 * link when a user is. The constructor installs a stack layout and fills it through buildMenu.
 * buildMenu empties and rebuilds the row on every call, so calling it again after the account
 * state changes refreshes the window. Clicks open a login or registration dialog, or sync local
 * game state for the current user and then log out inside the sync callback.
 */
package privabex.engine.client.camera;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.ui.dialog.registration.LoginDialog;
import privabex.engine.client.ui.dialog.registration.RegistrationDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Stats;

public class AccountDialog extends FramedWindow {
   /**
    * Root layout, set on the window once in the constructor; buildMenu refills it in place instead
    * of replacing it.
    */
   private StackLayout menuLayout;

   public AccountDialog() {
      super(null, 15, 15, 0);
      // Zero shade opacity with modal set: the window is modal, but nothing behind it is shaded.
      this.setShadeOpacity(0.0D);
      this.setAnimatedOpen(false);
      this.setUpdatable(true);
      this.setModal(true);
      this.menuLayout = new StackLayout();
      this.setLayout(this.menuLayout);
      this.buildMenu();
   }

   public void buildMenu() {
      // Clearing first keeps repeated calls from stacking a second row under the first.
      this.menuLayout.clearChildren();
      LayoutElement.LayoutContainer optionsLayout = new HorizontalLayout();
      // Spacers of 1 by 10 above and below the row give vertical padding, while the 10 by 1
      // spacers inside the row separate its items horizontally.
      this.menuLayout.add(new LayoutElement.Spacer(1, 10));
      this.menuLayout.add(optionsLayout);
      this.menuLayout.add(new LayoutElement.Spacer(1, 10));
      optionsLayout.add(new LayoutElement.Spacer(10, 1));
      // The row always starts with an image loaded through the game engine's image manager from a
      // fixed resource path.
      optionsLayout.add(MapScreen.getGameEngine().getImageManager().loadLayoutImage(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0), 'x', '/', (char) (int) Math.abs(109L), 'e', (char) (int) Math.abs(110.0), 'u', (char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0F), 'h', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(103L), 'h', 's', (char) (int) Math.abs(99.0F), (char) Math.abs(111), (char) Math.abs(114), 'e', (char) (int) Math.abs(95L), 'a', (char) (int) Math.abs(118L), 'a', (char) Math.abs(116), (char) (int) Math.abs(97.0), 'r', (char) Math.abs(95), 's', (char) Math.abs(105), 'l', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(111L), (char) Math.abs(117), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(116.0F), 'e', '.', (char) (int) Math.abs(112.0F), 'n', (char) (int) Math.abs(103.0F)})));
      optionsLayout.add(new LayoutElement.Spacer(10, 1));
      // Each branch assigns this, so the add after the branch needs no check. In the signed-out
      // branch it holds the registration link despite its name, and in the signed-in branch it
      // holds the logout link.
      TextElement logOffElement;
      // Not logged in: offer login or registration; otherwise show the user name and a logout link.
      if(PrivabexEngineCoreLoader.getInstance().getUserId() <= 0L) {
         // A user id of zero or below counts as signed out. This first link builds and shows a new
         // LoginDialog on every click.
         optionsLayout.add(new TextElement(new TextElement.TextLink(new String(new char[]{(char) Math.abs(76), (char) (int) Math.abs(111L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0)}), new TextElement.ClickHandler() {
            @Override
            public void onClick(Position from, Position to) {
               (new LoginDialog()).addToScreen();
            }
         })));
         // Plain, non-clickable text that sits between the two links.
         optionsLayout.add(new TextElement(new String(new char[]{' ', 'o', 'r', (char) (int) Math.abs(32.0F)})));
         logOffElement = new TextElement(new TextElement.TextLink(new String(new char[]{(char) (int) Math.abs(114L), (char) Math.abs(101), 'g', 'i', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F), 'r'}), new TextElement.ClickHandler() {
            @Override
            public void onClick(Position from, Position to) {
               // The registration start is recorded in stats before the dialog is shown, so the
               // event counts even if the user abandons the dialog.
               Stats.logResource(Stats.StatsResource.REGISTRATION_STARTED);
               (new RegistrationDialog()).addToScreen();
            }
         }));
      } else {
         String userNameObject;
         // A display name from Facebook login info takes precedence; the loader's stored username
         // is used only when that info is null.
         if(PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo() != null) {
            userNameObject = PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo().getDisplayName();
         } else {
            userNameObject = PrivabexEngineCoreLoader.getInstance().getUsername();
         }

         optionsLayout.add(new TextElement(userNameObject));
         optionsLayout.add(new LayoutElement.Spacer(10, 1));
         logOffElement = new TextElement(new TextElement.TextLink(new String(new char[]{(char) Math.abs(76), (char) (int) Math.abs(111.0), (char) (int) Math.abs(103L), 'o', (char) (int) Math.abs(117.0F), (char) Math.abs(116)}), new TextElement.ClickHandler() {
            @Override
            public void onClick(Position from, Position to) {
               // Logout waits on the sync: it runs only in the callback, so it never happens
               // before the sync answers, and not at all if the callback never fires. The returned
               // Profile is ignored.
               PrivabexEngineCoreLoader.getInstance().syncLocalGameState(PrivabexEngineCoreLoader.getInstance().getUserId(), new CallbackParam<Profile>() {
                  @Override
                  public void perform(Profile profile) {
                     Stats.logResource(Stats.StatsResource.LOGOUT);
                     // the loader's logout clears the account, then restarts on the default map
                     PrivabexEngineCoreLoader.getInstance().logout();
                  }
               });
            }
         }));
      }

      // Added last, after the user name or the plain text, then followed by a trailing 10-pixel
      // spacer.
      optionsLayout.add(logOffElement);
      optionsLayout.add(new LayoutElement.Spacer(10, 1));
   }
}
