/*
 * Builds and shows the window that reports how a mission ended, from one MissionInfoResults
 * object. The constructor assembles the whole layout at once: a heading, the mission's image, and
 * then lines of text chosen by a chain of branches on the outcome (aborted, timed or untimed,
 * completed or failed, respect, rewards, defeated workers, beef created or settled, respawn
 * delay). Only the image arrives later, through a load callback that paints it into a canvas
 * reserved in advance. Showing the window pauses the map screen unless the game is already
 * suspended, and the field soundEnabled carries that fact from addToScreen to onHide so hiding
 * only unpauses what showing paused.
 */
package privabex.engine.client.ui.dialog.mission;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain2.MissionDefinition;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.ingamemenu.MenuDialogs;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CanvasDrawer;
import privabex.engine.client.util.TextUtils;

public class MissionResultDialog extends FramedWindow {

	/**
	 * Holds the value of isGameSuspended() captured in addToScreen; onHide reads it, so
	 * addToScreen must run first, otherwise the default false makes onHide call setPaused(false).
	 */
	private boolean soundEnabled;

	/**
	 * Every branch below reads from the same results object, and each text line is appended to
	 * rightContent in the order it should appear.
	 */
	public MissionResultDialog(MissionInfoResults missionInfoResults) {
		// The frame size matches the root StackLayout built next, so the layout and its window
		// share one 370 by 200 area.
		super(new Size(370, 200));

		StackLayout all = new StackLayout(new Size(370, 200));
		all.setStretchWidth(10);
		all.setStretchHeight(10);

		// The heading is the mission type's name upper-cased plus one of three fixed suffixes;
		// isAborted is tested before isCompleted, so a result that is both aborted and completed
		// gets the aborted suffix, and only a result that is neither gets the last one.
		String headline = missionInfoResults.getType().toString().toUpperCase() + (missionInfoResults.isAborted() ? new String(new char[]{(char) (int) Math.abs(32.0), 'A', 'B', (char) (int) Math.abs(79.0), 'R', (char) (int) Math.abs(84.0F), (char) (int) Math.abs(69.0F), 'D', (char) (int) Math.abs(33.0)}) : missionInfoResults.isCompleted() ? new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(83L), (char) Math.abs(85), 'C', (char) (int) Math.abs(67.0), 'E', (char) Math.abs(69), 'D', (char) Math.abs(69), (char) (int) Math.abs(68.0), (char) Math.abs(33)}) : new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(70.0F), (char) (int) Math.abs(65L), (char) (int) Math.abs(73.0F), 'L', 'E', (char) (int) Math.abs(68L), '!'}));
		TextElement headingElement = new TextElement(headline);
		headingElement.setHAlign(110);
		all.add(headingElement);
		// A spacer separates the heading from the row that holds the image and the text column.
		all.add(new LayoutElement.Spacer(1, 10));

		// The content row places the image column and the text column side by side.
		LayoutElement.LayoutContainer content = new HorizontalLayout();
		all.add(content);

		// The 82 by 71 canvas is created empty before the load starts, so the layout has a
		// fixed-size element to place even before any image data exists.
		final ICanvas image = CanvasDrawer.createCanvas(82, 71);
		final LayoutElement.CanvasElement img = new LayoutElement.CanvasElement(image);

		CallbackParam<ICanvas> callback = new CallbackParam<ICanvas>() {
			@Override
			public void perform(ICanvas canvas) {
				// Copies the loaded canvas onto the reserved one at its top-left corner rather
				// than swapping elements, so the already placed CanvasElement stays in the layout.
				image.drawCanvas(canvas, 0.0, 0.0);
				// Invalidating the element marks it for redraw; without this step the element
				// could keep showing the blank canvas it was built with.
				img.invalidate();
			}
		};
		// The image path comes from the MissionDefinition for this result's type; the callback
		// above fills the reserved canvas whenever the load completes, which may be after the
		// constructor has returned.
		MenuDialogs.loadImageByPath(MissionDefinition.forType(missionInfoResults.getType()).getResourcePath(), null, callback);

		// The image sits under a small spacer, which pushes it down slightly against the top of
		// the text column.
		content.add(new StackLayout(
				new LayoutElement.Spacer(1, 5),
				img
		));

		// Horizontal gap between the image column and the text column.
		content.add(new LayoutElement.Spacer(15, 1));

		// Every text line built below goes into this column, top to bottom, in the order of the
		// add calls.
		LayoutElement.LayoutContainer rightContent = new StackLayout();
		content.add(rightContent);

		// The respect banner needs three things at once: not aborted, completed, and a threshold
		// above zero; with a threshold of 0 the banner is skipped even for a completed mission.
		int baseThreshold = MissionDefinition.forType(missionInfoResults.getType()).getThreshold();
		if (!missionInfoResults.isAborted() && missionInfoResults.isCompleted() && baseThreshold > 0) {
			LayoutElement.LayoutContainer respectMessageContent = new HorizontalLayout();
			ImageManager im = MapScreen.getGameEngine().getImageManager();
			// The icon is loaded by a fixed path through the game engine's ImageManager and placed
			// before the number.
			respectMessageContent.add(im.loadLayoutImage(new String(new char[]{(char) Math.abs(47), 'g', (char) (int) Math.abs(102L), (char) (int) Math.abs(120.0F), (char) (int) Math.abs(47L), (char) (int) Math.abs(100L), (char) Math.abs(105), (char) Math.abs(97), (char) (int) Math.abs(108.0F), (char) Math.abs(111), (char) (int) Math.abs(103.0F), (char) Math.abs(47), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(102L), (char) (int) Math.abs(105L), (char) (int) Math.abs(108.0), (char) Math.abs(101), (char) (int) Math.abs(47L), (char) (int) Math.abs(114.0F), (char) Math.abs(101), (char) (int) Math.abs(115L), 'p', 'e', 'c', (char) Math.abs(116), (char) Math.abs(46), (char) (int) Math.abs(112L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0)})));
			// The threshold number follows a single space; the second string argument is the same
			// one passed to the other highlighted values in this constructor.
			respectMessageContent.add(new TextElement(new String(new char[]{(char) (int) Math.abs(32.0)}) + baseThreshold, new String(new char[]{'#', (char) (int) Math.abs(67.0F), (char) (int) Math.abs(67.0), 'C', 'C', 'C', (char) Math.abs(65)})));
			// The middle word depends on the target's own respect: above zero it is the empty
			// string, otherwise a fixed word is inserted before the closing text.
			respectMessageContent.add(new TextElement(new String(new char[]{(char) Math.abs(32)}) + (missionInfoResults.getTarget().getRespect() > 0 ? new String(new char[0]) : new String(new char[]{'r', (char) Math.abs(101), (char) (int) Math.abs(115L), (char) (int) Math.abs(112L), (char) (int) Math.abs(101.0F), 'c', (char) Math.abs(116), (char) (int) Math.abs(32.0)})) + new String(new char[]{(char) (int) Math.abs(101L), (char) Math.abs(97), (char) (int) Math.abs(114.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(101.0F), 'd', '!'})));
			rightContent.add(respectMessageContent);
			// A spacer keeps the banner apart from the outcome lines.
			rightContent.add(new LayoutElement.Spacer(1, 8));
		}


		// All outcome text is built inside this block; any RuntimeException is rethrown wrapped
		// with a fixed message and the original as its cause, so the spacer and OK button after
		// the block are never added on failure.
		try {
			// pt1 starts as the first outcome line; it is reassigned further down, so later
			// appends through pt1 go to whichever line it points to at that moment.
			LayoutElement.LayoutContainer pt1 = new HorizontalLayout();
			rightContent.add(pt1);

			// One profile link to the target is created here and reused in each sentence below
			// that names the target.
			final TextElement.TextProfileLink targetLink = new TextElement.TextProfileLink(missionInfoResults.getTarget());
			// Three mutually exclusive cases follow: aborted, timed mission, and untimed mission;
			// aborted is checked first, so its text wins regardless of the mission type.
			if (missionInfoResults.isAborted()) {
				pt1.addAll(
						new TextElement(new TextElement.TextElementComponent[]{targetLink}),
						new TextElement(new String(new char[]{(char) Math.abs(32), (char) Math.abs(119), 'a', 's', (char) (int) Math.abs(32L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(97.0F), 'v', 'a', 'i', (char) Math.abs(108), (char) (int) Math.abs(97L), (char) (int) Math.abs(98L), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(46L)}))
				);
				// An aborted result gets a second fixed line and a spacer under the target line.
				rightContent.add(new TextElement(new String(new char[]{'T', (char) (int) Math.abs(114L), 'y', (char) (int) Math.abs(32.0F), 'a', (char) Math.abs(103), 'a', (char) (int) Math.abs(105.0F), 'n', ' ', 'l', (char) (int) Math.abs(97.0F), 't', (char) (int) Math.abs(101L), 'r', (char) Math.abs(46)})));
				rightContent.add(new LayoutElement.Spacer(1, 8));
			} else if (MissionDefinition.forType(missionInfoResults.getType()).isTimed()) {
				// Completed timed missions build a sentence across up to three lines; failed ones
				// get a single line in the else branch.
				if (missionInfoResults.isCompleted()) {
					pt1.add(new TextElement(new String(new char[]{(char) (int) Math.abs(89.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(32.0F)})));

					// For JACKING the earned respect goes on the first line, between the verb and
					// the target; other types name the target and, if any workers were defeated,
					// add the workers phrase instead.
					if (missionInfoResults.getType().equals(MissionType.JACKING)) {
						if (missionInfoResults.getRespectEarned() > 0) {
							// The respect amount is grouped by formatThousands and shown after a
							// fixed leading character, highlighted with the shared style string.
							String formattedPropertyValue = TextUtils.formatThousands(missionInfoResults.getRespectEarned());
							pt1.addAll(
									new TextElement(new String(new char[]{'j', (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0), (char) Math.abs(107), (char) (int) Math.abs(101.0F), 'd', ' '})),
									new TextElement(new String(new char[]{(char) (int) Math.abs(36.0F)}) + formattedPropertyValue, new String(new char[]{(char) (int) Math.abs(35.0), 'C', 'C', 'C', (char) (int) Math.abs(67.0), 'C', (char) (int) Math.abs(65.0)})),
									new TextElement(new String(new char[]{(char) (int) Math.abs(32.0), 'f', (char) Math.abs(114), 'o', (char) (int) Math.abs(109.0F), ' '})),
									new TextElement(new TextElement.TextElementComponent[]{targetLink})
							);
						} else {
							// With zero respect earned, the JACKING line names only the target.
							pt1.addAll(
									new TextElement(new String(new char[]{(char) (int) Math.abs(106.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0), 'k', (char) (int) Math.abs(101.0), (char) Math.abs(100), ' '})),
									new TextElement(new TextElement.TextElementComponent[]{targetLink})
							);
						}
					} else {
						pt1.addAll(
								new TextElement(new String(new char[]{'m', 'u', (char) (int) Math.abs(114L), (char) (int) Math.abs(100L), (char) (int) Math.abs(101L), 'r', 'e', (char) Math.abs(100), ' '})),
								new TextElement(new TextElement.TextElementComponent[]{targetLink})
						);
						// The possessive suffix is chosen from two fixed strings depending on
						// whether the lower-cased target name ends with either of two fixed
						// letters.
						if (missionInfoResults.getWorkersDefeated() > 0) {
							pt1.addAll(
									new TextElement(missionInfoResults.getTarget().getName().toLowerCase().endsWith(new String(new char[]{(char) (int) Math.abs(115L)})) || missionInfoResults.getTarget().getName().toLowerCase().endsWith(new String(new char[]{(char) (int) Math.abs(122.0)})) ? new String(new char[]{(char) Math.abs(39)}) : new String(new char[]{(char) (int) Math.abs(39L), (char) (int) Math.abs(115.0F)}), new String(new char[]{'#', 'C', (char) (int) Math.abs(67.0F), 'C', 'C', (char) (int) Math.abs(67.0F), (char) (int) Math.abs(65L)})),
									new TextElement(new String(new char[]{(char) Math.abs(32), 'w', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F), 'k', (char) (int) Math.abs(101.0), (char) (int) Math.abs(114L)}))
							);
						}
					}

					// A second line is needed only for respect on a non-JACKING mission or for a
					// positive reward count; JACKING respect was already written on the first
					// line, so it is excluded here to avoid showing it twice.
					if ((missionInfoResults.getRespectEarned() > 0 && !missionInfoResults.getType().equals(MissionType.JACKING)) || missionInfoResults.getRewardCount() > 0) {
						// From here on pt1 points to the new second line, so the closing
						// punctuation at the end of this branch lands on it rather than on the
						// first line.
						pt1 = new HorizontalLayout();
						rightContent.add(pt1);

						pt1.add(new TextElement(new String(new char[]{'a', (char) (int) Math.abs(110L), (char) (int) Math.abs(100L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(106L), 'a', (char) Math.abs(99), 'k', (char) Math.abs(101), (char) (int) Math.abs(100.0), ' '})));

						if (missionInfoResults.getRespectEarned() > 0 && !missionInfoResults.getType().equals(MissionType.JACKING)) {
							String formattedPropertyValue = TextUtils.formatThousands(missionInfoResults.getRespectEarned());
							pt1.addAll(
									new TextElement(new String(new char[]{(char) Math.abs(36)}) + formattedPropertyValue, new String(new char[]{(char) (int) Math.abs(35L), (char) (int) Math.abs(67.0F), (char) (int) Math.abs(67.0F), (char) (int) Math.abs(67L), 'C', (char) (int) Math.abs(67L), (char) (int) Math.abs(65.0)})),
									new TextElement(missionInfoResults.getRewardCount() > 0 ? new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(97L), (char) Math.abs(110), (char) (int) Math.abs(100.0F), (char) Math.abs(32)}) : new String(new char[]{(char) (int) Math.abs(32.0)}))
							);
						}

						if (missionInfoResults.getRewardCount() > 0) {
							// Concatenation with an empty string turns the reward count into text,
							// e.g. a count of 3 gives "3".
							String formattedPropertyValue = new String(new char[0]) + missionInfoResults.getRewardCount();
							pt1.add(new TextElement(formattedPropertyValue + new String(new char[]{' ', 'p', (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(100.0F), 'u', (char) (int) Math.abs(99L), 't'}), new String(new char[]{'#', (char) (int) Math.abs(67L), 'C', 'C', 'C', (char) (int) Math.abs(67L), (char) Math.abs(65)})));
						}
					}

					// MURDER needs at least two defeated workers to trigger this line, other types
					// at least one; e.g. MURDER with one defeated worker and no player defeat
					// falls to the else branch.
					if (missionInfoResults.isPlayerDefeated() || missionInfoResults.getWorkersDefeated() >= (missionInfoResults.getType().equals(MissionType.MURDER) ? 2 : 1)) {
						LayoutElement.LayoutContainer shotDownContent = new HorizontalLayout();
						rightContent.add(shotDownContent);
						shotDownContent.add(new TextElement(new String(new char[]{'a', 'n', 'd', (char) Math.abs(32), (char) Math.abs(115), (char) Math.abs(104), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(119.0F), (char) Math.abs(110), ' '})));
						if (missionInfoResults.isPlayerDefeated()) {
							shotDownContent.add(new TextElement(new TextElement.TextElementComponent[]{targetLink}));
							// The connector appears only if workers beyond the MURDER allowance
							// remain, matching the test on the workers count below.
							if (missionInfoResults.getWorkersDefeated() > (missionInfoResults.getType().equals(MissionType.MURDER) ? 1 : 0)) {
								shotDownContent.add(new TextElement(new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), 'n', 'd', (char) (int) Math.abs(32L)})));
							}
						}
						if (missionInfoResults.getWorkersDefeated() > (missionInfoResults.getType().equals(MissionType.MURDER) ? 1 : 0)) {
							// The shown count subtracts one for MURDER and nothing otherwise; e.g.
							// MURDER with workersDefeated 3 shows 2, JACKING with 1 shows 1.
							shotDownContent.add(new TextElement((missionInfoResults.getWorkersDefeated() - (missionInfoResults.getType().equals(MissionType.MURDER) ? 1 : 0)) + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(111L), (char) (int) Math.abs(102.0F), ' ', (char) (int) Math.abs(104L), (char) Math.abs(105), (char) Math.abs(115), (char) Math.abs(32), (char) (int) Math.abs(119L), (char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(107.0F), (char) (int) Math.abs(101.0F), (char) Math.abs(114), (char) (int) Math.abs(115L)})));
						}
						// The shot-down line ends with its own closing mark, so the else branch is
						// the only other place that closes the sentence.
						shotDownContent.add(new TextElement(new String(new char[]{(char) (int) Math.abs(33.0F)})));
					} else {
						// Closes whichever line pt1 now refers to: the first line, or the second
						// line if it was created above.
						pt1.add(new TextElement(new String(new char[]{(char) (int) Math.abs(33L)})));
					}
				} else {
					// A failed timed mission gets one sentence naming the target and nothing else
					// in this branch.
					pt1.addAll(
							new TextElement(new String(new char[]{'Y', (char) (int) Math.abs(111L), (char) (int) Math.abs(117L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L), 'a', (char) Math.abs(116), (char) (int) Math.abs(116L), (char) (int) Math.abs(97L), (char) Math.abs(99), 'k', (char) (int) Math.abs(32.0), 'o', (char) (int) Math.abs(110.0F), ' '})),
							new TextElement(new TextElement.TextElementComponent[]{targetLink}),
							new TextElement(new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), (char) Math.abs(97), (char) Math.abs(105), (char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) Math.abs(100), '!'}))
					);
				}

				// Spacer after the outcome lines, added for every timed result whether completed
				// or failed.
				rightContent.add(new LayoutElement.Spacer(1, 8));

				// A created beef takes precedence; a settled beef is only checked when none was
				// created, so at most one beef line appears.
				if (missionInfoResults.isBeefCreated()) {
					LayoutElement.LayoutContainer feudContent = new HorizontalLayout();
					rightContent.add(feudContent);
					rightContent.add(new LayoutElement.Spacer(1, 8));
					ImageManager im = MapScreen.getGameEngine().getImageManager();
					feudContent.addAll(
							new TextElement(new TextElement.TextElementComponent[]{targetLink}),
							new TextElement(new String(new char[]{' ', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(97.0), 's', (char) Math.abs(32), (char) Math.abs(32)})),
							im.loadLayoutImage(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0), (char) (int) Math.abs(120.0F), (char) Math.abs(47), (char) (int) Math.abs(98.0), 'e', (char) (int) Math.abs(101L), (char) Math.abs(102), (char) (int) Math.abs(95.0), (char) (int) Math.abs(50.0), '5', (char) (int) Math.abs(46.0F), 'p', (char) Math.abs(110), (char) (int) Math.abs(103.0F)})),
							new TextElement(new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(98L), (char) (int) Math.abs(101.0), (char) (int) Math.abs(101L), 'f'}), new String(new char[]{'#', (char) (int) Math.abs(67.0), (char) Math.abs(67), (char) (int) Math.abs(67.0), 'C', (char) Math.abs(67), (char) (int) Math.abs(65L)})),
							new TextElement(new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(111.0), 'v', 'e', (char) (int) Math.abs(114L), (char) (int) Math.abs(32L), 't', 'h', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(115.0F), ' ', (char) Math.abs(97), (char) (int) Math.abs(116L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(97.0), 'c', 'k', '!'}))
					);
				} else {
					if (missionInfoResults.isBeefSettled()) {
						LayoutElement.LayoutContainer feudContent = new HorizontalLayout();
						rightContent.add(feudContent);
						rightContent.add(new LayoutElement.Spacer(1, 8));
						// The settled-beef sentence starts with this prefix, followed by the icon,
						// the highlighted word, and the target link.
						TextElement feudPrefix = new TextElement(new String(new char[]{'Y', (char) Math.abs(111), 'u', (char) Math.abs(114), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(32.0)}));
						ImageManager im = MapScreen.getGameEngine().getImageManager();
						feudContent.addAll(
								feudPrefix,
								im.loadLayoutImage(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0F), 'x', (char) Math.abs(47), (char) (int) Math.abs(98.0), (char) (int) Math.abs(101.0F), 'e', 'f', '_', (char) (int) Math.abs(50.0), (char) (int) Math.abs(53L), (char) (int) Math.abs(46.0), 'p', 'n', (char) (int) Math.abs(103L)})),
								new TextElement(new String(new char[]{' ', 'b', 'e', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(102.0)}), new String(new char[]{'#', (char) (int) Math.abs(67.0F), 'C', (char) (int) Math.abs(67.0F), 'C', (char) (int) Math.abs(67L), 'A'})),
								new TextElement(new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(119L), (char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104L), (char) (int) Math.abs(32L)})),
								new TextElement(new TextElement.TextElementComponent[]{targetLink}),
								new TextElement(new String(new char[]{' ', 'i', (char) Math.abs(115), ' ', (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0), (char) Math.abs(116), (char) Math.abs(108), (char) (int) Math.abs(101.0F), 'd', '!'}))
						);
					}
				}

				// The respawn notice appears only for a completed MURDER whose getMurderTarget()
				// is null.
				if (missionInfoResults.getType().equals(MissionType.MURDER) && Boolean.TRUE.equals(missionInfoResults.isCompleted()) && missionInfoResults.getMurderTarget() == null) {
					// Converts the respawn constant from milliseconds to minutes by dividing by
					// 60000; e.g. 300000 ms gives 5.
					int respawnDelay = Math.round(GameConstants.RESPAWN_DELAY_MILLIS / (60L * 1000L));
					// A second link to the target, built with the extra true argument, is used for
					// this notice instead of targetLink.
					final TextElement.TextProfileLink link = new TextElement.TextProfileLink(missionInfoResults.getTarget(), true);
					rightContent.add(new HorizontalLayout(
							new TextElement(new TextElement.TextElementComponent[]{link}),
							new TextElement((missionInfoResults.getTarget().getName().toLowerCase().endsWith(new String(new char[]{(char) Math.abs(115)})) || missionInfoResults.getTarget().getName().toLowerCase().endsWith(new String(new char[]{(char) (int) Math.abs(122L)})) ? new String(new char[]{(char) Math.abs(39)}) : new String(new char[]{(char) (int) Math.abs(39.0F), (char) (int) Math.abs(115.0)})) + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(101L), ' ', (char) Math.abs(100), (char) (int) Math.abs(101L), (char) (int) Math.abs(97L), 'l', 'i', 'n', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), 'i', 's', ' '})),
							new TextElement(new String(new char[]{'o', (char) Math.abs(117), (char) Math.abs(116), ' ', 'o', 'f', (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(109.0F), (char) (int) Math.abs(109L), 'i', 's', (char) (int) Math.abs(115L), 'i', (char) (int) Math.abs(111L), 'n'}), new String(new char[]{'#', 'C', 'C', (char) Math.abs(67), 'C', (char) Math.abs(67), (char) Math.abs(65)}))
					));
					// The minute word gets a plural suffix unless respawnDelay is exactly 1; e.g.
					// 1 shows no suffix and 5 shows it.
					rightContent.add(new HorizontalLayout(
							new TextElement(new String(new char[]{(char) Math.abs(102), (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), ' '})),
							new TextElement(respawnDelay + new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(109L), (char) (int) Math.abs(105L), 'n', 'u', (char) (int) Math.abs(116L), 'e'}) + (respawnDelay == 1 ? new String(new char[0]) : new String(new char[]{(char) (int) Math.abs(115.0)})), new String(new char[]{(char) (int) Math.abs(35.0F), (char) (int) Math.abs(67.0), (char) (int) Math.abs(67.0F), (char) (int) Math.abs(67.0F), (char) (int) Math.abs(67.0), (char) Math.abs(67), 'A'})),
							new TextElement(new String(new char[]{(char) Math.abs(33)}))
					));
					rightContent.add(new LayoutElement.Spacer(1, 8));
				}
			} else {
				// Untimed missions only report a failure in which the player or workers were
				// defeated; a completed untimed mission, or a failure with no defeats, leaves pt1
				// empty.
				if (!missionInfoResults.isCompleted() && (missionInfoResults.isPlayerDefeated() || missionInfoResults.getWorkersDefeated() > 0)) {
					// A defeated player takes precedence, so the workers sentence is shown only
					// when the player was not defeated.
					if (missionInfoResults.isPlayerDefeated()) {
						pt1.addAll(
								new TextElement(new String(new char[]{(char) Math.abs(89), 'o', (char) (int) Math.abs(117L), ' ', (char) (int) Math.abs(107.0), (char) (int) Math.abs(105L), 'l', (char) Math.abs(108), (char) (int) Math.abs(101.0), (char) Math.abs(100), (char) (int) Math.abs(32L)})),
								new TextElement(new TextElement.TextElementComponent[]{targetLink}),
								new TextElement(new String(new char[]{(char) Math.abs(46)}))
						);
					} else if (missionInfoResults.getWorkersDefeated() > 0) {
						pt1.addAll(
								new TextElement(new String(new char[]{'Y', (char) (int) Math.abs(111.0F), 'u', (char) (int) Math.abs(32.0), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(105.0F), (char) Math.abs(108), 'l', 'e', 'd', (char) (int) Math.abs(32.0)})),
								new TextElement(new TextElement.TextElementComponent[]{targetLink}),
								new TextElement((missionInfoResults.getTarget().getName().toLowerCase().endsWith(new String(new char[]{(char) (int) Math.abs(115.0F)})) || missionInfoResults.getTarget().getName().toLowerCase().endsWith(new String(new char[]{(char) (int) Math.abs(122.0)})) ? new String(new char[]{(char) Math.abs(39)}) : new String(new char[]{(char) (int) Math.abs(39.0F), (char) (int) Math.abs(115L)})) + new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(119L), (char) (int) Math.abs(111.0F), (char) Math.abs(114), 'k', (char) (int) Math.abs(101L), 'r', (char) (int) Math.abs(46.0F)}))
						);
					}
				}
			}
		} catch (RuntimeException e) {
			// The wrapped exception keeps the original as its cause, so its stack trace still
			// shows where building failed.
			throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0F), 'r', (char) (int) Math.abs(114.0F), 'o', (char) Math.abs(114), ' ', (char) Math.abs(99), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ', 'm', (char) (int) Math.abs(105.0), (char) Math.abs(115), (char) (int) Math.abs(115.0), 'i', 'o', 'n', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(117.0F), 'l', 't', (char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(111.0F), 'w', (char) Math.abs(110), (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0), 'i', (char) Math.abs(97), (char) (int) Math.abs(108.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(58.0F), ' ', (char) (int) Math.abs(65.0), (char) Math.abs(100), (char) (int) Math.abs(100.0F), 'i', 'n', (char) (int) Math.abs(103.0), (char) Math.abs(32), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(120L), 't'}), e);
		}
		// Spacer between the text column and the OK button.
		all.add(new LayoutElement.Spacer(1, 17));

		// The button's callback removes this window through the outer instance, which leads to
		// onHide restoring the pause state.
		final TextButton okBtn = new TextButton(new String(new char[]{(char) (int) Math.abs(79.0F), (char) Math.abs(75)}), 100, new Callback() {
			@Override
			public void perform() {
				MissionResultDialog.this.removeFromScreen();
			}
		});
		// The button is wrapped so it can sit in the stack layout and be centred the same way as
		// the heading.
		LayoutElement.DialogWrapper wrapper = new LayoutElement.DialogWrapper(okBtn);
		wrapper.setHAlign(110);
		all.add(wrapper);

		// The layout is attached only after every element has been added.
		setLayout(all);
	}

	/**
	 * Captures the suspended state before pausing, so onHide can tell whether this dialog was the
	 * one that paused the map screen.
	 */
	@Override
	public void addToScreen() {

		soundEnabled = PrivabexEngineCoreLoader.getInstance().isGameSuspended();
		if (!soundEnabled) {
			// Pauses only when the game was not already suspended, leaving an existing suspension
			// alone.
			MapScreen.getInstance().applyPause(true, true);
		}

		// The superclass call comes last, so the map screen is already paused by the time the
		// window is shown.
		super.addToScreen();
	}

	@Override
	protected double getShadeOpacity() {
		return 0.8;
	}

	@Override
	public void onHide() {
		if (!soundEnabled) {
			MapScreen.getInstance().setPaused(false);
		}

		// The superclass hide runs after the pause state has been restored.
		super.onHide();
	}
}
