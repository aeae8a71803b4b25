/*
 * Builds a full-screen, three-step mission dialog against one target: pick a mission type, pick
 * soldiers, then review a summary and confirm. The constructor lays out every step in one vertical
 * stack and marks the current step by scaling its banner to 1.0 and the others to 0.5. The shared
 * fields carry state between steps: the mission card callbacks set selectedDeal, createSoldierList
 * fills enemyRows, and the confirm callback reads both. Images load through asynchronous
 * callbacks, so the warning dialogs and several icons only exist once their images arrive.
 * Confirming hands the chosen mission and soldiers to MultiplayerManager.startMission and closes
 * the dialog.
 */
package privabex.engine.client.ui.dialog.mission;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.entity.WorkerType;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.tasks.prompt.ToggleButton;
import privabex.engine.client.ui.dialog.ProfileDialog;
import privabex.engine.client.ui.dialog.EnemyDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.InventoryPanel;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.ScrollLayout;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;

/**
 * Popup that walks the player through choosing a mission, its soldiers and a final confirmation
 * against one target.
 */
public class MissionDialog extends PopupDialog {

	/**
	 * Change listener for every soldier toggle; it is assigned inside the step-two callback, so it
	 * must be set before createSoldierList runs or the toggles get a null listener.
	 */
	private transient CallbackParam<Boolean> selectionCallback;
	/**
	 * Mission chosen in step one; createSoldierList, the summary and the confirm button all read
	 * it, so it must be set before showSoldierStep runs.
	 */
	transient MissionDefinition selectedDeal;
	/**
	 * Warning dialogs built only once the shared warning image has loaded, so both stay null until
	 * then; dispose and onHide check for that.
	 */
	private transient TimedDialog tooWeakDialog;
	private transient TimedDialog tooStrongDialog;
	/**
	 * One entry per soldier toggle, in the order createSoldierList added them; the next, confirm
	 * and selection callbacks scan it to find the checked soldiers.
	 */
	transient List<EnemyRow> enemyRows = new ArrayList<EnemyRow>();
	
	/**
	 * Root container holding all three steps; getLayout returns it.
	 */
	private StackLayout layout;

