/*
 * Fills EnemyDialog2's stack layout when run from the core loader queue. It adds a row with the
 * enemy portrait and its current weapon name and sprite. Unless that weapon is already a machine
 * gun, it then adds a panel for the next tier. The panel shows as locked when a machine gun needs
 * more respect than the profile has; otherwise WeaponChoiceCallback builds it once the sprite
 * loads. An OK button that closes the dialog comes last. Images arrive through callbacks, so their
 * elements go into containers already placed in the layout.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.DialogWrapper;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

class EnemyInfoAction implements Callback {

	final Enemy enemy;
	final EnemyDialog2 enemyDialog;
	
	EnemyInfoAction(EnemyDialog2 enemyDialog, Enemy enemy) {
		this.enemyDialog = enemyDialog;
		this.enemy = enemy;
	}
	
	@Override
	public void perform() {
		// Read once and shared by the lock check and WeaponChoiceCallback.
		Profile profile = MapScreen.getInstance().getPlayer().getProfile();
        LayoutContainer horizontal = new HorizontalLayout();
        enemyDialog.layout.add(horizontal);
        
        // Portrait column sized 90 by 1; the canvas from renderEnemyIcon is added to it only when
        // the sprite has loaded, possibly after this method returns.
        StackLayout portraitStack = new StackLayout(new Size(90, 1));
        portraitStack.setStretchHeight(10);
        horizontal.add(portraitStack);
        enemyDialog.renderEnemyIcon(enemy.getCharacter(), new CallbackParam<ICanvas>() {
        	@Override
            public void perform(ICanvas bitmap) {
                portraitStack.add(new CanvasElement(bitmap));
            }
        });
        
        StackLayout vertical = new StackLayout(new Size(1, 100));
        vertical.setStretchWidth(10);
        horizontal.add(vertical);
        vertical.add(new Spacer(1, 3));
        
        {
            TextElement enemyInfo = new TextElement(enemy.getWeaponType().getName());
            enemyInfo.setFontSize(18);
            vertical.add(enemyInfo);
        }
        
        // Empty container placed now so the weapon sprite, which loads later, still lands under
        // the weapon name.
        final LayoutContainer weaponImageStack = new StackLayout();
        vertical.add(weaponImageStack);
        MenuDialogs.loadImageByPath(enemy.getWeaponType().getSpritePath(), null, new CallbackParam<ICanvas>() {
        	@Override
            public void perform(ICanvas button) {
            	weaponImageStack.add(new CanvasElement(button));
            }
        });
        
        enemyDialog.layout.add(new Spacer(1, 15));
        
        {
            int upgradeCost;
            WeaponType weaponType;

            // next tier: a gun upgrades to a shotgun, anything else to a machine gun
            if (!enemy.getWeaponType().equals(WeaponType.MACHINEGUN)) {
                if (enemy.getWeaponType().equals(WeaponType.GUN)) {
                    weaponType = WeaponType.SHOTGUN;
                    upgradeCost = GameConstants.SHOTGUN_UPGRADE_COST;
                } else {
                    weaponType = WeaponType.MACHINEGUN;
                    upgradeCost = GameConstants.MACHINEGUN_UPGRADE_COST;
                }
                
                // The panel is added before its contents, which fixes its place above the OK
                // button even though its contents load later.
                HorizontalLayout weaponPanel = new HorizontalLayout();
                enemyDialog.layout.add(weaponPanel);
            	StackLayout weaponImageStack2 = new StackLayout(new Size(90, 1));
            	weaponImageStack2.setStretchHeight(10);
            	weaponPanel.add(weaponImageStack2);
                // Only the machine-gun tier has a respect gate, so a shotgun upgrade is always
                // offered. With respect below MACHINEGUN_MIN_LEVEL, only the locked sprite and
                // text are shown and no buy control exists.
                if (weaponType.equals(WeaponType.MACHINEGUN) && profile.getRespect() < GameConstants.MACHINEGUN_MIN_LEVEL) {

                	MenuDialogs.loadImageByPath(ProductType.lockedProduct.getSpritePath(), null, new CallbackParam<ICanvas>() {
                		@Override
                        public void perform(ICanvas button) {
                			weaponImageStack2.add(new CanvasElement(button));
                        }
                    });

                    LayoutContainer locked = new StackLayout();
                    weaponPanel.add(locked);
                	TextElement lockedEnemyInfo = new TextElement(new String(new char[]{'W', 'e', 'a', 'p', 'o', 'n', ' ', 'U', 'p', 'g', 'r', 'a', 'd', 'e', ':'}));
                	lockedEnemyInfo.setFontSize(18);
                	locked.add(lockedEnemyInfo);
                	locked.add(new Spacer(1, 3));
                	TextElement text2 = new TextElement(new String(new char[]{'L', 'o', 'c', 'k', 'e', 'd'}), new String(new char[]{'#', 'c', '7', 'a', 'e', '7', '3'}));
                	text2.setFontSize(24);
                    locked.add(text2);
                } else {

                    // WeaponChoiceCallback adds the price and the buy controls when the sprite is
                    // ready. It keeps this action so later steps can reach the enemy and the
                    // dialog.
                    MenuDialogs.loadImageByPath(weaponType.getSpritePath(), null
                        , new WeaponChoiceCallback(this, weaponPanel, weaponType, upgradeCost, profile, weaponImageStack2));
                }
            }
        }

        // CloseAction removes enemyDialog from the screen.
        TextButton closeButton = new TextButton(new String(new char[]{'O', 'K'}), 70, new CloseAction(this));

        enemyDialog.layout.add(new Spacer(1, 15));
        DialogWrapper buttonWrapper = new DialogWrapper(closeButton);
        buttonWrapper.setHAlign(110);
        enemyDialog.layout.add(buttonWrapper);
	}
	
}
