/*
 * Loads the five instruction images one after another through the platform image manager, and each
 * onReady callback starts the next load. Only the innermost callback builds the dialog. The
 * content is a fixed 700 by 350 vertical container holding a title, a spacer, five icon-and-text
 * rows whose icons alternate left and right, and a closing spacer. The finished dialog is handed
 * to the caller's callback rather than shown here, so the caller decides when to display it. If
 * any image never becomes ready, the callback is never invoked.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog2.BaseDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;

public class InstructionsPopup {

	/**
	 * The callback receives a dialog with 80 percent background transparency and auto close turned
	 * on. Its darkness matches the engine loader's darkened state at the moment it was built.
	 */
	public static void showInstructions(final CallbackParam<Dialog> callback) {
		PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/instructions/instructions_sell.png", new ImageManager.ImageCallback() {
			@Override
			public void perform(final PlatformBitmap sell) {
				PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/instructions/instructions_kill.png", new ImageManager.ImageCallback() {
					@Override
					public void perform(final PlatformBitmap kill) {
						PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/instructions/instructions_wealth.png", new ImageManager.ImageCallback() {
							@Override
							public void perform(final PlatformBitmap wealth) {
								PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/instructions/instructions_recruit.png", new ImageManager.ImageCallback() {
									@Override
									public void perform(final PlatformBitmap recruit) {
										PrivabexEngineCore.getPlatform().getImageManager().onReady("/gfx/instructions/instructions_territory.png", new ImageManager.ImageCallback() {
											@Override
											public void perform(final PlatformBitmap territory) {
												// The content is built only here, where all five
												// bitmaps are in scope, because addLine needs each
												// bitmap's width for its balancing spacer.
												VerticalContainer content = new VerticalContainer(new Size(700, 350));
												content.setPadding(20);
												
												// Header
												Element titleElem = new TextElement("INSTRUCTIONS");
												titleElem.setAlignmentHorizontal(110);
												content.add(titleElem);
												
												// Spacer
												content.add(new Element.SpacerElement(-1, 15));

												// Sell instruction
												addLine(content, sell, "Move product for quick money!", false);
												
												// Kill instruction
												addLine(content, kill, "Eliminate the competition!", true);
												
												// Wealth instruction
												addLine(content, wealth, "Acquire wealth to raise your status!", false);

												// Recruit instruction
												addLine(content, recruit, "Recruit workers to help you out!", true);
												
												// Territory instruction
												addLine(content, territory, "Take over the city!", false);
												
												// Spacer
												content.add(new Element.SpacerElement(-1, 15));
												
												final InstructionsPopupDialog dialog = new InstructionsPopupDialog(content);
												dialog.setBackgroundTransparency(0.8);
												dialog.setAutoClose(true);
												// Darkness is read once when the dialog is built, so
												// a later change to the loader's darkened state is
												// not reflected in this dialog.
												dialog.setDarkness(PrivabexEngineCoreLoader.getInstance().isDarkened());
												callback.perform(dialog);
											}

											// -----------------------------
											// HELPER METHODS
											// -----------------------------

											private void addLine(final VerticalContainer dialog, final PlatformBitmap iconImage, final String description, final boolean imageOnRight) {
												// Both branches build the same five slots in mirror
												// order: the icon, a 25-wide gap, the text, a
												// 25-wide gap, and a spacer as wide as the bitmap.
												// This makes a row's slot widths add up the same
												// whichever side the icon is on.
												Element.ElementContainer horiz;
												if(!imageOnRight) {
													final Element.ImageElement icon = new Element.ImageElement(iconImage);
													// Every icon's height is fixed at 60, while the
													// spacer on the opposite side uses the bitmap's own
													// width.
													icon.setHeight(60);
													horiz = new HorizontalContainer(
														icon,
														new Element.SpacerElement(25, -1),
														new TextElement(description),
														new Element.SpacerElement(25, -1),
														new Element.SpacerElement(iconImage.getWidth(), -1));
													horiz.setAlignmentHorizontal(110);
												}
												else {
													final Element.SpacerElement iconSpacer = new Element.SpacerElement(iconImage.getWidth(), -1);
													final Element.SpacerElement leftSpacer = new Element.SpacerElement(25, -1);
													final TextElement text = new TextElement(description);
													final Element.SpacerElement rightSpacer = new Element.SpacerElement(25, -1);
													final Element.ImageElement icon = new Element.ImageElement(iconImage);
													icon.setHeight(60);
													horiz = new HorizontalContainer(
															iconSpacer,
															leftSpacer,
															text,
															rightSpacer,
															icon);
													horiz.setAlignmentHorizontal(110);
												}
												// Each row is appended to the container passed in,
												// so rows appear in the order addLine is called.
												dialog.add(horiz);
											}
										});
									} // recruit
								});
							} // wealth
						});
					} // kill
				});
			} // sell
		});
	}

	// --------------------------------
	// INNER CLASS
	// --------------------------------

	private static class InstructionsPopupDialog extends BaseDialog implements Dialog.DialogKeyboardCancelable {
		/**
		 * The content container becomes the dialog's element layout through BaseDialog.
		 */
		public InstructionsPopupDialog(VerticalContainer content) {
			super(content);
		}

		@Override
		public void onKeyboardCancel() {
			// Only keyboard cancel is wired here, and it simply hides the dialog; there is no
			// keyboard confirm handler.
			hideDialog();
		}
	}
}