	/**
	 * Builds every step up front, but leaves steps two and three empty until showSoldierStep and
	 * the Next button fill them in. The flags tooWeak, tooStrong, recovering and noDistributor are
	 * computed once here, so later changes to the target or profile do not reach an open dialog.
	 */
	public MissionDialog(final HumanPlayer player, final TargetInfo targetInfo) {
		super(new String(new char[]{(char) Math.abs(78), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(119.0),
				(char) (int) Math.abs(32L), (char) (int) Math.abs(77.0F), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(115.0F), (char) Math.abs(115), 'i', 'o', (char) Math.abs(110)}), false, false,
				true);
		
		// Beefs let the player go past some limits: they clear tooWeak and tooStrong, let extra
		// soldiers be picked, and are passed to getAmount for each mission's cost.
		final boolean hasBeefs = (targetInfo.getBeefs() > 0);

		// The title bar is reduced because each step draws its own banner.
		enableFullScreen();
		setTitleBarHeight(10);

		// Both warning dialogs share one image, so they are created together in its load callback.
		// Until it fires, tooWeakDialog and tooStrongDialog are null.
		MapScreen.getInstance().getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103.0), 'f', (char) (int) Math.abs(120.0F), '/',
				'd', (char) (int) Math.abs(105L), 'a', (char) (int) Math.abs(108.0F), 'o', 'g', '_',
				(char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0), (char) Math.abs(111), (char) Math.abs(110),
				(char) Math.abs(115), (char) (int) Math.abs(47.0), (char) Math.abs(115), 'c',
				(char) (int) Math.abs(97.0), 'l', 'e', (char) (int) Math.abs(115L), (char) (int) Math.abs(95L), 'u',
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(118L), 'e',
				(char) (int) Math.abs(110.0F), (char) Math.abs(46), (char) (int) Math.abs(112.0F), (char) Math.abs(110),
				'g'}), new ImageManager.ImageLoadCallback() {
			@Override
			public void onImageLoaded(PlatformBitmap bitmap) {
				TimedDialog weakDialog = new TimedDialog(bitmap,
						new String(new char[]{'T', (char) Math.abs(97), (char) (int) Math.abs(114.0F),
						(char) (int) Math.abs(103L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(116L), ' ',
						'i', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(116L),
						(char) Math.abs(111), (char) Math.abs(111), ' ', (char) Math.abs(119),
						(char) (int) Math.abs(101.0), (char) Math.abs(97), (char) (int) Math.abs(107L), '!'}), true);
				// Shaded and interactive like the too-strong dialog below; only the message text
				// differs.
				weakDialog.setShadeOpacity(0.6);
				weakDialog.setInteractive(true);
				tooWeakDialog = weakDialog;
				
				TimedDialog strongDialog = new TimedDialog(bitmap,
						new String(new char[]{'T', (char) Math.abs(97), 'r', (char) (int) Math.abs(103L),
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(32L), 'i',
						(char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0), 't', 'o', (char) Math.abs(111),
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0),
						(char) (int) Math.abs(114.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0), 'g',
						(char) (int) Math.abs(33.0)}), true);
				strongDialog.setShadeOpacity(0.6);
				strongDialog.setInteractive(true);
				tooStrongDialog = strongDialog;
			}
		});

		// Fixed 550 by 415 frame; the mission type list and the soldier list scroll inside it at
		// the same 550 width.
		layout = new StackLayout(new Size(550, 415));
		// The three step banners stay in the layout for the whole life of the dialog; only their
		// scale changes to mark the current step.
		final StackLayout stepOneLayout = new StackLayout(InGameMenuDialog.createTitleBanner(new String(new char[]{(char) Math.abs(83),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), (char) Math.abs(112),
				(char) (int) Math.abs(32.0), (char) Math.abs(49), (char) (int) Math.abs(58L), ' ', 'C',
				(char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(77.0), 'i', 's',
				's', (char) (int) Math.abs(105.0F), 'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(84.0), (char) Math.abs(121), 'p', 'e'})));
		final StackLayout stepTwoLayout = new StackLayout(InGameMenuDialog.createTitleBanner(new String(new char[]{(char) Math.abs(83),
				(char) Math.abs(116), (char) Math.abs(101), (char) (int) Math.abs(112.0), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(50.0F), (char) (int) Math.abs(58L), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(67L), 'h', 'o', (char) Math.abs(111), 's', 'e', ' ', (char) Math.abs(83), 'o',
				(char) (int) Math.abs(108.0F), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(101.0F), (char) Math.abs(114), (char) (int) Math.abs(115L),
				(char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), 'o', (char) (int) Math.abs(114.0F),
				(char) Math.abs(32), (char) (int) Math.abs(77.0F), 'i', (char) Math.abs(115),
				(char) (int) Math.abs(115.0), 'i', 'o', (char) (int) Math.abs(110L)})));
		final StackLayout stepThreeLayout = new StackLayout(InGameMenuDialog.createTitleBanner(new String(new char[]{'S',
				't', (char) (int) Math.abs(101L), (char) (int) Math.abs(112.0), ' ', '3', ':', (char) Math.abs(32),
				(char) (int) Math.abs(67.0F), (char) (int) Math.abs(111.0), 'n', 'f', (char) (int) Math.abs(105.0), 'r',
				(char) (int) Math.abs(109.0)})));
		// Empty until the Next button is built in showSoldierStep; later removed from layout when
		// step three starts.
		final StackLayout soldierContent = new StackLayout();
		// The alignment codes 110 and 30 are passed through to the layout unchanged.
		StackLayout buttonBar = new StackLayout();
		buttonBar.setHAlign(110);
		buttonBar.setVAlign(30);
		// Disabled at the end of the constructor and enabled only when step three opens, so a
		// mission can only start from the summary.
		final LayoutElement.DialogWrapper confirmButton = new LayoutElement.DialogWrapper(new TextButton(new String(new char[]{(char) (int) Math.abs(67.0F),
				(char) (int) Math.abs(111L), (char) Math.abs(110), (char) (int) Math.abs(102L),
				(char) (int) Math.abs(105.0), (char) Math.abs(114), (char) (int) Math.abs(109.0)}), 100,
				new Callback() {
			@Override
			public void perform() {
				// The checked toggles are collected again here rather than reusing step three's
				// list, so they reflect the toggles' state at the moment of confirming.
				List<Enemy> soldiers = new ArrayList<Enemy>();
				for (EnemyRow row : enemyRows) {
					if (row.toggle.getChecked()) {
						soldiers.add(row.enemy);
					}
				}
				// The beef flag is passed on as well, so the mission is started with the same cost
				// basis the cards and summary showed.
				MultiplayerManager.getInstance().startMission(player, targetInfo, selectedDeal, soldiers, hasBeefs);
				WindowManager.getInstance().close(MissionDialog.this);
			}
		}));
		// Placeholder for an image button filled in asynchronously; it starts at 0.5 scale (set
		// near the end) and grows to 1.0 in step three only for a deal with a positive cost.
		final StackLayout purchaseLayout = MapScreen.getInstance().getImageManager()
				.loadLayoutAsync(new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) Math.abs(102),
				(char) (int) Math.abs(120L), '/', (char) Math.abs(102), 'b', (char) (int) Math.abs(47L),
				(char) Math.abs(98), (char) (int) Math.abs(117.0F), 'y', (char) (int) Math.abs(95.0),
				(char) (int) Math.abs(119L), (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0),
				(char) (int) Math.abs(104.0F), '_', (char) (int) Math.abs(102L), (char) (int) Math.abs(98.0), '.',
				(char) (int) Math.abs(112L), 'n', 'g'}), new ImageManager.ImageLayoutCallback() {
			@Override
			public void onLoaded(PlatformBitmap bitmap, StackLayout container) {
				// The image button logs the click with the selected mission's label and shows a
				// timed message; it reads selectedDeal at click time, which is set by then because
				// the button is only enlarged in step three.
				LayoutElement.ImageButton image = new LayoutElement.ImageButton(bitmap);
				image.withHitAction(new Callback() {
					@Override
					public void perform() {
						Stats.logWithDetail(Stats.StatsResource.FACEBOOK_PURCHASE_CLICKED,
								new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(45), ' ',
								(char) (int) Math.abs(77.0F), 'i', 's', (char) Math.abs(115),
								(char) (int) Math.abs(105L), 'o', (char) Math.abs(110), (char) (int) Math.abs(32.0F),
								'\''}) + selectedDeal.getLabel() + new String(new char[]{(char) (int) Math.abs(39.0F)}));
						new TimedDialog(new String(new char[]{'C', (char) (int) Math.abs(111L), 'm',
								(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
								(char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(83.0),
								(char) Math.abs(111), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F),
								(char) Math.abs(33)}), true).addToScreen();
					}
				});
				container.add(image);
			}
		});
		// Step three's summary is added here by the Next button callback.
		final StackLayout summaryContent = new StackLayout();
		StackLayout missionTypeContent = new StackLayout();
		// The mission cards scroll in a 550 by 210 window followed by a 10-pixel gap; the whole
		// section is removed once a mission is picked.
		final StackLayout missionTypeSection = new StackLayout(new ScrollLayout(missionTypeContent,
				new Size(550, 210)), new LayoutElement.Spacer(1, 10));

		// Step 2: pick the soldiers for the selected mission
		final Callback showSoldierStep = new Callback() {
			@Override
			public void perform() {
				// Enlarging the step-two banner and shrinking the others marks soldier picking as
				// the current step.
				stepOneLayout.setScale(0.5F);
				stepTwoLayout.setScale(1.0F);
				stepThreeLayout.setScale(0.5F);
				// Removing the card section keeps a second card from being picked and replacing
				// selectedDeal mid-flow.
				layout.remove(missionTypeSection);
				TextButton nextButton = new TextButton(new String(new char[]{'N',
						(char) Math.abs(101), (char) Math.abs(120), 't', ' ', '>', (char) (int) Math.abs(62.0F)}), 100,
						new Callback() {
					// Step 3: summary of the mission before confirming
					@Override
					public void perform() {
						// Snapshot of the checked soldiers when Next is pressed; the portrait
						// callback below compares its count against this list's size.
						final List<Enemy> selectedEnemies = new ArrayList<Enemy>();
						for (EnemyRow row : enemyRows) {
							if (row.toggle.getChecked()) {
								selectedEnemies.add(row.enemy);
							}
						}
						stepOneLayout.setScale(0.5F);
						stepTwoLayout.setScale(0.5F);
						stepThreeLayout.setScale(1.0F);
						layout.remove(soldierContent);
						// From here on the confirm button can start the mission.
						confirmButton.setEnabled(true);
						// For example, a mission whose getAmount(hasBeefs) is 0 leaves the
						// purchase button at half scale.
						if (selectedDeal.getAmount(hasBeefs) > 0) {
							purchaseLayout.setScale(1.0F);
						}
						// The summary is two header/value pairs of rows: target, mission and
						// soldiers, then reward and cost; each column is 163 wide with 30-pixel
						// gaps.
						StackLayout summary = new StackLayout();
						HorizontalLayout headerRow = new HorizontalLayout(new LayoutElement[0]);
						summary.add(headerRow);
						TextElement targetHeader = new TextElement(new String(new char[]{'T', 'a', (char) Math.abs(114),
								(char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116L)}),
								new String(new char[]{'#', (char) (int) Math.abs(99L), '7', (char) (int) Math.abs(97L),
								(char) Math.abs(101), '7', (char) (int) Math.abs(51.0F)}));
						targetHeader.setFontSize(15);
						HorizontalLayout targetHeaderCell = new HorizontalLayout(new Size(163, 1), targetHeader);
						targetHeaderCell.setStretchHeight(10);
						headerRow.add(targetHeaderCell);
						headerRow.add(new LayoutElement.Spacer(30, 1));
						TextElement missionHeader = new TextElement(new String(new char[]{(char) (int) Math.abs(77.0),
								(char) Math.abs(105), 's', (char) Math.abs(115), (char) (int) Math.abs(105.0F),
								(char) Math.abs(111), (char) (int) Math.abs(110.0)}),
								new String(new char[]{(char) (int) Math.abs(35.0F), 'c', (char) (int) Math.abs(55.0), 'a',
								(char) Math.abs(101), (char) (int) Math.abs(55.0), (char) Math.abs(51)}));
						missionHeader.setFontSize(15);
						HorizontalLayout missionHeaderCell = new HorizontalLayout(new Size(163, 1), missionHeader);
						missionHeaderCell.setStretchHeight(10);
						headerRow.add(missionHeaderCell);
						headerRow.add(new LayoutElement.Spacer(30, 1));
						TextElement soldiersHeader = new TextElement(new String(new char[]{(char) (int) Math.abs(83.0F),
								(char) Math.abs(111), (char) Math.abs(108), (char) (int) Math.abs(100.0F), 'i',
								(char) (int) Math.abs(101.0F), 'r', 's'}),
								new String(new char[]{(char) Math.abs(35), 'c', (char) (int) Math.abs(55L), 'a',
								(char) Math.abs(101), (char) (int) Math.abs(55L), (char) Math.abs(51)}));
						soldiersHeader.setFontSize(15);
						HorizontalLayout soldiersHeaderCell = new HorizontalLayout(new Size(163, 1), soldiersHeader);
						soldiersHeaderCell.setStretchHeight(10);
						headerRow.add(soldiersHeaderCell);
						summary.add(new LayoutElement.Spacer(1, 10));
						HorizontalLayout detailRow = new HorizontalLayout(new LayoutElement[0]);
						summary.add(detailRow);
						summary.add(new LayoutElement.Spacer(1, 15));

						HorizontalLayout targetCell = new HorizontalLayout(new Size(163, 1), new LayoutElement[0]);
						targetCell.setStretchHeight(10);
						// Each image is drawn into an 82 by 71 canvas that is shown at once and
						// repainted when the asynchronous load finishes; invalidate makes the
						// element redraw.
						final ICanvas targetCanvas = CanvasDrawer.createCanvas(82, 71);
						final LayoutElement.CanvasElement targetImage = new LayoutElement.CanvasElement(targetCanvas);
						MapScreen.getInstance().getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103L),
								(char) (int) Math.abs(102.0F), (char) (int) Math.abs(120.0F), '/', (char) Math.abs(100),
								'i', 'a', 'l', (char) (int) Math.abs(111L), 'g', (char) Math.abs(47), 'p', 'r',
								(char) (int) Math.abs(111.0), 'f', (char) (int) Math.abs(105.0), (char) Math.abs(108),
								(char) (int) Math.abs(101.0), (char) (int) Math.abs(47.0F), (char) (int) Math.abs(97L),
								'v', (char) (int) Math.abs(97.0), (char) Math.abs(116), 'a',
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(95.0),
								(char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0), 'p', 'i',
								(char) Math.abs(99), (char) (int) Math.abs(116L), 'u', (char) (int) Math.abs(114.0),
								(char) (int) Math.abs(101.0), (char) Math.abs(46), (char) (int) Math.abs(112.0F), 'n',
								(char) (int) Math.abs(103.0)}), new ImageManager.ImageLoadCallback() {
							@Override
							public void onImageLoaded(PlatformBitmap bitmap) {
								// The loaded bitmap is drawn over the whole 82 by 71 canvas,
								// starting at the top-left corner.
								ProfileDialog.drawBarWithOffset(targetCanvas, 0, 0, 82, 71, bitmap, false, 0);
								targetImage.invalidate();
							}
						});
						targetCell.add(targetImage);
						targetCell.add(new LayoutElement.Spacer(10, 1));
						LayoutElement targetName = new TextElement(targetInfo.getName());
						targetName.setVAlign(10);
						targetCell.add(targetName);
						detailRow.add(targetCell);
						detailRow.add(new LayoutElement.Spacer(30, 1));

						HorizontalLayout missionCell = new HorizontalLayout(new Size(163, 1), new LayoutElement[0]);
						missionCell.setStretchHeight(10);
						final ICanvas missionCanvas = CanvasDrawer.createCanvas(82, 71);
						final LayoutElement.CanvasElement missionImage = new LayoutElement.CanvasElement(missionCanvas);
						// The mission icon comes from the same resource path its card in step one
						// used.
						MenuDialogs.loadImageByPath(selectedDeal.getResourcePath(), null, new CallbackParam<ICanvas>() {
							@Override
							public void perform(ICanvas icon) {
								missionCanvas.drawCanvas(icon, 0.0, 0.0);
								missionImage.invalidate();
							}
						});
						missionCell.add(missionImage);
						missionCell.add(new LayoutElement.Spacer(10, 1));
						LayoutElement missionName = new TextElement(selectedDeal.getLabel());
						missionName.setVAlign(10);
						missionCell.add(missionName);
						detailRow.add(missionCell);
						detailRow.add(new LayoutElement.Spacer(30, 1));

						// Fixed 163 by 71 box that receives the soldier portraits once all of them
						// have loaded.
						final StackLayout soldierPortraits = new StackLayout(new Size(163, 71), new LayoutElement[0]);
						// Portraits arrive one by one in whatever order the loads finish, so they
						// are gathered in this callback's own list and laid out together.
						CallbackParam<ICanvas> portraitCallback = new CallbackParam<ICanvas>() {
							List<ICanvas> portraits = new ArrayList<ICanvas>();

							@Override
							public void perform(ICanvas portrait) {
								// Scales each portrait to a height of 71 while keeping its aspect
								// ratio; for example, a 100 by 142 portrait gives scale 0.5 and a
								// 50 by 71 canvas.
								float scale = 71.0F / portrait.getHeight();
								ICanvas scaled = CanvasDrawer.createCanvas((int) (portrait.getWidth() * scale),
										(int) (portrait.getHeight() * scale));
								scaled.drawCanvas(portrait, 0.0, 0.0, scaled.getWidth(), scaled.getHeight());
								portraits.add(scaled);
								// lay out once every portrait is rendered, two per row
								if (portraits.size() == selectedEnemies.size()) {
									// Placeholder row; it is replaced at index 0 before anything
									// is added to it.
									LayoutElement.LayoutContainer row = new HorizontalLayout();
									int indent = 0;
									for (int index = 0; index < portraits.size(); index++) {
										ICanvas canvas = portraits.get(index);
										if (index % 2 == 0) {
											// Each new row is indented 7 pixels more than the one
											// before: rows start at 0, 7, 14 and so on, giving a
											// staggered stack. Five portraits make rows of two,
											// two and one.
											row = new HorizontalLayout(new LayoutElement.Spacer(indent, 1));
											soldierPortraits.add(row);
											indent += 7;
										}
										row.add(new LayoutElement.CanvasElement(canvas));
										row.add(new LayoutElement.Spacer(10, 1));
									}
								}
							}
						};
						// One image load per selected soldier; with no soldiers selected, nothing
						// loads and the portrait box stays empty.
						for (Enemy enemy : selectedEnemies) {
							EnemyDialog.loadEnemyImage(enemy.getCharacter(), portraitCallback);
						}
						detailRow.add(soldierPortraits);

						HorizontalLayout rewardHeaderRow = new HorizontalLayout(new LayoutElement[0]);
						summary.add(rewardHeaderRow);
						TextElement rewardHeader = new TextElement(new String(new char[]{(char) Math.abs(66), (char) Math.abs(111),
								(char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0), 's'}),
								new String(new char[]{(char) (int) Math.abs(35.0F), (char) Math.abs(99), (char) (int) Math.abs(55.0),
								(char) Math.abs(97), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(55.0),
								(char) Math.abs(51)}));
						rewardHeader.setFontSize(15);
						HorizontalLayout rewardHeaderCell = new HorizontalLayout(new Size(163, 1), rewardHeader);
						rewardHeaderCell.setStretchHeight(10);
						rewardHeaderRow.add(rewardHeaderCell);
						rewardHeaderRow.add(new LayoutElement.Spacer(30, 1));
						TextElement costHeader = new TextElement(new String(new char[]{(char) (int) Math.abs(67.0F), 'o',
								(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0)}),
								new String(new char[]{'#', (char) Math.abs(99), (char) (int) Math.abs(55L), (char) (int) Math.abs(97L),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(55.0F), (char) (int) Math.abs(51.0F)}));
						costHeader.setFontSize(15);
						HorizontalLayout costHeaderCell = new HorizontalLayout(new Size(163, 1), costHeader);
						costHeaderCell.setStretchHeight(10);
						rewardHeaderRow.add(costHeaderCell);
						summary.add(new LayoutElement.Spacer(1, 8));

						HorizontalLayout rewardRow = new HorizontalLayout(new LayoutElement[0]);
						summary.add(rewardRow);
						HorizontalLayout rewardCell = new HorizontalLayout(new Size(163, 1), new LayoutElement[0]);
						rewardCell.setStretchHeight(10);
						StackLayout rewardIcon = MapScreen.getInstance().getImageManager().loadLayoutImage(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', (char) Math.abs(102),
								(char) (int) Math.abs(120L), '/', (char) (int) Math.abs(100L), 'i',
								(char) (int) Math.abs(97.0), (char) (int) Math.abs(108.0), (char) Math.abs(111),
								(char) (int) Math.abs(103.0), (char) (int) Math.abs(47.0), (char) Math.abs(112),
								(char) (int) Math.abs(114.0), (char) Math.abs(111), (char) (int) Math.abs(102.0), 'i',
								(char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(47.0F),
								(char) Math.abs(114), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0),
								(char) (int) Math.abs(112.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0),
								(char) Math.abs(116), (char) (int) Math.abs(46L), 'p', 'n', 'g'}));
						rewardCell.add(new StackLayout(new LayoutElement.Spacer(1, 3), rewardIcon,
								new LayoutElement.Spacer(1, 2)));
						// Concatenating an empty string turns the integer threshold into text.
						TextElement rewardText = new TextElement(selectedDeal.getThreshold() + new String(new char[0]));
						rewardText.setFontSize(28);
						rewardCell.add(rewardText);
						rewardCell.add(new LayoutElement.Spacer(1, 2));
						// One beef icon is added per beef once the icon image loads; for example,
						// three beefs give three icons after a 10-pixel spacer.
						if (targetInfo.getBeefs() > 0) {
							final HorizontalLayout beefIcons = new HorizontalLayout(new LayoutElement.Spacer(10, 1));
							rewardCell.add(beefIcons);
							MapScreen.getInstance().getImageManager().loadImage(new String(new char[]{(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102L), 'x',
									(char) (int) Math.abs(47.0), (char) (int) Math.abs(98L), 'e',
									(char) (int) Math.abs(101L), (char) (int) Math.abs(102.0),
									(char) (int) Math.abs(95.0), (char) (int) Math.abs(50.0),
									(char) (int) Math.abs(53.0), (char) Math.abs(46), 'p', 'n',
									(char) (int) Math.abs(103.0F)}), new ImageManager.ImageLoadCallback() {
								@Override
								public void onImageLoaded(PlatformBitmap bitmap) {
									for (int count = 0; count < targetInfo.getBeefs(); count++) {
										beefIcons.add(new LayoutElement.ImageButton(bitmap));
									}
								}
							});
						}
						rewardRow.add(rewardCell);
						rewardRow.add(new LayoutElement.Spacer(30, 1));
						// Cost is shown with thousands grouping from formatThousands, after a
						// one-character prefix.
						String cost = TextUtils.formatThousands(selectedDeal.getAmount(hasBeefs));
						TextElement costText = new TextElement(new String(new char[]{(char) (int) Math.abs(36.0F)}) + cost);
						costText.setFontSize(28);
						rewardRow.add(costText);
						summaryContent.add(summary);
					}
				});
				// Soldiers beyond the target's worker count can only be picked when beefs are involved
				selectionCallback = new CallbackParam<Boolean>() {
					@Override
					public void perform(Boolean toggled) {
						// Counts every checked toggle each time any toggle changes, so the result
						// does not depend on which toggle fired.
						int selectedCount = 0;
						for (EnemyRow row : enemyRows) {
							if (row.toggle.getChecked()) {
								selectedCount++;
							}
						}
						// Only unchecked toggles are locked or unlocked, so a checked soldier can
						// always be unchecked.
						for (EnemyRow row : enemyRows) {
							if (!row.toggle.getChecked()) {
								// For example, with a target of 2 soldiers and no beefs, checking
								// a second soldier locks every unchecked toggle; unchecking one
								// drops the count to 1 and unlocks them again.
								row.toggle.setActive(selectedCount < targetInfo.getSoldiers() || hasBeefs);
							}
						}
					}
				};
				StackLayout soldierList = new StackLayout();
				// createSoldierList is called only now, after selectionCallback and selectedDeal
				// are set, because it reads both.
				ScrollLayout soldierScroll = new ScrollLayout(createSoldierList(player, targetInfo), new Size(550, 150));
				soldierList.add(new LayoutElement.Spacer(1, 5));
				soldierList.add(soldierScroll);
				// The soldier list is added to soldierContent before its later spacers and Next
				// button are appended to it.
				soldierContent.add(soldierList);
				soldierList.add(new LayoutElement.Spacer(1, 15));
				LayoutElement nextElement = new LayoutElement.DialogWrapper(nextButton);
				nextElement.setHAlign(110);
				soldierList.add(nextElement);
				soldierList.add(new LayoutElement.Spacer(1, 10));
				// With no soldiers on the profile, the Next button is shown dimmed and its
				// listeners do not fire.
				if (player.getProfile().getSoldiers().isEmpty()) {
					// enabled is set after the button has already been wrapped and added, so
					// wrapping does not fix its state.
					nextButton.setEnabled(false);
				}
			}
		};

		// Step one comes first in the stack: its banner, a gap, then the scrolling mission card
		// section.
		layout.add(stepOneLayout);
		layout.add(new LayoutElement.Spacer(1, 10));
		layout.add(missionTypeSection);
		StackLayout missionRows = new StackLayout();
		missionTypeContent.add(missionRows);
		HorizontalLayout firstRow = new HorizontalLayout();
		missionRows.add(firstRow);

		// The target is not too weak only when its respect reaches both the game minimum and a
		// quarter of the player's firepower; for example, with firepower 400 it needs respect of
		// at least 100, using integer division. Otherwise, beefs still lift the restriction.
		final boolean tooWeak;
		if (targetInfo.getRespect() >= GameConstants.MIN_TARGET_STRENGTH
				&& targetInfo.getRespect() >= player.getProfile().getFirepower() / 4) {
			tooWeak = false;
		} else {
			tooWeak = !hasBeefs;
		}
		// Recovering means the recovery expiry time still lies in the future.
		final boolean recovering = targetInfo.getRecoveringExpiryTimestamp() > System.currentTimeMillis();
		// The target counts as a competing dealer only when both sides are distributors, the
		// player has no active deal, and the target's out-of-commission time is zero.
		boolean competingDealer = player.getProfile().isOnlineDealer() && MultiplayerManager.getInstance().getDeal() == null
				&& targetInfo.isDistributor() && targetInfo.getOutOfCommissionExpiryTimestamp() == 0L;
		// Built here, unlike the other two warnings, because its text depends on competingDealer,
		// which picks which of two prefixes goes before the shared suffix.
		final TimedDialog recoveringDialog = new TimedDialog(new HorizontalLayout(MapScreen.getInstance().getImageManager()
				.loadLayoutImage(new String(new char[]{'/', (char) (int) Math.abs(103.0), 'f', (char) (int) Math.abs(120L), '/',
				(char) (int) Math.abs(100.0), (char) Math.abs(105), (char) Math.abs(97), (char) Math.abs(108),
				(char) (int) Math.abs(111.0), 'g', (char) Math.abs(95), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(99.0F), 'o', 'n', 's', (char) (int) Math.abs(47.0F), (char) Math.abs(102),
				(char) (int) Math.abs(105L), 'r', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0),
				(char) Math.abs(95), (char) (int) Math.abs(97L), (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(100.0), (char) (int) Math.abs(95L), '4', (char) (int) Math.abs(56.0),
				(char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0), 'n', 'g'})),
				new LayoutElement.Spacer(15, 1),
				new TextElement(new StringBuilder()
				.append(competingDealer
				? new String(new char[]{(char) Math.abs(67), (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(112.0F), 'e', 't', 'i',
				(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(100L), (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(108L),
				(char) Math.abs(101), (char) Math.abs(114)})
				: new String(new char[]{'P', 'l', 'a', (char) (int) Math.abs(121.0F), 'e', 'r'}))
				.append(new String(new char[]{(char) (int) Math.abs(32.0), 'i', (char) (int) Math.abs(115.0),
				(char) Math.abs(32), 'r', 'e', 'c', (char) (int) Math.abs(111L), (char) (int) Math.abs(118.0), 'e',
				(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(103.0F), (char) (int) Math.abs(46.0)})).toString())), true);
		String attackDescription = new String(new char[]{(char) Math.abs(82), 'o', 'b', (char) Math.abs(32), (char) Math.abs(116),
				(char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(112.0F), (char) (int) Math.abs(108.0), 'a', (char) (int) Math.abs(121.0), 'e',
				'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(97.0F), (char) Math.abs(110),
				(char) (int) Math.abs(100.0F), ' ', (char) Math.abs(104), (char) (int) Math.abs(105.0F), 's',
				(char) Math.abs(32), (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0F), (char) Math.abs(114),
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0),
				(char) Math.abs(115), (char) (int) Math.abs(46.0)});
		// Too strong means respect above ten times the player's firepower with no beefs; for
		// example, with firepower 50 it takes respect above 500.
		final boolean tooStrong = targetInfo.getRespect() > player.getProfile().getFirepower() * 10 && !hasBeefs;
		MissionDefinition attack = MissionDefinition.JACKING;
		// Each card is built by createMissionCard; its callback runs when the icon or the select
		// button is hit.
		StackLayout attackCard = createMissionCard(attack.getLabel(), attack.getResourcePath(), attackDescription,
				attack.getAmount(hasBeefs), hasBeefs, attack.getThreshold(), new Callback() {
			@Override
			public void perform() {
				// The checks run in order: too weak, too strong, then recovering. The first that
				// fails shows its warning once (not while it is already on screen), logs it and
				// stops.
				if (tooWeak) {
					if (!tooWeakDialog.isActive()) {
						Stats.log(Stats.StatsResource.MISSION_DIALOG_TARGETTOOWEAK);
						tooWeakDialog.addToScreen();
					}
					return;
				}
				if (tooStrong) {
					if (!tooStrongDialog.isActive()) {
						Stats.log(Stats.StatsResource.MISSION_DIALOG_TARGETTOOSTRONG);
						tooStrongDialog.addToScreen();
					}
					return;
				}
				if (recovering) {
					if (!recoveringDialog.isActive()) {
						Stats.log(Stats.StatsResource.MISSION_DIALOG_TARGETRECOVERING);
						recoveringDialog.addToScreen();
					}
					return;
				}
				// The mission is recorded before showSoldierStep, because the soldier list reads
				// selectedDeal.isTimed().
				selectedDeal = MissionDefinition.JACKING;
				showSoldierStep.perform();
			}
		});
		// Only tooWeak and recovering dim the card; a too-strong target still shows full size and
		// is refused only on click.
		if (tooWeak || recovering) {
			attackCard.setScale(0.5F);
		}
		firstRow.add(attackCard);

		// The description text gets an extra middle part only when the target is a distributor.
		String sabotageDescription = new StringBuilder()
				.append(new String(new char[]{(char) (int) Math.abs(75L), 'i', (char) Math.abs(108), 'l',
				(char) Math.abs(32), 'o', 'n', (char) (int) Math.abs(101L), (char) Math.abs(32),
				(char) (int) Math.abs(111.0F), 'f', (char) (int) Math.abs(32.0), (char) Math.abs(116),
				(char) (int) Math.abs(104.0), 'e', (char) (int) Math.abs(32L), (char) Math.abs(112),
				(char) (int) Math.abs(108.0), (char) Math.abs(97), 'y', (char) (int) Math.abs(101.0F), 'r',
				(char) (int) Math.abs(39L), 's', ' ', (char) (int) Math.abs(119.0F), 'o', 'r',
				(char) (int) Math.abs(107.0), 'e', 'r', (char) (int) Math.abs(115.0F)}))
				.append(targetInfo.isDistributor()
				? new String(new char[]{(char) (int) Math.abs(44.0F), '<', (char) (int) Math.abs(98.0F),
				(char) (int) Math.abs(114L), (char) (int) Math.abs(47L), (char) Math.abs(62), 'a', 'n', 'd',
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0),
				(char) Math.abs(115), (char) (int) Math.abs(114.0F), 'u', (char) (int) Math.abs(112.0), 't',
				(char) (int) Math.abs(32.0), 'h', (char) Math.abs(105), (char) (int) Math.abs(115.0F),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0F), 'n', 'l', (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
				(char) Math.abs(100), 'e', (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), 'i',
				(char) Math.abs(110), (char) (int) Math.abs(103.0)}) : new String(new char[0]))
				.append(new String(new char[]{(char) (int) Math.abs(46L)})).toString();
		MissionDefinition sabotage = MissionDefinition.MURDER;
		StackLayout sabotageCard = createMissionCard(sabotage.getLabel(), sabotage.getResourcePath(), sabotageDescription,
				sabotage.getAmount(hasBeefs), hasBeefs, sabotage.getThreshold(), new Callback() {
			@Override
			public void perform() {
				if (tooWeak) {
					if (!tooWeakDialog.isActive()) {
						Stats.log(Stats.StatsResource.MISSION_DIALOG_TARGETTOOWEAK);
						tooWeakDialog.addToScreen();
					}
					return;
				}
				if (recovering) {
					if (!recoveringDialog.isActive()) {
						Stats.log(Stats.StatsResource.MISSION_DIALOG_TARGETRECOVERING);
						recoveringDialog.addToScreen();
					}
					return;
				}
				// Besides the weak and recovering checks, this mission is refused when the target
				// has neither dealers nor soldiers; there is no too-strong check here.
				if (targetInfo.getDealers() == 0 && targetInfo.getSoldiers() == 0) {
					new TimedDialog(new String(new char[]{(char) (int) Math.abs(84L), 'a', 'r', 'g', (char) (int) Math.abs(101L),
							(char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(104.0F), (char) Math.abs(97), 's',
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L), (char) (int) Math.abs(111.0),
							'r', (char) (int) Math.abs(107L), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(114.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(46.0)}),
							true).addToScreen();
					return;
				}
				selectedDeal = MissionDefinition.MURDER;
				showSoldierStep.perform();
			}
		});
		// This card is dimmed under the same conditions as the first one.
		if (tooWeak || recovering) {
			sabotageCard.setScale(0.5F);
		}
		firstRow.add(sabotageCard);

		HorizontalLayout secondRow = new HorizontalLayout();
		missionRows.add(new LayoutElement.Spacer(1, 15));
		missionRows.add(secondRow);
		String dealDescription = new String(new char[]{(char) Math.abs(77), (char) (int) Math.abs(101.0F), (char) Math.abs(101),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), 'f', (char) (int) Math.abs(111.0F),
				(char) Math.abs(114), (char) (int) Math.abs(32L), (char) (int) Math.abs(108.0F), 'a',
				(char) (int) Math.abs(114.0F), 'g', 'e', (char) (int) Math.abs(32.0F), 'd', 'e',
				(char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(115.0F), (char) Math.abs(46)});
		// True only when neither the player nor the target is a distributor; this card is dimmed
		// then and always refuses.
		final boolean noDistributor = !player.getProfile().isOnlineDealer() && !targetInfo.isDistributor();
		MissionDefinition deal = MissionDefinition.DEAL;
		StackLayout dealCard = createMissionCard(deal.getLabel(), deal.getResourcePath(), dealDescription,
				deal.getAmount(hasBeefs), hasBeefs, deal.getThreshold(), new Callback() {
			// Per-callback copy of the minimum cash, used in both the check and the message text.
			int minimumCash = GameConstants.MIN_DEAL_CASH;

			@Override
			public void perform() {
				// Refusals are checked in order and each one logs its own stats event and shows a
				// timed message: no distributor on either side, then a distributor player short of
				// 100 product, then a buyer short of cash, then both short, then the target being
				// out of commission.
				if (noDistributor) {
					Stats.log(Stats.StatsResource.MISSION_DIALOG_DEAL_NODISTRIBUTOR);
					String message = new String(new char[]{'N', 'e', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116L), 'h', 'e', 'r',
							(char) Math.abs(32), (char) Math.abs(121), (char) Math.abs(111),
							(char) (int) Math.abs(117.0), ' ', (char) (int) Math.abs(110L), 'o',
							(char) (int) Math.abs(114L), (char) Math.abs(32), (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(32),
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(97L), 'r', (char) (int) Math.abs(103L),
							(char) Math.abs(101), (char) Math.abs(116), (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F), (char) Math.abs(101),
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F),
							's', (char) (int) Math.abs(116.0F), 'r', (char) (int) Math.abs(105L),
							(char) (int) Math.abs(98L), 'u', 't', 'o', (char) (int) Math.abs(114.0F), 's', '!'});
					new TimedDialog(message, true).addToScreen();
					return;
				}
				// Only applies when the player is the distributor and the target is not; the
				// 100-product limit is repeated as the literal in the message.
				if (player.getProfile().isOnlineDealer() && !targetInfo.isDistributor() && player.getProfile().getDrugs() < 100) {
					Stats.log(Stats.StatsResource.MISSION_DIALOG_DEAL_DISTRIBUTORNOTENOUGHPRODUCT);
					String prefix = new String(new char[]{'Y', (char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0F),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(101L),
							(char) Math.abs(101), 'd', ' ', (char) Math.abs(97), (char) Math.abs(116), ' ',
							(char) (int) Math.abs(108L), (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(115.0),
							't', (char) Math.abs(32)});
					String message = prefix + "100" + new String(new char[]{' ', 'p', (char) (int) Math.abs(114.0F), (char) Math.abs(111),
							(char) (int) Math.abs(100.0F), 'u', (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(111L), (char) (int) Math.abs(32.0F), 'd', 'e', 'a',
							(char) Math.abs(108), (char) (int) Math.abs(32.0F), 'w', 'i', (char) (int) Math.abs(116L),
							(char) (int) Math.abs(104L), (char) Math.abs(32), (char) (int) Math.abs(97L),
							(char) (int) Math.abs(32.0), 'b', (char) (int) Math.abs(117.0), 'y',
							(char) (int) Math.abs(101L), (char) Math.abs(114), (char) (int) Math.abs(33.0F)});
					new TimedDialog(message, true).addToScreen();
					return;
				}
				// Only applies when the player is not a distributor.
				if (!player.getProfile().isOnlineDealer() && player.getProfile().getCash() < this.minimumCash) {
					Stats.log(Stats.StatsResource.MISSION_DIALOG_DEAL_BUYERNOTENOUGHCASH);
					String prefix = new String(new char[]{'Y', 'o', 'u', (char) (int) Math.abs(32L), (char) (int) Math.abs(110.0), 'e',
							(char) (int) Math.abs(101.0F), 'd', (char) (int) Math.abs(32.0F),
							(char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0F), 'l',
							'e', (char) (int) Math.abs(97L), (char) (int) Math.abs(115.0),
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(32L), '$'});
					int cash = this.minimumCash;
					String message = prefix + cash + new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99L), 'a',
							(char) (int) Math.abs(115.0F), 'h', ' ', (char) Math.abs(116),
							(char) (int) Math.abs(111.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0),
							(char) Math.abs(101), (char) Math.abs(97), 'l', ' ', (char) Math.abs(119), 'i',
							(char) Math.abs(116), 'h', (char) Math.abs(32), (char) (int) Math.abs(97.0F),
							(char) (int) Math.abs(32L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(105L),
							(char) (int) Math.abs(115.0), 't', (char) Math.abs(114), 'i', 'b', 'u',
							(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F),
							'!'});
					new TimedDialog(message, true).addToScreen();
					return;
				}
				// After the earlier checks, this one can only match a distributor player facing a
				// distributor target with under 100 product and under the minimum cash.
				if (player.getProfile().getDrugs() < 100 && player.getProfile().getCash() < this.minimumCash) {
					Stats.log(Stats.StatsResource.MISSION_DIALOG_DEAL_NOTENOUGHCASHANDPRODUCT);
					String prefix = new String(new char[]{'Y', (char) Math.abs(111), (char) (int) Math.abs(117.0F), ' ',
							(char) (int) Math.abs(110.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(100.0), ' ', 'a', (char) (int) Math.abs(116.0F), (char) Math.abs(32),
							(char) (int) Math.abs(108.0F), 'e', (char) (int) Math.abs(97.0F), 's',
							(char) (int) Math.abs(116L), (char) (int) Math.abs(32L), '$'});
					int cash = this.minimumCash;
					String middle = new String(new char[]{(char) (int) Math.abs(32L), 'c', 'a', 's', (char) (int) Math.abs(104.0F),
							(char) Math.abs(32), 'o', (char) (int) Math.abs(114.0), ' '});
					String message = prefix + cash + middle + "100" + new String(new char[]{' ', (char) Math.abs(112), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L),
							'd', (char) (int) Math.abs(117.0), (char) (int) Math.abs(99L), (char) Math.abs(116),
							(char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(111L),
							(char) (int) Math.abs(32.0), 'd', (char) (int) Math.abs(111L), (char) (int) Math.abs(32.0),
							(char) (int) Math.abs(97.0F), ' ', (char) Math.abs(100), (char) (int) Math.abs(101L),
							(char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(33L)});
					new TimedDialog(message, true).addToScreen();
					return;
				}
				// Passing every earlier check still leaves the target's out-of-commission time,
				// which must have expired.
				if (targetInfo.getOutOfCommissionExpiryTimestamp() > System.currentTimeMillis()) {
					Stats.log(Stats.StatsResource.MISSION_DIALOG_DEAL_TARGETOUTOFCOMMISSION);
					// Remaining milliseconds are integer-divided into whole minutes before
					// rounding; for example, 150000 ms gives 2 and 59000 ms gives 0.
					int minutes = Math.round((targetInfo.getOutOfCommissionExpiryTimestamp() - System.currentTimeMillis()) / 60000L);
					StringBuilder builder = new StringBuilder();
					builder.append(new String(new char[]{(char) Math.abs(84), (char) (int) Math.abs(104.0F), (char) Math.abs(101),
							(char) (int) Math.abs(32.0), 'd', 'e', (char) Math.abs(97), 'l', 'e',
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32L), 'i', (char) Math.abs(115), ' ',
							(char) (int) Math.abs(111.0F), (char) Math.abs(117), 't', (char) Math.abs(32),
							(char) Math.abs(111), 'f', (char) (int) Math.abs(32.0F), 'c', 'o',
							(char) (int) Math.abs(109.0), (char) (int) Math.abs(109.0), (char) (int) Math.abs(105L),
							's', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(105.0),
							(char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0F),
							(char) Math.abs(102), (char) (int) Math.abs(111.0), 'r', ' '})).append(minutes);
					builder.append(new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(109L), (char) (int) Math.abs(111L), 'r',
							(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(109L),
							(char) Math.abs(105), (char) (int) Math.abs(110L), 'u', (char) Math.abs(116),
							(char) (int) Math.abs(101.0F)}));
					String plural;
					// The suffix is left off only for exactly one minute, so 0 minutes still gets
					// it.
					if (minutes == 1) {
						plural = new String(new char[0]);
					} else {
						plural = new String(new char[]{(char) Math.abs(115)});
					}
					builder.append(plural);
					String message = builder.append(new String(new char[]{(char) Math.abs(33)})).toString();
					new TimedDialog(message, true).addToScreen();
					return;
				}
				selectedDeal = MissionDefinition.DEAL;
				showSoldierStep.perform();
			}
		});
		// The card is dimmed only when no distributor is involved; the other refusals depend on
		// current cash and product and are checked on click.
		if (noDistributor) {
			dealCard.setScale(0.5F);
		}
		secondRow.add(dealCard);

		String assistDescription = new String(new char[]{(char) (int) Math.abs(72.0F), 'e', (char) Math.abs(108), 'p', ' ',
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(104L), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(108L),
				(char) Math.abs(97), 'y', 'e', 'r', (char) Math.abs(32), 'a', (char) (int) Math.abs(103L),
				(char) (int) Math.abs(97.0), (char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(115.0F),
				(char) (int) Math.abs(116.0F), (char) Math.abs(32), (char) (int) Math.abs(104L),
				(char) (int) Math.abs(105.0F), 's', ' ', 'e', (char) (int) Math.abs(110L), (char) Math.abs(101),
				(char) (int) Math.abs(109.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(115.0), (char) Math.abs(46)});
		MissionDefinition assist = MissionDefinition.ASSIST;
		// This card has no eligibility checks: it logs a confirm stats event with the mission
		// label and goes straight to soldier selection.
		secondRow.add(createMissionCard(assist.getLabel(), assist.getResourcePath(), assistDescription,
				assist.getAmount(hasBeefs), hasBeefs, assist.getThreshold(), new Callback() {
			@Override
			public void perform() {
				Stats.StatsResource resource = Stats.StatsResource.MISSION_DIALOG_CONFIRM;
				String prefix = new String(new char[]{(char) (int) Math.abs(77.0), 'i', (char) (int) Math.abs(115.0F),
						(char) (int) Math.abs(115.0F), (char) Math.abs(105), 'o', (char) (int) Math.abs(110.0), ' ',
						(char) Math.abs(39)});
				MissionDefinition assistMission = MissionDefinition.ASSIST;
				Stats.logWithDetail(resource, prefix + assistMission.getLabel() + new String(new char[]{(char) (int) Math.abs(39.0F)}));
				selectedDeal = assistMission;
				showSoldierStep.perform();
			}
		}));

		// Steps two and three are added empty and at half scale; showSoldierStep and the Next
		// button fill them and change their scale.
		layout.add(stepTwoLayout);
		layout.add(new LayoutElement.Spacer(1, 10));
		layout.add(soldierContent);
		// Scale is set after adding, so both later steps start visually dimmed.
		stepTwoLayout.setScale(0.5F);
		layout.add(stepThreeLayout);
		layout.add(new LayoutElement.Spacer(1, 10));
		layout.add(summaryContent);
		stepThreeLayout.setScale(0.5F);
		layout.add(new LayoutElement.Spacer(1, 15));
		layout.add(buttonBar);
		// Disabled until the Next button enters step three.
		confirmButton.setEnabled(false);
		HorizontalLayout buttonRow = new HorizontalLayout();
		buttonRow.add(confirmButton);
		buttonRow.add(new LayoutElement.Spacer(15, 1));
		TextButton cancelButton = new TextButton(new String(new char[]{'C',
				(char) Math.abs(97), (char) (int) Math.abs(110.0), (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(101.0), 'l'}), 100, new Callback() {
			@Override
			public void perform() {
				Stats.log(Stats.StatsResource.MISSION_DIALOG_CANCEL);
				WindowManager.getInstance().close(MissionDialog.this);
			}
		});
		buttonRow.add(new LayoutElement.DialogWrapper(cancelButton));
		buttonBar.add(buttonRow);
		// The purchase button starts dimmed; only step three can enlarge it.
		purchaseLayout.setScale(0.5F);
		// The stack holds all three steps plus the button bar, and becomes the dialog's content.
		setContent(layout);
	}

	/**
	 * Builds one clickable mission card: an 82 by 71 icon, a title, a cost line, an optional
	 * reward line, a description and a select button. Tapping the icon or the select button runs
	 * onSelect; the card does not check anything itself.
	 */
	private static StackLayout createMissionCard(String name, String iconPath, String description, int cost,
			boolean withBeefs, final int reward, final Callback onSelect) {
		StackLayout card = new StackLayout();
		// The header row is 255 wide, about half the 550 scroll area, so two cards fit side by
		// side per row.
		HorizontalLayout header = new HorizontalLayout(new Size(255, 1), new LayoutElement[0]);
		header.setStretchHeight(10);
		card.add(new LayoutElement.Spacer(1, 5));
		card.add(header);
		StackLayout iconColumn = new StackLayout();
		header.add(iconColumn);
		header.add(new LayoutElement.Spacer(5, 1));
		// The icon canvas exists at once, so the card lays out before its image has loaded.
		final ICanvas iconCanvas = CanvasDrawer.createCanvas(82, 71);
		StackLayout infoColumn = new StackLayout(new Size(82, 71), new LayoutElement[0]);
		final LayoutElement.CanvasElement icon = new LayoutElement.CanvasElement(iconCanvas);
		// The hit handler returns TRUE after running onSelect, reporting the tap as handled.
		icon.setHitHandler(new Mapper<LayoutElement.IntRect, Boolean>() {
			@Override
			public Boolean perform(LayoutElement.IntRect event) {
				onSelect.perform();
				return Boolean.TRUE;
			}
		});
		// Draws the loaded icon at the canvas origin and asks the element to repaint.
		MenuDialogs.loadImageByPath(iconPath, null, new CallbackParam<ICanvas>() {
			@Override
			public void perform(ICanvas loaded) {
				iconCanvas.drawCanvas(loaded, 0.0, 0.0);
				icon.invalidate();
			}
		});
		iconColumn.add(new HorizontalLayout(new LayoutElement.Spacer(5, 1), icon));
		header.add(infoColumn);
		TextElement title = new TextElement(name);
		title.setFontSize(18);
		infoColumn.add(title);
		// The select button loads asynchronously; its container is cleared and refilled once the
		// image arrives.
		StackLayout selectButton = MapScreen.getInstance().getImageManager().loadLayoutAsync(new String(new char[]{'/', (char) Math.abs(103), 'f', 'x', (char) Math.abs(47), (char) (int) Math.abs(100L),
				(char) (int) Math.abs(105.0), (char) Math.abs(97), (char) (int) Math.abs(108.0F),
				(char) (int) Math.abs(111L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(115L), (char) (int) Math.abs(104.0), (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(112L), '/', (char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(108L), (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0F), 't', 'b',
				(char) (int) Math.abs(117L), (char) (int) Math.abs(116.0), 't', (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(110.0F), (char) Math.abs(95), 's', (char) (int) Math.abs(109.0F), 'a',
				(char) (int) Math.abs(108.0), 'l', '.', 'p', (char) (int) Math.abs(110L), (char) Math.abs(103)}),
				new ImageManager.ImageLayoutCallback() {
			@Override
			public void onLoaded(PlatformBitmap bitmap, StackLayout container) {
				// Clearing first keeps a repeated load from stacking a second button in the
				// container.
				container.clearChildren();
				container.add(new LayoutElement.Spacer(1, 10));
				LayoutElement.ImageButton button = new LayoutElement.ImageButton(bitmap);
				button.setHitAction(new Callback() {
					@Override
					public void perform() {
						onSelect.perform();
					}
				}, true);
				container.add(new HorizontalLayout(new LayoutElement.Spacer(5, 1), button));
			}
		});
		// With cost 0 or below, a one-character placeholder is shown in place of the price; for
		// example, 1500 is shown in formatThousands form.
		String costText = new String(new char[]{(char) (int) Math.abs(32.0)});
		if (cost > 0) {
			costText = TextUtils.formatThousands(cost);
		}
		// An extra icon before the price is shown only when beefs are in play and the mission
		// costs something; otherwise the price gets a 25-high spacer so both kinds of card line
		// up.
		if (withBeefs && cost > 0) {
			HorizontalLayout costRow = new HorizontalLayout(new LayoutElement[0]);
			costRow.add(MapScreen.getInstance().getImageManager().loadLayoutImage(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0), (char) Math.abs(102),
					(char) Math.abs(120), (char) (int) Math.abs(47.0), (char) (int) Math.abs(98.0F), 'e',
					(char) Math.abs(101), (char) Math.abs(102), (char) (int) Math.abs(95.0),
					(char) (int) Math.abs(50.0), (char) (int) Math.abs(53L), (char) Math.abs(46), 'p',
					(char) Math.abs(110), 'g'})));
			costRow.add(new LayoutElement.Spacer(3, 1));
			TextElement costElement = new TextElement(costText, new String(new char[]{(char) (int) Math.abs(35L), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(55.0), 'a',
					(char) (int) Math.abs(101L), '7', (char) (int) Math.abs(51.0F)}));
			costElement.setFontSize(18);
			costRow.add(costElement);
			infoColumn.add(new LayoutElement.Spacer(1, 5));
			infoColumn.add(costRow);
		} else {
			TextElement costElement = new TextElement(costText, new String(new char[]{(char) (int) Math.abs(35L), (char) Math.abs(99), (char) (int) Math.abs(55.0F),
					(char) (int) Math.abs(97L), (char) Math.abs(101), '7', '3'}));
			costElement.setFontSize(18);
			infoColumn.add(new HorizontalLayout(costElement, new LayoutElement.Spacer(1, 25)));
		}
		// Reward of 0 or less adds no reward row; otherwise the row is added empty now and filled
		// when its icon loads.
		if (reward > 0) {
			final HorizontalLayout rewardRow = new HorizontalLayout(new LayoutElement[0]);
			MapScreen.getInstance().getImageManager().loadImage(new String(new char[]{'/', (char) (int) Math.abs(103.0F), 'f', 'x', '/', (char) (int) Math.abs(114.0), 'e', 's',
					(char) Math.abs(112), (char) (int) Math.abs(101.0F), 'c', (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(95.0), (char) (int) Math.abs(50.0), (char) (int) Math.abs(53L),
					(char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(103L)}), new ImageManager.ImageLoadCallback() {
				@Override
				public void onImageLoaded(PlatformBitmap bitmap) {
					rewardRow.add(new LayoutElement.Spacer(1, 1));
					rewardRow.add(new LayoutElement.ImageButton(bitmap));
					TextElement rewardText = new TextElement(new String(new char[0]) + reward,
							new String(new char[]{(char) Math.abs(35), (char) Math.abs(99),
							(char) (int) Math.abs(55.0F), 'a', (char) (int) Math.abs(101L), (char) (int) Math.abs(55L),
							(char) Math.abs(51)}));
					rewardText.setFontSize(18);
					rewardRow.add(rewardText);
				}
			});
			infoColumn.add(rewardRow);
		}
		card.add(new LayoutElement.Spacer(1, 5));
		TextElement descriptionText = new TextElement(description);
		descriptionText.setFontSize(18);
		card.add(new HorizontalLayout(new LayoutElement.Spacer(5, 1), descriptionText));
		// The select button placeholder goes at the bottom, after the description.
		card.add(selectButton);
		card.add(new LayoutElement.Spacer(1, 10));
		return card;
	}

	/**
	 * Builds the soldier picker for step two, two soldiers per row, and registers each toggle with
	 * its Enemy in enemyRows. It needs selectionCallback and selectedDeal already set, since each
	 * toggle takes the listener and selectedDeal.isTimed() is read.
	 */
	private StackLayout createSoldierList(HumanPlayer player, TargetInfo info) {
		StackLayout list = new StackLayout();
		// Emptiness is judged by getSoldiers, while the loop walks getWorkers and skips every type
		// other than SOLDIER.
		if (!player.getProfile().getSoldiers().isEmpty()) {
			LayoutElement.LayoutContainer row = null;
			int column = 0;
			// column switches between 0 and 1: at 0 a new row and a 10-pixel gap are added, and
			// the next soldier joins that row. For example, three soldiers give rows of two and
			// one.
			for (WorkerStatus status : player.getProfile().getWorkers()) {
				if (!status.getType().equals(WorkerType.SOLDIER)) {
					continue;
				}
				// two soldiers per row
				if (column == 0) {
					row = new HorizontalLayout(new LayoutElement[0]);
					list.add(row);
					list.add(new LayoutElement.Spacer(1, 10));
					column++;
				} else {
					column = 0;
				}
				LayoutElement.LayoutContainer entry = new HorizontalLayout(new LayoutElement[0]);
				ToggleButton toggle = new ToggleButton();
				// Click listener on each toggle, kept alongside the change listener set below.
				toggle.setClickListener(new Callback() {
					@Override
					public void perform() {
						if (!tooWeakDialog.isActive()) {
							Stats.log(Stats.StatsResource.MISSION_DIALOG_TARGETTOOWEAK);
							tooWeakDialog.addToScreen();
						}
					}
				});
				// Every soldier starts unchecked, so the selection count begins at 0.
				toggle.setChecked(false);
				// The shared listener re-evaluates every toggle whenever any one of them changes.
				toggle.setChangeListener(selectionCallback);
				LayoutElement.ComponentWrapper toggleElement = new LayoutElement.ComponentWrapper(toggle);
				entry.add(toggleElement);
				entry.add(new LayoutElement.Spacer(15, 1));
				entry.add(new TextElement(new String(new char[]{(char) (int) Math.abs(83.0), (char) (int) Math.abs(101.0F), 'l', 'e',
						(char) (int) Math.abs(99.0), (char) (int) Math.abs(116.0)})));
				// The worker is resolved to its Enemy on the map by id; EnemyRow keeps that Enemy,
				// which the portrait loads and startMission use.
				Enemy enemy = (Enemy) MapScreen.getInstance().getMap().findAI(status.getWorker().resolveId());
				// Rows are added in the order workers come back from the profile, and later scans
				// follow that order.
				enemyRows.add(new EnemyRow(toggle, enemy));
				// Initial activity: toggles can be used when the target has soldiers, or when the
				// chosen mission is timed and beefs exist. After any toggle change,
				// selectionCallback applies its own rule instead.
				toggle.setActive(info.getSoldiers() > 0 || selectedDeal.isTimed() && info.getBeefs() > 0);
				final HorizontalLayout items = new HorizontalLayout(new LayoutElement[0]);
				row.add(items);
				// The worker panel is built asynchronously and placed into this soldier's slot in
				// the row when ready.
				InventoryPanel.createWorkerPanel(status, toggleElement, new CallbackParam<LayoutElement>() {
					@Override
					public void perform(LayoutElement element) {
						items.add(element);
					}
				});
			}
		} else {
			// With no soldiers at all, a single message takes the list's place, and the Next
			// button is later disabled.
			TextElement message = new TextElement(new String(new char[]{'Y', 'o', (char) (int) Math.abs(117L), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(118L),
					(char) (int) Math.abs(101.0), (char) Math.abs(32), 'n', (char) (int) Math.abs(111L),
					(char) (int) Math.abs(116.0), (char) Math.abs(32), (char) (int) Math.abs(121.0F),
					(char) (int) Math.abs(101L), 't', ' ', (char) (int) Math.abs(114.0F), 'e', 'c', 'r',
					(char) Math.abs(117), (char) (int) Math.abs(105.0F), (char) Math.abs(116),
					(char) (int) Math.abs(101L), (char) Math.abs(100), (char) Math.abs(32), 'a',
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(121L), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(115.0F), 'o', (char) (int) Math.abs(108.0), 'd', (char) (int) Math.abs(105L),
					(char) Math.abs(101), 'r', (char) (int) Math.abs(115.0F), '.'}),
					new String(new char[]{'#', (char) (int) Math.abs(99.0F), (char) Math.abs(55), 'a', 'e', (char) (int) Math.abs(55L),
					(char) Math.abs(51)}));
			message.setFontSize(22);
			list.add(new HorizontalLayout(new LayoutElement.Spacer(15, 1), message));
		}
		return list;
	}

	/**
	 * The warning dialogs are separate dialogs, so they are disposed along with this one; either
	 * may still be null if its image never loaded.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (tooStrongDialog != null) {
			tooStrongDialog.dispose();
		}
		if (tooWeakDialog != null) {
			tooWeakDialog.dispose();
		}
	}

	/**
	 * Warnings shown from this dialog are taken off screen before the base hide runs, so none is
	 * left behind.
	 */
	@Override
	public void onHide() {
		if (tooStrongDialog != null) {
			tooStrongDialog.removeFromScreen();
		}
		if (tooWeakDialog != null) {
			tooWeakDialog.removeFromScreen();
		}
		super.onHide();
	}

	/**
	 * Exposes the same root stack passed to setContent.
	 */
	@Override
	public LayoutElement.LayoutContainer getLayout() {
		return layout;
	}

	/**
	 * Pairs a soldier's toggle with the Enemy it stands for, so a checked toggle can be turned
	 * into the soldier to send.
	 */
	static class EnemyRow {
		ToggleButton toggle;
		Enemy enemy;

		public EnemyRow(ToggleButton toggle, Enemy enemy) {
			this.toggle = toggle;
			this.enemy = enemy;
		}
	}

}
