/*
 * Completes the upgrade panel once the next weapon's sprite is ready. It appends to the row a
 * column holding a heading, the weapon name, and a cost line with a buy image button. The sprite
 * itself goes into the image stack as a clickable element. Both clickable elements share one
 * UpgradeClickAction, which reads type, cost and profile back from this object, while later
 * actions reach the enemy and dialog through enemyInfo.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.CanvasElement;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.ImageButton;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.LayoutContainer;
import privabex.engine.client.ui.dialog2.layout.LayoutElement.Spacer;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.TextUtils;

class WeaponChoiceCallback implements CallbackParam<ICanvas> {
	/**
	 * Image column created by EnemyInfoAction; it receives the weapon sprite.
	 */
	final StackLayout stack;
	final Profile profile;
	/**
	 * Price compared with profile.getCash() in UpgradeClickAction and ConfirmYesAction, and
	 * charged to the player on purchase.
	 */
	final int cost;
	final WeaponType type;
	final HorizontalLayout row;
	final EnemyInfoAction enemyInfo;
	
	WeaponChoiceCallback(EnemyInfoAction enemyInfo, HorizontalLayout row, WeaponType type, int cost, Profile profile, StackLayout stack) {
		this.enemyInfo = enemyInfo;
		this.row = row;
		this.type = type;
		this.cost = cost;
		this.profile = profile;
		this.stack = stack;
	}
	
	@Override
	public void perform(final ICanvas button) {
		LayoutContainer vertical = new StackLayout();
		
	    row.add(vertical);

	    {
	        TextElement text1 = new TextElement(new String(new char[]{'W', 'e', 'a', 'p', 'o', 'n', ' ', 'U', 'p', 'g', 'r', 'a', 'd', 'e', ':'}));
	        text1.setFontSize(18);
	        vertical.add(text1);
	    }
	    
	    vertical.add(new Spacer(1, 3));
	    {
	        TextElement text2 = new TextElement(type.getName());
	        text2.setFontSize(18);
	        vertical.add(text2);
	    }
	    
	    LayoutContainer horizontal = new HorizontalLayout();
	    vertical.add(horizontal);
	    {
	        String costStr = TextUtils.formatThousands(cost);
	        // The price uses the same colour and font size 24 as the Locked label in
	        // EnemyInfoAction.
	        TextElement text3 = new TextElement(new String(new char[]{'$'}) + costStr, new String(new char[]{'#', 'c', '7', 'a', 'e', '7', '3'}));
	        text3.setFontSize(24);
	        horizontal.add(text3);
	    }

	    horizontal.add(new Spacer(10, 1));
	    final UpgradeClickAction action = new UpgradeClickAction(this);

	    // hitTest triggers the purchase flow and returns true for whatever coordinates it is asked
	    // about, so every hit test on the sprite counts as a click.
	    stack.add(new CanvasElement(button) {
	    	@Override
	        public boolean hitTest(int x, int y, int width, int height) {
	            action.perform();
	            return true;
	        }
	    });

	    // getReady returns the bitmap directly, so unlike the weapon sprite this image is not
	    // loaded through a callback.
	    PlatformBitmap buy = MapScreen.getGameEngine().getImageManager().getReady(new String(new char[]{'/', 'g', 'f', 'x', '/', 'd', 'i', 'a', 'l', 'o', 'g', '/', 's', 'h', 'o', 'p', '/', 'b', 'u', 'y', 'b', 'u', 't', 't', 'o', 'n', '_', 's', 'm', 'a', 'l', 'l', '.', 'p', 'n', 'g'}));
	    // Behaves like the sprite: any hit test runs the shared action.
	    horizontal.add(new ImageButton(buy) {
	    	@Override
	        public boolean hitTest(int x, int y, int width, int height) {
	            action.perform();
	            return true;
	        }
	    });
	}
}
