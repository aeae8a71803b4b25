/*
 * Final tutorial step: a message and a "Start!" button beside an image. Completing this step,
 * whether by clicking or by the dialog hiding, pauses the engine, stores the tutorial-complete
 * cookie, turns the loader's tutorial flag off and records a stat. The linger time of 1 makes
 * TutorialPopup.setCompleted finish at once instead of on a timer. unpauseOnHide returns false, so
 * the pause set here is not undone when the popup closes.
 */
package privabex.engine.client.ui.dialog.tutorial;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.VoidCallback;

public class TutorialComplete extends TutorialPopup
{

	public TutorialComplete(PlatformBitmap iconImage, String subtMessage)
	{
		// Passing null picks the container constructor. The real layout is installed right after,
		// because it needs the instance's setCompleted.
		super(null);
		Element.ElementContainer layout = buildLayout(iconImage, subtMessage);
		setElementLayout(layout);
	}

	private Element.ElementContainer buildLayout(PlatformBitmap image, String message)
	{
		VerticalContainer container = new VerticalContainer(new TextElement(message),
				new Element.SpacerElement(1, 15), new Element.ButtonElement(new ButtonV2("Start!", 100, new VoidCallback()
				{
					// Ignores repeated clicks, so only the first click reaches setCompleted.
					boolean clicked;

					@Override
					public void perform()
					{
						if (clicked)
							return;
						clicked = true;
						setCompleted();
					}
				}, -1, -1)));
		container.setAlignmentHorizontal(110);
		HorizontalContainer container1 = new HorizontalContainer(new Element.SpacerElement(10, -1), new Element.ImageElement(
				image), new Element.SpacerElement(15, -1), container, new Element.SpacerElement(10, -1));
		return container1;
	}

	@Override
	public void beforeHide()
	{
		// Closing the dialog by any route counts as finishing the tutorial.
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
		// A positive sleep time, so hiding an unfinished popup schedules a 1 ms sleep timer.
		return 1;
	}

	@Override
	boolean unpauseOnHide()
	{
		return false;
	}

	@Override
	public void setCompleted()
	{
		// Needed because super.setCompleted sets completed before it may call hideDialog. If
		// hiding then leads back to beforeHide, this check ends the second call.
		if (isCompleted())
			return;
		Logger2.log("Marking tutorial as completed");
		// The engine is paused before the step closes. Because unpauseOnHide is false, it stays
		// paused afterwards.
		PrivabexEngineCore.getInstance().setPausedState(true, true);
		super.setCompleted();
		CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE, "true");
		PrivabexEngineCoreLoader.getInstance().setTutorialActive(false);
		Stats.track(Stats.StatsResource.TUTORIAL_COMPLETE);
	}

}
