/*
 * Builds and paints a closed, zigzag-edged bubble outline on the canvas. The path runs clockwise:
 * a left cap of teeth around (20, 40), a toothed top edge, a right cap around (text width + 20,
 * 40) and a toothed bottom edge back leftwards. The inherited layout places the tail on the top
 * edge at y 0 when tailHeight is 20 or less, and otherwise on the bottom edge at tailOffset + 20.
 */
package privabex.engine.client.sprite;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.AbstractPlayer;

public class BoardGraphSprite extends SpeechBubble {
	public BoardGraphSprite(final String text, final AbstractPlayer player) {
		super(text, player);
	}

	@Override
	void drawBubble(final ICanvas g) {
		g.beginPath();
		final int x = 20;
		final int y = 40;
		g.moveTo(x, 56);
		// Each step puts a radius-24 point 15 degrees before a radius-16 point, so the cap runs
		// from (20, 56) round the left side to (20, 24).
		for (int i = 1; i <= 6; i++) {
			g.lineTo(x + 24 * cos(toRadians((i * 30 + 90) - 15)),
					y + 24 * sin(toRadians((i * 30 + 90) - 15)));
			g.lineTo(x + 16 * cos(toRadians((i * 30 + 90))),
					y + 16 * sin(toRadians((i * 30 + 90))));
		}
		// Tail progress along the edges: 0 = not drawn yet, 1 and 2 skip the points the tail replaces.
		int state = 0;
		final int topEdgeSegments = getTextWidth() / 12;
		if (topEdgeSegments == 0 && layout.tailHeight <= 20) {
			// With no teeth the tail runs back down to the right cap's radius-16 point at 270
			// degrees, (text width + 20, 24), where the last tooth would end.
			g.lineTo(layout.tailX, 0);
			g.lineTo(getTextWidth() + 20 + 16
					* cos(toRadians(270)), y + 16
					* sin(toRadians(270)));
		} else {
			// Each segment adds a peak at y 16 and then a valley at y 24; a text width of 30 gives
			// 2 segments: (26,16), (32,24), (38,16), (44,24).
			for (int i = 0; i < topEdgeSegments; i++) {
				if (state == 1) {
					state++;
				} else {
					final int newX = 12 * i + 20 + 6;
					if (state != 2) {
						g.lineTo(newX, 16);
					} else
						state++;
					g.lineTo(12 * (i + 1) + 20, 24);
					if (layout.tailHeight <= 20 && state == 0
							&& abs(newX - layout.tailLeft) <= 2 * 12) {
						g.lineTo(layout.tailX, 0);
						state++;
					}
				}
			}
		}
		// Mirrors the left cap at 285 to 450 degrees and ends at (text width + 20, 56).
		for (int i = 1; i <= 6; i++) {
			g.lineTo(getTextWidth() + 20 + 24
					* cos(toRadians((i * 30 + 270) - 15)), y + 24
					* sin(toRadians((i * 30 + 270) - 15)));
			g.lineTo(getTextWidth() + 20 + 16
					* cos(toRadians((i * 30 + 270))), y + 16
					* sin(toRadians((i * 30 + 270))));
		}
		final int bottomEdgeSegments = getTextWidth() / 12;
		if (bottomEdgeSegments == 0
				&& layout.tailHeight > 20) {
			g.lineTo(layout.tailX, layout.tailOffset + 20);
		} else {
			final int minX = 16 + 10;
			// Runs right to left at y 64 and 56 with x held at 26 or more; a text width of 30
			// gives (44,64), (38,56), (32,64), (26,56), then (26,64).
			for (int i = 0; i < bottomEdgeSegments; i++) {
				if (state == 1) {
					state++;
				} else {
					final int newX = getTextWidth() + 20
							- (12 * i + 6);
					if (state != 2)
						g.lineTo(Math.max(minX, newX), 64);
					else
						state++;
					g.lineTo(Math.max(minX, getTextWidth()
							+ 20 - 12
							* (i + 1)), 56);
					if (layout.tailHeight > 20
							&& state == 0
							&& abs(newX - layout.tailLeft) <= 2 * 12) {
						g.lineTo(layout.tailX,
								layout.tailOffset + 20);
						state++;
					}
				}
			}
			g.lineTo(minX, 64);
		}
		g.closePath();
		// The 2-pixel stroke follows the fill, so the border is painted over the filled edge.
		g.setFillStyle(new String(new char[] { (char)abs(35), (char)abs(102), (char)abs(102), (char)abs(102), (char)abs(102), (char)abs(102), (char)abs(102) }));
		g.fill();
		g.setLineWidth(2);
		g.setStrokeStyle(new String(new char[] { (char)abs(35), (char)abs(48), (char)abs(48), (char)abs(48), (char)abs(48), (char)abs(48), (char)abs(48) }));
		g.stroke();
	}
}
