/*
 * Holds the eleven steps of a tutorial sequence as TutorialDialog objects and decides which one is
 * due next. The constructor first fills every step with a shared zero-duration placeholder. Unless
 * directMode is set, it then asks the engine's ImageManager for a list of image paths. When those
 * arrive, applyResources swaps in step dialogs built from the bitmaps and the caller's callback
 * runs. A shared BooleanHolder lets LoadFailureHandler and RetryHandler, run later from game
 * loops, tell whether that happened; if it did not, they run the callback with the placeholders
 * still in place. getPendingAsset walks one of two fixed step orders, chosen by cached, and
 * returns the first step not yet dismissed.
 */
package privabex.engine.client.ui.dialog.assetload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.util.BooleanHolder;
import privabex.engine.client.util.Callback;

/**
 * From the end of the constructor's first applyResources call on, every step field is non-null,
 * because each branch assigns either a new dialog or the placeholder. getPendingAsset and loadAll
 * rely on this, since they call methods on the fields with no null checks.
 */
public class AssetLoadDialog {
	/**
	 * Each of the eleven step fields starts as the shared placeholder and is replaced as a group
	 * by applyResources. Which of them getPendingAsset visits depends on cached.
	 */
	private TutorialDialog firstAsset;
	private TutorialDialog secondAsset;
	private TutorialDialog thirdAsset;
	private TutorialDialog fourthAsset;
	private TutorialDialog fifthAsset;
	private TutorialDialog sixthAsset;
	private TutorialDialog seventhAsset;
	private TutorialDialog eighthAsset;
	private TutorialDialog ninthAsset;
	private TutorialDialog tenthAsset;
	private TutorialDialog eleventhAsset;
	/**
	 * Selects between the two step orders in getPendingAsset. When true it uses second, fifth,
	 * sixth and eighth; when false it uses third, fourth, seventh and ninth; both orders use
	 * first, tenth and eleventh. It is set only in the constructor.
	 */
	private boolean cached;
	/**
	 * When true, the constructor skips image loading and runs the callback at once, and
	 * getPendingAsset always returns null, so no step is ever offered.
	 */
	private boolean directMode;

	/**
	 * Returns the first undismissed step along the order picked by cached, or null. With cached
	 * true the order is first, second, fifth, sixth, tenth, eighth, eleventh; with cached false it
	 * is first, third, fourth, seventh, tenth, ninth, eleventh. The if-chain interleaves both
	 * orders, so a step from the other order is passed over by its cached test, not by its
	 * position. For example, with cached false and first and third dismissed, the chain skips
	 * second and fifth on cached, skips third as dismissed, and returns fourth.
	 */
	public TutorialDialog getPendingAsset() {
		// Checked first, so in directMode the step fields are never consulted even though they
		// hold placeholders.
		if (directMode) {
			return null;
		} else {
			// While the placeholders are in place, all eleven fields are the same object. Once
			// that object reports dismissed, every branch fails and the method returns null.
			if (!firstAsset.isDismissed()) {
				return firstAsset;
			} else if (cached && !secondAsset.isDismissed()) {
				return secondAsset;
			} else if (cached && !fifthAsset.isDismissed()) {
				return fifthAsset;
			} else if (!cached && !thirdAsset.isDismissed()) {
				return thirdAsset;
			} else if (!cached && !fourthAsset.isDismissed()) {
				return fourthAsset;
			} else if (cached && !sixthAsset.isDismissed()) {
				return sixthAsset;
			} else if (!cached && !seventhAsset.isDismissed()) {
				return seventhAsset;
			} else if (!tenthAsset.isDismissed()) {
				return tenthAsset;
			} else if (cached && !eighthAsset.isDismissed()) {
				return eighthAsset;
			} else if (!cached && !ninthAsset.isDismissed()) {
				return ninthAsset;
			} else if (!eleventhAsset.isDismissed()) {
				return eleventhAsset;
			}
			// Reached when every step on the active order is dismissed.
			return null;
		}
	}

	/**
	 * Each getter returns the field as it is now. That is the shared placeholder until
	 * applyResources runs with images, so a reference taken before loading finishes keeps pointing
	 * at the placeholder afterwards.
	 */
	public TutorialDialog getSeventhAsset() {
		return seventhAsset;
	}

	public TutorialDialog getSixthAsset() {
		return sixthAsset;
	}

	public TutorialDialog getTenthAsset() {
		return tenthAsset;
	}

	public TutorialDialog getNinthAsset() {
		return ninthAsset;
	}

	public TutorialDialog getEighthAsset() {
		return eighthAsset;
	}

	public TutorialDialog getFifthAsset() {
		return fifthAsset;
	}

	public TutorialDialog getFourthAsset() {
		return fourthAsset;
	}

	public TutorialDialog getThirdAsset() {
		return thirdAsset;
	}

	public TutorialDialog getSecondAsset() {
		return secondAsset;
	}

