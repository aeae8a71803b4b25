/*
 * Opening tutorial step: a message and a "Start!" button beside an image. Clicking the button, or
 * the dialog hiding for any reason, calls setCompleted. With a linger time of 1 the step finishes
 * immediately, and the next call to getActivePopup moves on to the movement step.
 */
package privabex.engine.client.ui.dialog.tutorial;

import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.VoidCallback;

public class TutorialWelcome extends TutorialPopup
{

	public TutorialWelcome(PlatformBitmap iconImage, String subtMessage)
	{
		// Null selects the container constructor. The layout is set afterwards because the button
		// callback refers to this instance.
		super(null);
		Element.ElementContainer layout = buildLayout(iconImage, subtMessage);
		setElementLayout(layout);
	}

	private Element.ElementContainer buildLayout(PlatformBitmap image, String message)
	{
		Element button = new Element.ButtonElement(new ButtonV2("Start!", 100, new VoidCallback()
				{
					@Override
					public void perform()
					{
						setCompleted();
					}
				}, -1, -1));
		button.setAlignmentHorizontal(110);
		VerticalContainer container = new VerticalContainer(
				new TextElement(message),
				new Element.SpacerElement(-1, 20),
				button
		);
		Element imageElement = new Element.ImageElement(image);
		imageElement.setAlignmentVertical(10);
		HorizontalContainer container1 = new HorizontalContainer(
			imageElement,
			new Element.SpacerElement(15, -1),
			container
		);
		return container1;
	}

	@Override
	public void beforeHide()
	{
		// Dismissing the welcome popup counts as completing it, so onHide never puts it to sleep.
		setCompleted();
	}

	@Override
	public int getLingerTime()
	{
		return 1;
	}

	@Override
	public int getSleepTime()
	{
		// No wake-up timer is scheduled. Because beforeHide completes the step, hiding it never
		// waits for one anyway.
		return 0;
	}

}
