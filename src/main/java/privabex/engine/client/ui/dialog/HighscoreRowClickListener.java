/*
 * Hit-tests a click against one table row and, on a hit, logs a statistic and opens a profile view
 * for that row's highscore, which ProfileViewPlacer positions. One listener exists per filled row,
 * and HighscoreDialog.onClick passes every click to all of them; since the bounds are strict and
 * rows do not overlap, at most one matches.
 */
package privabex.engine.client.ui.dialog;

import privabex.engine.client.domain.HighscoreList;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Stats;

class HighscoreRowClickListener implements CallbackParam<Position>
{
	final HighscoreTableRenderer renderer;
	final int rowTop;
	final int rowHeight;
	final HighscoreList.Highscore highscore;
	
	HighscoreRowClickListener(HighscoreTableRenderer renderer, int rowTop, int rowHeight, HighscoreList.Highscore h)
	{
		this.renderer = renderer;
		this.rowTop = rowTop;
		this.rowHeight = rowHeight;
		this.highscore = h;
	}
	
	@Override
	public void perform(Position argument)
	{
		int endcaps = 4;
		// For the 236-wide canvas only x from 3 to 233 counts; y must lie strictly inside the row,
		// so a click on a row boundary matches no row.
		if ( argument.getX() > 2 && argument.getX() < 2+renderer.loader.callback.dialog.canvas.getWidth()-endcaps )
		{
			if ( argument.getY() > rowTop && argument.getY() < rowTop+rowHeight )
			{
				Stats.logResource(Stats.StatsResource.HIGHSCORE_PROFILEVIEW);
				new HighscoreDialog2(highscore, new ProfileViewPlacer(this));
			}
		}
	}
}