	/**
	 * Reassigns all eleven step fields in one pass; the constructor calls it with null, and the
	 * onReady callback calls it with the loaded map. With null images every field gets the
	 * placeholder. Otherwise each field becomes a specific dialog subclass, given the bitmap found
	 * in the map under a fixed path key plus a second string. A key absent from the map makes
	 * Map.get return null, and that null bitmap is handed to the dialog constructor unchanged.
	 */
	void applyResources(Map<String, PlatformBitmap> images) {
		// without images every step gets the same empty placeholder
		TutorialDialog placeholder = (images == null ? new TutorialDialog(null) {
			@Override
			public int getDisplayDuration() {
				return 0;
			}
		} : null);
		// First step in both orders: a PromptDialog built from one bitmap lookup and one string.
		firstAsset = (images == null ? placeholder
				: new PromptDialog(images.get(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F), 'f',
				(char) (int) Math.abs(120.0F), (char) Math.abs(47), 't', (char) (int) Math.abs(117L),
				(char) (int) Math.abs(116.0F), (char) Math.abs(111), (char) Math.abs(114), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F), '_', (char) Math.abs(98),
				(char) (int) Math.abs(117.0F), 'l', (char) (int) Math.abs(98.0), (char) (int) Math.abs(46L), 'p',
				(char) (int) Math.abs(110L), (char) (int) Math.abs(103L)})),
				new String(new char[]{(char) Math.abs(87), (char) (int) Math.abs(101L), (char) (int) Math.abs(108.0F),
				(char) (int) Math.abs(99.0), (char) (int) Math.abs(111.0F), 'm', (char) Math.abs(101),
				(char) (int) Math.abs(32L), (char) (int) Math.abs(116.0), 'o', (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(116.0), (char) Math.abs(104), 'e', (char) (int) Math.abs(32.0F), 'g', 'a',
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(33L),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(60.0F), (char) (int) Math.abs(98.0),
				(char) (int) Math.abs(114.0), '/', (char) (int) Math.abs(62.0F), (char) Math.abs(67),
				(char) (int) Math.abs(111L), 'm', (char) Math.abs(112), (char) (int) Math.abs(108.0F),
				(char) Math.abs(101), 't', (char) (int) Math.abs(101.0), ' ', (char) (int) Math.abs(116L), 'h',
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0), (char) Math.abs(101),
				(char) (int) Math.abs(32.0F), 's', (char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0), 'p',
				(char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0F),
				(char) Math.abs(32), (char) Math.abs(103), 'e', (char) Math.abs(116), ' ', 's',
				(char) (int) Math.abs(116L), 'a', (char) (int) Math.abs(114.0), 't', (char) (int) Math.abs(101.0F),
				(char) Math.abs(100), (char) (int) Math.abs(33.0)})));
		// Second step of the cached order: a MovementHintAltDialog, one bitmap and one string.
		secondAsset = (images == null ? placeholder
				: new MovementHintAltDialog(images.get(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', 'f',
				(char) (int) Math.abs(120L), (char) Math.abs(47), (char) (int) Math.abs(116.0),
				(char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111L),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F), 'a', 'l', '_',
				(char) (int) Math.abs(109.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(118L),
				(char) (int) Math.abs(101L), (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(110.0), 't', (char) (int) Math.abs(95.0), 't', (char) Math.abs(111),
				(char) Math.abs(117), (char) (int) Math.abs(99L), (char) (int) Math.abs(104L),
				(char) (int) Math.abs(46L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(103.0F)})),
				new String(new char[]{'T', (char) (int) Math.abs(114.0), 'y', (char) (int) Math.abs(32L),
				(char) (int) Math.abs(116.0F), 'o', 'u', (char) (int) Math.abs(99.0), (char) (int) Math.abs(104.0), 'i',
				'n', 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(116.0), (char) (int) Math.abs(104L),
				(char) (int) Math.abs(101L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(115.0),
				(char) (int) Math.abs(99.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(101L), (char) (int) Math.abs(110L), ' ', 't', (char) (int) Math.abs(111.0F),
				(char) Math.abs(32), (char) Math.abs(109), (char) (int) Math.abs(111.0F), (char) Math.abs(118), 'e',
				(char) (int) Math.abs(32.0F), 'a', 'r', (char) (int) Math.abs(111.0), 'u', (char) Math.abs(110),
				(char) (int) Math.abs(100.0), (char) (int) Math.abs(46.0)})));
		// Second step of the uncached order, the counterpart of secondAsset: a MovementHintDialog.
		thirdAsset = (images == null ? placeholder
				: new MovementHintDialog(images.get(new String(new char[]{'/', (char) (int) Math.abs(103L), (char) (int) Math.abs(102L),
				'x', (char) Math.abs(47), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(117L),
				(char) Math.abs(116), (char) Math.abs(111), 'r', (char) (int) Math.abs(105.0F), 'a', 'l',
				(char) (int) Math.abs(95L), (char) (int) Math.abs(109.0), (char) Math.abs(111),
				(char) (int) Math.abs(118L), 'e', (char) (int) Math.abs(109.0F), 'e', (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(109.0), 'o',
				(char) (int) Math.abs(117L), (char) (int) Math.abs(115.0), 'e', '.', (char) (int) Math.abs(112.0F),
				(char) (int) Math.abs(110.0), (char) Math.abs(103)})),
				new String(new char[]{(char) Math.abs(84), 'o', (char) Math.abs(32), (char) (int) Math.abs(109.0F),
				(char) (int) Math.abs(111.0), 'v', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), 'a', 'r',
				(char) (int) Math.abs(111.0), (char) (int) Math.abs(117.0F), 'n', (char) Math.abs(100),
				(char) (int) Math.abs(44.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(99L),
				(char) (int) Math.abs(108L), 'i', (char) (int) Math.abs(99.0F), (char) Math.abs(107),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104L), 'e',
				(char) (int) Math.abs(32L), (char) Math.abs(108), 'e', (char) (int) Math.abs(102.0F), 't',
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(109.0), (char) (int) Math.abs(111.0),
				(char) Math.abs(117), (char) (int) Math.abs(115.0), 'e', (char) Math.abs(32),
				(char) (int) Math.abs(98.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0F),
				(char) Math.abs(116), 'o', (char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0),
				(char) Math.abs(60), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(114L), (char) Math.abs(47),
				(char) Math.abs(62), (char) (int) Math.abs(111.0F), (char) Math.abs(110), (char) (int) Math.abs(32.0F),
				't', 'h', 'e', (char) (int) Math.abs(32.0), (char) Math.abs(115), (char) (int) Math.abs(99.0),
				(char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(101.0), (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(46L)})));
		// Third step of the uncached order: a OnceKeysHintDialog.
		fourthAsset = (images == null ? placeholder
				: new OnceKeysHintDialog(images.get(new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102.0F),
				(char) (int) Math.abs(120.0F), '/', (char) (int) Math.abs(116L), (char) (int) Math.abs(117.0),
				(char) (int) Math.abs(116.0F), (char) Math.abs(111), 'r', (char) Math.abs(105), (char) Math.abs(97),
				(char) (int) Math.abs(108.0), '_', (char) Math.abs(109), (char) Math.abs(111), 'v',
				(char) Math.abs(101), 'm', (char) (int) Math.abs(101L), 'n', 't', (char) Math.abs(95),
				(char) (int) Math.abs(107.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(121.0F),
				(char) (int) Math.abs(115.0F), (char) (int) Math.abs(46L), 'p', (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(103.0)})),
				new String(new char[]{(char) (int) Math.abs(89.0F), 'o', (char) (int) Math.abs(117.0), ' ',
				(char) (int) Math.abs(99.0), 'a', 'n', (char) (int) Math.abs(32L), 'a', (char) (int) Math.abs(108.0F),
				(char) Math.abs(115), (char) (int) Math.abs(111.0F), ' ', (char) Math.abs(117), 's',
				(char) (int) Math.abs(101.0F), ' ', 't', (char) Math.abs(104), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(32L), 'a', (char) Math.abs(114), (char) (int) Math.abs(114.0F),
				(char) Math.abs(111), (char) (int) Math.abs(119.0), (char) Math.abs(32), (char) Math.abs(107), 'e',
				(char) (int) Math.abs(121.0), 's', (char) (int) Math.abs(44L), (char) (int) Math.abs(32L),
				(char) Math.abs(60), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(114.0F), '/', '>',
				(char) (int) Math.abs(111.0), 'r', (char) Math.abs(32), 't', (char) (int) Math.abs(104.0),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), (char) Math.abs(65), ',',
				(char) Math.abs(32), 'W', ',', ' ', (char) Math.abs(83), (char) Math.abs(44),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(68.0), ' ', (char) (int) Math.abs(107.0F),
				(char) (int) Math.abs(101L), 'y', (char) Math.abs(115), (char) (int) Math.abs(44L), (char) Math.abs(32),
				(char) (int) Math.abs(116L), 'o', ' ', (char) (int) Math.abs(109.0), 'o', 'v',
				(char) (int) Math.abs(101L), (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), 'r',
				(char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(110L), 'd', (char) (int) Math.abs(46.0)})));
		// Third step of the cached order, although it is the fifth field: a OnceMoveHintDialog.
		fifthAsset = (images == null ? placeholder
				: new OnceMoveHintDialog(images.get(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0),
				(char) (int) Math.abs(102L), (char) Math.abs(120), '/', 't', (char) (int) Math.abs(117L), 't', 'o', 'r',
				(char) Math.abs(105), 'a', 'l', (char) Math.abs(95), (char) (int) Math.abs(109.0),
				(char) (int) Math.abs(111L), (char) Math.abs(118), 'e', 'm', (char) (int) Math.abs(101.0F),
				(char) Math.abs(110), 't', (char) (int) Math.abs(95L), (char) (int) Math.abs(106.0F), 'o',
				(char) (int) Math.abs(121.0), 'p', 'a', (char) (int) Math.abs(100L), '.', (char) (int) Math.abs(112.0),
				(char) (int) Math.abs(110.0F), 'g'})),
				new String(new char[]{(char) Math.abs(80), 'r', 'e', (char) (int) Math.abs(115.0F),
				(char) (int) Math.abs(115L), ' ', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110L), 'd', ' ',
				'h', (char) (int) Math.abs(111.0F), 'l', (char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(116L),
				(char) (int) Math.abs(111.0F), (char) Math.abs(32), 'u', (char) (int) Math.abs(115L),
				(char) Math.abs(101), (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(104.0F), 'e',
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(118L), 'i', (char) (int) Math.abs(114L),
				(char) (int) Math.abs(116L), 'u', (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0), ' ',
				(char) Math.abs(112), 'a', (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(109L), 'o', (char) Math.abs(118), 'e', (char) (int) Math.abs(32.0F), 'a',
				(char) (int) Math.abs(114.0F), (char) Math.abs(111), 'u', (char) (int) Math.abs(110.0F), 'd',
				(char) (int) Math.abs(46.0)})));
		// Fourth step of the cached order: a StepCompleteAltHintDialog, standing where
		// seventhAsset stands in the uncached order.
		sixthAsset = (images == null ? placeholder
				: new StepCompleteAltHintDialog(images.get(new String(new char[]{(char) (int) Math.abs(47.0F), 'g', (char) (int) Math.abs(102L),
				'x', '/', (char) (int) Math.abs(116.0), (char) Math.abs(117), (char) (int) Math.abs(116.0),
				(char) (int) Math.abs(111.0F), 'r', 'i', (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(95.0),
				(char) (int) Math.abs(100L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(97L), 'w',
				(char) (int) Math.abs(95.0), 't', 'o', (char) Math.abs(117), (char) (int) Math.abs(99.0),
				(char) Math.abs(104), (char) (int) Math.abs(46.0), (char) (int) Math.abs(112L), (char) Math.abs(110),
				(char) (int) Math.abs(103L)})),
				new String(new char[]{'P', (char) (int) Math.abs(117L), (char) Math.abs(108), (char) Math.abs(108),
				(char) Math.abs(32), 'o', (char) (int) Math.abs(117.0F), (char) Math.abs(116), (char) Math.abs(32), 'y',
				(char) Math.abs(111), 'u', (char) Math.abs(114), ' ', (char) (int) Math.abs(119L),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(112.0),
				(char) Math.abs(111), (char) (int) Math.abs(110.0), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(98.0F), (char) Math.abs(121), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(117.0), (char) Math.abs(99),
				(char) (int) Math.abs(104.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(103.0), ' ', (char) Math.abs(116), 'h', 'e', ' ', (char) (int) Math.abs(119.0F),
				(char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F), 'p', (char) (int) Math.abs(111L),
				(char) Math.abs(110), (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), (char) Math.abs(99),
				(char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0), '.'})));
		// Fourth step of the uncached order: a StepCompleteHintDialog.
		seventhAsset = (images == null ? placeholder
				: new StepCompleteHintDialog(images.get(new String(new char[]{(char) (int) Math.abs(47.0),
				'g', (char) Math.abs(102), (char) (int) Math.abs(120.0), '/', (char) (int) Math.abs(116.0),
				(char) (int) Math.abs(117L), (char) Math.abs(116), (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97L),
				(char) Math.abs(108), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(100L), (char) Math.abs(114),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(119.0), (char) (int) Math.abs(95.0F), 'm', 'o', 'u',
				(char) Math.abs(115), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(46L),
				(char) (int) Math.abs(112L), (char) Math.abs(110), (char) (int) Math.abs(103L)})),
				new String(new char[]{'P', 'u', (char) (int) Math.abs(108.0), 'l', (char) (int) Math.abs(32L),
				(char) (int) Math.abs(111L), (char) (int) Math.abs(117.0F), (char) (int) Math.abs(116.0),
				(char) Math.abs(32), (char) (int) Math.abs(121.0F), (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(117L), (char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(119.0F),
				(char) (int) Math.abs(101L), (char) (int) Math.abs(97L), 'p', (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(98.0F), (char) (int) Math.abs(121L),
				(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(108L),
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(107.0), 'i',
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F), 'e', (char) Math.abs(32),
				(char) (int) Math.abs(114L), 'i', (char) Math.abs(103), (char) (int) Math.abs(104.0F),
				(char) Math.abs(116), ' ', (char) Math.abs(109), (char) (int) Math.abs(111.0F), (char) Math.abs(117),
				's', (char) Math.abs(101), ' ', (char) Math.abs(98), 'u', 't', 't', (char) (int) Math.abs(111L),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(60.0F), (char) Math.abs(98), 'r', '/', (char) Math.abs(62), 'o', 'r',
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0F),
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(119L),
				(char) Math.abs(101), (char) (int) Math.abs(97.0F), (char) Math.abs(112), (char) (int) Math.abs(111.0F),
				'n', (char) (int) Math.abs(32.0), (char) Math.abs(105), 'c', 'o', (char) (int) Math.abs(110.0F),
				(char) (int) Math.abs(46L)})));
		// Sixth step of the cached order, visited after tenthAsset: a WalkHintAltDialog.
		eighthAsset = (images == null ? placeholder
				: new WalkHintAltDialog(images.get(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0), 'f',
				'x', (char) (int) Math.abs(47.0), (char) (int) Math.abs(116.0), 'u', 't', (char) (int) Math.abs(111L),
				(char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F),
				(char) Math.abs(95), (char) (int) Math.abs(104.0F), 'o', (char) (int) Math.abs(108L), 's', 't', 'e',
				(char) (int) Math.abs(114.0F), '_', 't', 'o', (char) (int) Math.abs(117L), (char) Math.abs(99),
				(char) (int) Math.abs(104.0), (char) (int) Math.abs(46.0), (char) (int) Math.abs(112.0), 'n',
				(char) (int) Math.abs(103L)})),
				new String(new char[]{(char) (int) Math.abs(71.0), (char) (int) Math.abs(114.0), (char) Math.abs(101),
				'a', (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), 'w', (char) (int) Math.abs(111.0),
				(char) Math.abs(114), 'k', (char) (int) Math.abs(33L), (char) Math.abs(32), 'H',
				(char) (int) Math.abs(111L), 'l', 's', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0), 'y', 'o', 'u', (char) (int) Math.abs(114L),
				' ', (char) (int) Math.abs(119.0), 'e', (char) (int) Math.abs(97.0), 'p', (char) Math.abs(111),
				(char) Math.abs(110), (char) (int) Math.abs(32L), (char) (int) Math.abs(98.0F),
				(char) (int) Math.abs(121L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(60.0F), 'b', 'r', '/',
				(char) (int) Math.abs(62.0), (char) Math.abs(116), 'o', (char) Math.abs(117), 'c',
				(char) (int) Math.abs(104.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(103L), (char) Math.abs(32), (char) (int) Math.abs(116.0), (char) Math.abs(104),
				(char) Math.abs(101), (char) Math.abs(32), 'w', (char) (int) Math.abs(101L), (char) (int) Math.abs(97L),
				'p', 'o', (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(105.0F), 'c', (char) Math.abs(111),
				(char) (int) Math.abs(110L), (char) Math.abs(46)})));
		// Sixth step of the uncached order, visited after tenthAsset: a WalkHintDialog.
		ninthAsset = (images == null ? placeholder
				: new WalkHintDialog(images.get(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0), 'f',
				'x', '/', (char) Math.abs(116), (char) (int) Math.abs(117L), (char) (int) Math.abs(116.0F),
				(char) Math.abs(111), (char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(97.0), 'l',
				(char) (int) Math.abs(95.0), (char) (int) Math.abs(104.0), 'o', (char) (int) Math.abs(108L), 's', 't',
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(114L), (char) Math.abs(95), 'm', 'o', 'u',
				(char) (int) Math.abs(115.0F), 'e', (char) Math.abs(46), 'p', (char) Math.abs(110),
				(char) (int) Math.abs(103L)})),
				new String(new char[]{(char) (int) Math.abs(71L), (char) Math.abs(114), (char) Math.abs(101),
				(char) (int) Math.abs(97.0F), 't', ' ', (char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0F),
				'r', (char) (int) Math.abs(107.0), (char) Math.abs(33), ' ', 'H', (char) (int) Math.abs(111L),
				(char) (int) Math.abs(108.0), 's', (char) (int) Math.abs(116L), 'e', 'r', (char) (int) Math.abs(32L),
				(char) (int) Math.abs(121.0), (char) (int) Math.abs(111.0F), 'u', 'r', (char) (int) Math.abs(32.0F),
				(char) (int) Math.abs(119.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97L),
				(char) (int) Math.abs(112L), 'o', 'n', (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0),
				(char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(108.0F), (char) (int) Math.abs(105L), (char) Math.abs(99), 'k', 'i',
				(char) (int) Math.abs(110.0F), (char) Math.abs(103), ' ', '<', (char) Math.abs(98), 'r',
				(char) (int) Math.abs(47L), (char) (int) Math.abs(62.0), 't', 'h', 'e', (char) Math.abs(32),
				(char) (int) Math.abs(114L), (char) Math.abs(105), (char) (int) Math.abs(103.0F), 'h', 't', ' ',
				(char) (int) Math.abs(109L), 'o', (char) (int) Math.abs(117.0F), 's', (char) (int) Math.abs(101.0F),
				' ', (char) (int) Math.abs(98L), 'u', 't', (char) (int) Math.abs(116.0), (char) Math.abs(111), 'n', ',',
				(char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F),
				(char) (int) Math.abs(32L), 't', (char) Math.abs(104), (char) Math.abs(101),
				(char) (int) Math.abs(32.0), (char) (int) Math.abs(119.0), 'e', (char) (int) Math.abs(97.0),
				(char) Math.abs(112), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
				(char) (int) Math.abs(32L), (char) (int) Math.abs(105L), (char) (int) Math.abs(99L), 'o',
				(char) (int) Math.abs(110.0), '.'})));
		// Fifth step in both orders. It is the only step given two bitmaps, each looked up under
		// its own key, before its string, so it accounts for two of the map lookups.
		tenthAsset = (images == null ? placeholder
				: new TapArrowDialog(images.get(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F), 'f',
				(char) Math.abs(120), (char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102.0),
				(char) Math.abs(120), (char) Math.abs(95), (char) (int) Math.abs(117.0), (char) (int) Math.abs(110.0F),
				(char) Math.abs(112), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0F),
				(char) (int) Math.abs(107.0), 'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(47.0F), 'u',
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(112L), 'a', (char) Math.abs(99),
				(char) (int) Math.abs(107.0), 'e', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(45.0),
				(char) (int) Math.abs(117.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(47.0),
				(char) Math.abs(116), 'u', (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(114.0F), 'i', (char) Math.abs(97), (char) Math.abs(108), '_', 't', 'a',
				(char) (int) Math.abs(114.0), (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0F), 't',
				(char) (int) Math.abs(95L), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(99L),
				(char) Math.abs(111), (char) Math.abs(110), (char) Math.abs(46), (char) (int) Math.abs(112L),
				(char) (int) Math.abs(110.0), 'g'})),
				images.get(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F),
				(char) Math.abs(102), (char) Math.abs(120), (char) Math.abs(47), (char) Math.abs(103),
				(char) (int) Math.abs(102.0F), (char) Math.abs(120), (char) Math.abs(95), (char) Math.abs(117),
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(112L), (char) (int) Math.abs(97.0), 'c', 'k',
				(char) Math.abs(101), (char) Math.abs(100), '/', (char) (int) Math.abs(117.0F),
				(char) (int) Math.abs(110.0), (char) Math.abs(112), (char) (int) Math.abs(97.0F),
				(char) (int) Math.abs(99L), (char) (int) Math.abs(107.0F), (char) Math.abs(101), 'd',
				(char) (int) Math.abs(45.0), (char) (int) Math.abs(117.0F), 'i', (char) (int) Math.abs(47L),
				(char) (int) Math.abs(116.0), (char) (int) Math.abs(117.0F), 't', (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0), 'l', '_',
				(char) (int) Math.abs(116L), 'a', (char) Math.abs(114), (char) Math.abs(103),
				(char) (int) Math.abs(101L), (char) (int) Math.abs(116L), (char) (int) Math.abs(46L),
				(char) (int) Math.abs(112.0), (char) Math.abs(110), 'g'})),
				new String(new char[]{(char) (int) Math.abs(83.0F), (char) (int) Math.abs(104L),
				(char) (int) Math.abs(111.0), (char) (int) Math.abs(111.0), 't', ' ', (char) (int) Math.abs(116L),
				(char) (int) Math.abs(104.0), (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(116L), (char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F),
				(char) (int) Math.abs(103.0F), (char) (int) Math.abs(101.0), 't', (char) (int) Math.abs(33.0)})));
		// Last step in both orders. Unlike the others, the condition tests images != null first,
		// but the outcome is the same: a TutorialFinishDialog when images are given, the
		// placeholder otherwise.
		eleventhAsset = ((images != null)
				? (new TutorialFinishDialog(images.get(new String(new char[]{(char) (int) Math.abs(47.0),
				'g', (char) (int) Math.abs(102L), (char) (int) Math.abs(120L), (char) (int) Math.abs(47.0),
				(char) (int) Math.abs(116.0F), 'u', (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0F), 'r',
				(char) Math.abs(105), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L), (char) Math.abs(95),
				(char) (int) Math.abs(99.0F), 'o', 'm', 'p', (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L),
				't', 'e', (char) (int) Math.abs(46L), 'p', (char) (int) Math.abs(110.0F), 'g'})),
				new String(new char[]{(char) (int) Math.abs(71L), 'r', 'e', (char) Math.abs(97), 't',
				(char) Math.abs(33), (char) (int) Math.abs(32.0), (char) Math.abs(60), (char) Math.abs(98),
				(char) (int) Math.abs(114L), '/', (char) (int) Math.abs(62.0F), 'L', (char) (int) Math.abs(101.0F),
				(char) Math.abs(116), '\'', (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0), 'g', 'e',
				(char) (int) Math.abs(116L), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L), 't',
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0), (char) (int) Math.abs(116.0),
				(char) Math.abs(101), (char) (int) Math.abs(100L), '!'})))
				: placeholder);
	}

	/**
	 * Both flags are set before applyResources(null), so every step field is non-null before any
	 * loading or callback can reach getPendingAsset. In directMode the callback runs inside the
	 * constructor and nothing is loaded. Otherwise it runs later: from the onReady callback when
	 * images arrive, or from RetryHandler when they do not. callback may be null, and every call
	 * site checks for that.
	 */
	public AssetLoadDialog(boolean cached, final Callback callback, boolean directMode) {
		this.cached = cached;
		this.directMode = directMode;
		// Must come before callback.perform in direct mode, so code run by the callback finds
		// placeholders rather than null fields.
		applyResources(null);
		if (this.directMode) {
			if (callback != null) {
				// In direct mode this is the only place the callback runs; no image request or
				// game loop is ever created.
				callback.perform();
			}
		} else {
			// Twelve path strings are added below, the same count as the map lookups in
			// applyResources, where tenthAsset takes two.
			List<String> paths = new ArrayList();
			paths.add(new String(new char[]{'/', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(102.0),
					(char) (int) Math.abs(120L), (char) (int) Math.abs(47L), (char) Math.abs(116), 'u',
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(111L), (char) Math.abs(114),
					(char) (int) Math.abs(105L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0F),
					(char) (int) Math.abs(95.0F), (char) (int) Math.abs(98.0), 'u', 'l', 'b',
					(char) (int) Math.abs(46L), (char) (int) Math.abs(112.0F), 'n', 'g'}));
			paths.add(new String(new char[]{(char) (int) Math.abs(47L), 'g', 'f', (char) (int) Math.abs(120.0F),
					(char) (int) Math.abs(47.0), 't', 'u', (char) (int) Math.abs(116.0F), (char) Math.abs(111),
					(char) Math.abs(114), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0F), 'l',
					(char) Math.abs(95), 'm', (char) Math.abs(111), (char) (int) Math.abs(118L), (char) Math.abs(101),
					(char) (int) Math.abs(109L), (char) (int) Math.abs(101L), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(116L), (char) (int) Math.abs(95.0), (char) Math.abs(116), 'o',
					(char) (int) Math.abs(117.0), (char) Math.abs(99), (char) (int) Math.abs(104L), '.',
					(char) (int) Math.abs(112L), 'n', (char) Math.abs(103)}));
			paths.add(new String(new char[]{(char) Math.abs(47), 'g', (char) (int) Math.abs(102.0F), 'x',
					(char) (int) Math.abs(47.0), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(117.0),
					(char) Math.abs(116), (char) (int) Math.abs(111.0), 'r', 'i', (char) (int) Math.abs(97.0F),
					(char) Math.abs(108), (char) (int) Math.abs(95.0F), 'm', (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(118.0), (char) (int) Math.abs(101.0F), (char) Math.abs(109),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(110L), (char) Math.abs(116),
					(char) (int) Math.abs(95.0F), (char) Math.abs(106), 'o', (char) (int) Math.abs(121L), 'p',
					(char) (int) Math.abs(97.0F), 'd', (char) (int) Math.abs(46L), 'p', (char) (int) Math.abs(110.0F),
					(char) (int) Math.abs(103.0F)}));
			paths.add(new String(new char[]{(char) (int) Math.abs(47.0F), (char) (int) Math.abs(103.0F),
					(char) (int) Math.abs(102.0F), 'x', (char) (int) Math.abs(47.0F), (char) Math.abs(116),
					(char) (int) Math.abs(117.0), (char) Math.abs(116), (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(114.0), 'i', 'a', 'l', (char) (int) Math.abs(95L), 'm',
					(char) (int) Math.abs(111.0F), 'v', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(109.0F),
					'e', (char) Math.abs(110), (char) (int) Math.abs(116L), '_', (char) (int) Math.abs(109.0), 'o',
					(char) (int) Math.abs(117.0F), (char) Math.abs(115), (char) Math.abs(101),
					(char) (int) Math.abs(46L), 'p', (char) (int) Math.abs(110L), 'g'}));
			paths.add(new String(new char[]{(char) (int) Math.abs(47L), (char) (int) Math.abs(103.0F),
					(char) Math.abs(102), (char) (int) Math.abs(120.0F), (char) Math.abs(47),
					(char) (int) Math.abs(116.0F), 'u', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L),
					(char) Math.abs(114), (char) Math.abs(105), (char) (int) Math.abs(97L), 'l',
					(char) (int) Math.abs(95L), 'm', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(118.0),
					(char) (int) Math.abs(101L), (char) Math.abs(109), (char) Math.abs(101), 'n',
					(char) (int) Math.abs(116L), '_', 'k', (char) (int) Math.abs(101L), (char) (int) Math.abs(121.0F),
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0F), 'n',
					(char) Math.abs(103)}));
			paths.add(new String(new char[]{(char) (int) Math.abs(47L), 'g', (char) (int) Math.abs(102.0F),
					(char) (int) Math.abs(120.0), (char) (int) Math.abs(47.0), (char) Math.abs(116), 'u', 't',
					(char) Math.abs(111), (char) (int) Math.abs(114.0), (char) Math.abs(105), (char) Math.abs(97),
					(char) (int) Math.abs(108.0), '_', (char) (int) Math.abs(100L), (char) (int) Math.abs(114.0F), 'a',
					'w', (char) (int) Math.abs(95.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(111L), 'u',
					(char) (int) Math.abs(99.0F), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(46.0F),
					(char) (int) Math.abs(112.0F), 'n', (char) Math.abs(103)}));
			paths.add(new String(new char[]{(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(102.0F), (char) Math.abs(120), (char) (int) Math.abs(47.0F), 't',
					(char) Math.abs(117), (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0F), 'r',
					(char) (int) Math.abs(105L), (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F),
					(char) (int) Math.abs(95.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(97.0F), 'w', (char) Math.abs(95), 'm', (char) Math.abs(111),
					(char) (int) Math.abs(117L), (char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(46.0), 'p',
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103L)}));
			paths.add(new String(new char[]{(char) Math.abs(47), 'g', (char) Math.abs(102), (char) (int) Math.abs(120.0),
					'/', (char) Math.abs(116), (char) (int) Math.abs(117L), 't', 'o', (char) Math.abs(114),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(108L), '_',
					(char) Math.abs(104), 'o', 'l', (char) Math.abs(115), (char) Math.abs(116),
					(char) (int) Math.abs(101L), (char) (int) Math.abs(114L), '_', 't', 'o',
					(char) (int) Math.abs(117.0), (char) (int) Math.abs(99.0F), (char) Math.abs(104), '.',
					(char) (int) Math.abs(112L), (char) (int) Math.abs(110.0F), 'g'}));
			paths.add(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(102.0F), 'x', (char) (int) Math.abs(47L), (char) Math.abs(116),
					(char) Math.abs(117), (char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), 'r',
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(95.0F), 'h',
					'o', 'l', (char) (int) Math.abs(115.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(114L), (char) (int) Math.abs(95.0F), 'm', (char) Math.abs(111),
					(char) (int) Math.abs(117.0F), 's', (char) Math.abs(101), (char) Math.abs(46), 'p', 'n', 'g'}));
			paths.add(new String(new char[]{(char) Math.abs(47), (char) (int) Math.abs(103L),
					(char) (int) Math.abs(102.0), (char) Math.abs(120), '/', (char) Math.abs(103),
					(char) (int) Math.abs(102L), (char) Math.abs(120), (char) (int) Math.abs(95L),
					(char) (int) Math.abs(117.0F), 'n', (char) Math.abs(112), 'a', (char) (int) Math.abs(99L), 'k', 'e',
					(char) (int) Math.abs(100L), '/', (char) (int) Math.abs(117L), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(112L), 'a', (char) (int) Math.abs(99.0), (char) Math.abs(107),
					(char) (int) Math.abs(101.0F), 'd', '-', (char) Math.abs(117), (char) (int) Math.abs(105.0F),
					(char) (int) Math.abs(47.0), (char) Math.abs(116), (char) (int) Math.abs(117.0), 't', 'o',
					(char) (int) Math.abs(114.0), 'i', (char) (int) Math.abs(97.0F), 'l', (char) (int) Math.abs(95.0F),
					't', (char) Math.abs(97), 'r', 'g', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116L), '_',
					'i', (char) (int) Math.abs(99L), 'o', (char) Math.abs(110), (char) Math.abs(46),
					(char) (int) Math.abs(112.0), (char) Math.abs(110), (char) Math.abs(103)}));
			paths.add(new String(new char[]{(char) (int) Math.abs(47.0), 'g', 'f', (char) Math.abs(120),
					(char) Math.abs(47), (char) (int) Math.abs(103L), (char) (int) Math.abs(102.0F),
					(char) Math.abs(120), (char) (int) Math.abs(95.0F), (char) (int) Math.abs(117.0), 'n',
					(char) Math.abs(112), (char) (int) Math.abs(97.0), (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100L),
					(char) Math.abs(47), 'u', (char) Math.abs(110), 'p', (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(99.0), (char) Math.abs(107), (char) Math.abs(101),
					(char) (int) Math.abs(100L), '-', (char) (int) Math.abs(117L), (char) Math.abs(105),
					(char) Math.abs(47), (char) Math.abs(116), (char) (int) Math.abs(117L),
					(char) (int) Math.abs(116.0F), 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(95.0F), 't', (char) (int) Math.abs(97.0),
					(char) Math.abs(114), (char) (int) Math.abs(103L), (char) (int) Math.abs(101.0F), 't',
					(char) Math.abs(46), (char) (int) Math.abs(112.0), (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(103.0F)}));
			paths.add(new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) (int) Math.abs(102L),
					(char) Math.abs(120), '/', 't', (char) (int) Math.abs(117.0F), 't', (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(114.0), (char) Math.abs(105), (char) Math.abs(97),
					(char) (int) Math.abs(108.0), (char) (int) Math.abs(95L), (char) (int) Math.abs(99L),
					(char) (int) Math.abs(111L), (char) (int) Math.abs(109.0F), (char) Math.abs(112),
					(char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0), 't', (char) (int) Math.abs(101L), '.',
					'p', 'n', (char) (int) Math.abs(103.0F)}));
			// Handed to onReady together with the paths. The callback below reads the map it is
			// given as its loaded parameter, not this one.
			Map<String, PlatformBitmap> loadedImages = new HashMap();
			// guards against applying the images more than once
			final BooleanHolder done = new BooleanHolder();
			// Registers the completion callback for the whole path list with the engine's image
			// manager. The callback can run after the constructor returns, so it reaches the
			// dialog through AssetLoadDialog.this and uses the captured done and callback.
			MapScreen.getGameEngine().getImageManager().onReady(paths, new ImageManager.ImageMultiCallback() {
				@Override
				public void perform(Map<String, PlatformBitmap> loaded) {
					// Each of the two paths that end the wait, this one and RetryHandler, sets
					// done before calling callback and returns early when it is already set.
					// Between them, callback therefore runs once.
					if (done.value) {
						return;
					}
					// Set before applyResources and callback, so any later run of
					// LoadFailureHandler or RetryHandler sees the images as handled.
					done.setValue(true);
					// Replaces all eleven placeholders with dialogs built from the loaded bitmaps.
					AssetLoadDialog.this.applyResources(loaded);
					// A null callback just skips notification; the images are applied either way.
					if (callback != null) {
						callback.perform();
					}
				}
			}, loadedImages);
			// The failure check is scheduled only when MapScreen.isFlagSet() returns false. When
			// it returns true, only the onReady callback can ever run callback.
			if (!MapScreen.isFlagSet()) {
				// LoadFailureHandler gets this dialog, the same done holder, the path list and the
				// callback, and starts on a new game loop with speed 5000. Its test of done is
				// what detects that no images were applied.
				MapScreen.getGameEngine().createGameLoop(new LoadFailureHandler(this, done, paths, callback)).setSpeed(5000);
			}
		}
	}

	/**
	 * Calls dispose on all eleven step fields without checking dismissal. Before images are
	 * applied every field is the one placeholder, so that single object receives all eleven calls;
	 * afterwards each dialog receives one.
	 */
	public void loadAll() {
		firstAsset.dispose();
		secondAsset.dispose();
		thirdAsset.dispose();
		fourthAsset.dispose();
		fifthAsset.dispose();
		sixthAsset.dispose();
		seventhAsset.dispose();
		eighthAsset.dispose();
		ninthAsset.dispose();
		tenthAsset.dispose();
		eleventhAsset.dispose();
	}
}
