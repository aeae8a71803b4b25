/*
 * Draws a 450x265 canvas summary of a profile: a top frame with avatar, name, edit pencil and four
 * counters (respect, cash, drugs, territories), then three titled panels below for the home
 * property, the first vehicle and the explored-area percentage. Rendering is asynchronous: image
 * paths are collected and loaded through the platform image manager, then four text widths are
 * measured in nested callbacks, and only the innermost callback draws. The caller's onReady runs
 * from a timer scheduled with a delay of 200 after drawing. The counter callbacks are stored in
 * fields while drawing, so the update methods can later repaint one value box alone. A click on
 * the avatar area opens an edit dialog, and hiding that dialog renders the panel again.
 */
package privabex.engine.client.ui.dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.Vehicle;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.platform.ImageManager;
import privabex.engine.client.platform.PlatformBitmap;
import privabex.engine.client.platform.Timer;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.ICanvasUtil;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

public class ProfileOverviewPanel extends Element.CanvasElement {

	/**
	 * Each counter callback is null until renderPanel's drawing callback assigns it, so the update
	 * methods do nothing before then. Once set, a callback repaints only its own fixed box on the
	 * shared canvas.
	 */
	CallbackParam<String> drugsCallback;
	CallbackParam<String> respectCallback;
	CallbackParam<String> cashCallback;
	CallbackParam<String> territoriesCallback;
  /**
   * Kept so onClick can open the edit dialog and re-render with the same profile object.
   */
  private Profile profile;


	/**
	 * Rendering starts at once. onReady receives this panel after drawing finishes, or immediately
	 * when a multiplayer session skips rendering. The inner callback calls onReady without a null
	 * check, so a non-null callback is required.
	 */
	public ProfileOverviewPanel(final Profile profile, final MapInstanceAbstract mia, final CallbackParam<ProfileOverviewPanel> onReady) {
    super(ICanvasUtil.createCanvasWithOptions(450, 265, false, true));
    this.profile = profile;

    renderPanel(getCanvas(), profile, mia, new VoidCallback() {

    	public void perform() {
        onReady.perform(ProfileOverviewPanel.this);
    	}
    });
	}

	/**
	 * Unshaded form: passes solidColour as false, so the background fill happens only when no
	 * image is given.
	 */
	public static void drawFramedImage(final ICanvas canvas, final int x,
	        final int imageY, final int imageWidth, final int y, final PlatformBitmap image,
	        final int percentOfImageToShow, final boolean titlePlaceHolder, int titlePlaceHolderHeight) {
		drawFramedImageShaded(canvas, x, imageY, imageWidth, y, image, percentOfImageToShow, false, titlePlaceHolder, titlePlaceHolderHeight);
	}
	
	/**
	 * Works in three save/restore phases: a background fill plus a clipped, scaled image;
	 * darkening edge gradients under a shadow; and an inset stroked inner frame. The parameter y
	 * is used as the frame height and imageY as its top, as the fill and gradient extents show.
	 */
	public static void drawFramedImageShaded(final ICanvas canvas, final int x,
	        final int imageY, final int imageWidth, final int y, final PlatformBitmap image,
	        final int percentOfImageToShow, final boolean solidColour, final boolean titlePlaceHolder, int titlePlaceHolderHeight) {
		canvas.save();
		// The fill and clip calls below act on the current path, so each phase rebuilds the frame
		// path with this call before using it.
		ICanvasUtil.fillRect(canvas, x, imageY, imageWidth, y, 10);

		// Background appears only with no image or when shading is forced. A title placeholder or
		// shading gets the vertical gradient from imageY + 25 to the bottom; otherwise a flat fill
		// is used.
		if (image == null || solidColour) {
		  if (titlePlaceHolder || solidColour) {
		    final ICanvas.CanvasGradientApi gradient = canvas.createLinearGradient(x,
		        imageY + 25, x, imageY + y);
		    gradient.addColorStop(0.1, "#726542");
		    gradient.addColorStop(0.7, "#292419");
		    canvas.setFillPaint(gradient);
		  } else {
		    canvas.setFillStyle("#726542");
      }
			canvas.fill();
		}
		
		// Defaults place the image at the frame origin at full frame size. They are only replaced
		// when an image exists.
		int targetY = 0;
		int targetHeight = y;
		int targetX = 0;
		int targetWidth = imageWidth;
		
		if (image != null) {
			// Scales the image to the frame width while keeping its aspect ratio, e.g. a 200x100
			// bitmap in a 140-wide frame gives 100 * (140 / 200) = 70.
			int heightOfImagePortal = (int) (image.getHeight() * ((float)imageWidth / image.getWidth()));
    
			// Shrinks the image to the given percentage and centres it. With width 140, scaled
			// height 70 and 80 percent: portalX = 140 - 112 = 28 and portalY = 70 - 56 = 14, so
			// the image lands at offset (14, 7) with size 112x56.
			if (percentOfImageToShow != 100) {
			  float percent = percentOfImageToShow;
			  int portalX = (int)(imageWidth - imageWidth * percent / 100.0F);
			  
			  int portalY = (int)(heightOfImagePortal - percent * heightOfImagePortal / 100.0F);
			  
			  targetX = portalX / 2;
			  targetY = portalY / 2;
			  
			  targetWidth = imageWidth - portalX;
			  targetHeight = heightOfImagePortal - portalY; 
			} else {
				// At 100 percent the image may be taller than the frame; the clip below cuts off
				// the overflow.
				targetHeight = heightOfImagePortal;
			}
			
			// Clipping to the frame path keeps the image inside it. Alpha 0.9 lets the background
			// show through slightly.
			canvas.clip();
			canvas.setGlobalAlpha(0.9);
			// titlePlaceHolderHeight pushes the image down, for example below a title band,
			// without moving the frame.
			canvas.drawImage(image, 0, 0, image.getWidth(),
			        image.getHeight(), x + targetX, imageY + titlePlaceHolderHeight + targetY, targetWidth, targetHeight);
		}

		// Restore drops the image clip and alpha before the shadowed overlay phase begins.
		canvas.restore();
		canvas.save();

		canvas.setStrokeStyle("#958c6d");
		canvas.setShadowColor("#312a1f");
		canvas.setShadowBlur(5);
		// The frame path is drawn again with the shadow settings active and then clipped, so the
		// edge gradients that follow stay inside the frame.
		ICanvasUtil.fillRect(canvas, x, imageY, imageWidth, y, 10);
		canvas.clip();

		/* gradients */
		canvas.setGlobalAlpha(0.25);
		// First of four overlays at alpha 0.25: darkens only the bottom tenth of the span from
		// imageY + 25 to the frame bottom.
		ICanvas.CanvasGradientApi gradient = canvas.createLinearGradient(x, imageY + 25, x, imageY + y);
		gradient.addColorStop(0.9, "rgba(0, 0, 0, 0)");
		gradient.addColorStop(1.0, "#000000");
		canvas.setFillPaint(gradient);
		canvas.fill();

		// Darkens the top tenth, measured from the frame's very top.
		gradient = canvas.createLinearGradient(x, imageY, x, imageY + y);
		gradient.addColorStop(0.0, "#000000");
		gradient.addColorStop(0.1, "rgba(0, 0, 0, 0)");
		canvas.setFillPaint(gradient);
		canvas.fill();

		// Horizontal gradient that darkens only the last 2.5 percent of the width, i.e. the right
		// edge.
		gradient = canvas.createLinearGradient(x, imageY + 25, x + imageWidth, imageY + 25);
		gradient.addColorStop(0.975, "rgba(0, 0, 0, 0)");
		gradient.addColorStop(1.0, "#000000");
		canvas.setFillPaint(gradient);
		canvas.fill();

		// Start and end are swapped, so the same 0.975 stop lands near x and darkens the left
		// edge.
		gradient = canvas.createLinearGradient(x + imageWidth, imageY + 25, x, imageY + 25);
		gradient.addColorStop(0.975, "rgba(0, 0, 0, 0)");
		gradient.addColorStop(1.0, "#000000");
		canvas.setFillPaint(gradient);
		canvas.fill();

		canvas.restore();
		canvas.save();

		// Clearing the shadow keeps the inner frame stroke free of the shadow used above.
		canvas.setShadowColor("rgba(0, 0, 0, 0)");

		/* inner frame */
		canvas.setStrokeStyle("#433b27");
		canvas.beginPath();
		// Rectangle starts at the frame origin but is 7 pixels shorter on the right and bottom
		// only. Clipping to it trims the frame stroke below on those two sides.
		canvas.rect(x, imageY, imageWidth - 7, y - 7);
		canvas.closePath();

		// The stroke follows the frame path rebuilt after the clip, so only the part inside the
		// inset rectangle is drawn.
		canvas.clip();
		ICanvasUtil.fillRect(canvas, x, imageY, imageWidth, y, 10);
		canvas.stroke();

		canvas.restore();
	}

	/**
	 * Plain frame with no image offset and the image shown at full size.
	 */
	static void drawFrame(final ICanvas canvas, final int x, int imageY, final int imageWidth, final int y,
	        final PlatformBitmap image, final boolean titlePlaceHolder) {
		drawFrameOffset(canvas, x, imageY, imageWidth, y, image, titlePlaceHolder, 0);
	}

	/**
	 * Always shows the image at 100 percent. titlePlaceHolderHeight offsets the image vertically.
	 */
	public static void drawFrameOffset(final ICanvas canvas, final int x, int imageY, final int imageWidth, final int y,
        final PlatformBitmap image, final boolean titlePlaceHolder, int titlePlaceHolderHeight) {
    drawFramedImage(canvas, x, imageY, imageWidth, y, image, 100, titlePlaceHolder, titlePlaceHolderHeight);
  }

  /**
   * Overload that shows the image at 100 percent.
   */
  public static void drawTitledFrame(final ICanvas canvas, final int x, final int y,
      final int imageWidth, final int imageHeight, String title, PlatformBitmap image, int titlePlaceHolderHeight,
      final VoidCallback contents, final VoidCallback onReady) {
	  
	  drawTitledFrame(canvas, x, y, imageWidth, imageHeight, title, image, 100, titlePlaceHolderHeight, contents, onReady);
	}
	
	/**
	 * Titled frame without forced shading: the background fill appears only when no image is
	 * given.
	 */
	public static void drawTitledFrame(final ICanvas canvas, final int x, final int y,
      final int imageWidth, final int imageHeight, String title, PlatformBitmap image, int percentOfImageToShow, int titlePlaceHolderHeight,
      final VoidCallback contents, final VoidCallback onReady) {
	  drawTitledPanel(canvas, x, y, imageWidth, imageHeight, title, image, percentOfImageToShow, false, titlePlaceHolderHeight, contents, onReady);
	}

  /**
   * Draws the framed image with titlePlaceHolder set, then a 25-pixel header band with a shadowed
   * dividing line, then optional contents clipped to the frame, and finally the centred header
   * text. The text is drawn inside the measurement callback, and onReady runs there after it, so
   * callers that need the finished panel should wait for onReady.
   */
  public static void drawTitledPanel(final ICanvas canvas, final int x, final int y,
      final int imageWidth, final int imageHeight, final String header,
      final PlatformBitmap image, int percentOfImageToShow, boolean shade, int titlePlaceHolderHeight, final VoidCallback contents, final VoidCallback onReady) {

	  drawFramedImageShaded(canvas, x, y, imageWidth, imageHeight, image, percentOfImageToShow, shade, true, titlePlaceHolderHeight);
	  
    canvas.save();
    canvas.beginPath();
    // Restricts the header fill to the top 25 pixels of the frame.
    canvas.rect(x, y, imageWidth, 25);
    canvas.closePath();

    canvas.clip();
    // The frame path under the header clip is filled opaque first, then covered by the 0.3-alpha
    // gradient below.
    ICanvasUtil.fillRect(canvas, x, y, imageWidth, imageHeight, 10);

    canvas.setFillStyle("#000000");
    canvas.fill();

    // gradient
    canvas.setGlobalAlpha(0.3);
    // Vertical gradient over y to y + 26, slightly taller than the 25-pixel band.
    final ICanvas.CanvasGradientApi gradient = canvas.createLinearGradient(0, y, 0, y + 26);
    gradient.addColorStop(0.2, "#000000");
    gradient.addColorStop(0.9, "#ffffff");
    canvas.setFillPaint(gradient);
    canvas.fill();

    canvas.setGlobalAlpha(1.0);
    // end gradient

    /* drop shadow */
    canvas.setStrokeStyle("rgba(0,0,0,1)");
    canvas.setShadowColor("#000000");
    canvas.setShadowBlur(5);
    // Frame path inset by 1 pixel on each side. Clipping to it keeps the header line's shadow
    // inside the frame.
    ICanvasUtil.fillRect(canvas, x + 1, y + 1, imageWidth - 2, imageHeight - 2, 10);
    canvas.clip();

    /* create header path */
    canvas.beginPath();
    // A single horizontal line along the header's bottom edge at y + 25.
    canvas.moveTo(x + 1, y + 25);

    canvas.lineTo(x + imageWidth - 2, y + 25);
    canvas.closePath();

    canvas.setShadowBlur(5);
    // Negative offset casts the line's shadow upward into the header band.
    canvas.setShadowOffsetY(-1);

    // stroke repeatedly to deepen the shadow
    for (int i = 0; i < 6; i++) {
      canvas.stroke();
    }

    canvas.setShadowColor("rgba(0, 0, 0, 0)");
    canvas.restore();

    // Contents are clipped to the frame and drawn before the header text, so the text stays on
    // top. Passing null draws nothing here.
    if (contents != null) {
      canvas.save();
      ICanvasUtil.fillRect(canvas, x, y, imageWidth, imageHeight, 10);
      canvas.clip();

      contents.perform();

      canvas.restore();
    }

    // text
    ICanvasUtil.measureText(canvas, header, "14px PrivabexImpact",
        new CallbackParam<Integer>() {
          @Override
          public void perform(Integer param) {
            canvas.setFont("14px PrivabexImpact");
            canvas.setFillStyle("#e1d1ad");
            // Centres the text in the frame: x + imageWidth / 2 - width / 2. For example, width
            // 140 and text width 40 give x + 50. imageWidth / 2 uses integer division.
            canvas.fillText(header, x + ((imageWidth / 2) - (param / (double) 2)),
                y + 18);

            if (onReady != null) {
              onReady.perform();
            }
          }
        });
  }
	
  /**
   * Gathers the image paths, loads them all, measures four texts one after another, then draws
   * everything in the innermost callback. onReady is reached either on the multiplayer skip path
   * or from the timer at the end.
   */
  private void renderPanel(final ICanvas canvas, final Profile profile,
      final MapInstanceAbstract mia, final VoidCallback onReady) {
    Logger2.log("Rendering profile overview panel");

    // While a multiplayer session is current nothing is drawn, but onReady still runs so the
    // constructor's caller gets the panel.
    if (MultiplayerManager.getInstance().getCurrentSession() != null) {
      Logger2.log("Skip render profile overview panel on outgoing mission");

      if (onReady != null) {
        onReady.perform();
      }

      return;
    }

    // The drawing callback reads bitmaps by these exact paths. The house and car paths are
    // appended below after they are chosen.
    final List<String> images = new ArrayList<String>();
    images.add("/gfx/dialog/profile/avatar.png");
    images.add("/gfx/dialog/profile/cash.png");
    images.add("/gfx/dialog/items/item_small_drugs.png");
    images.add("/gfx/dialog/profile/respect.png");
    images.add("/gfx/dialog/profile/team.png");
    images.add("/gfx/pencil_32.png");
    images.add("/gfx/dialog/profile/areaunlockedbackground.png");

    String houseSrc = "/gfx/dialog/profile/nohouse.png";

    // [ house ]
    for (final Property property : profile.getRealEstate().getProperties()) {
      if (property.isHome()) {
        houseSrc = property.getIconItemBig();
        break;
      }
    }

    images.add(houseSrc);

    // [ car ]
    String carSrc = "/gfx/dialog/profile/nocar.png";

    if (!profile.getVehicles().isEmpty()) {
      final Vehicle vehicle = profile.getVehicles().get(0);
      // Only the first vehicle is shown. Its type's icon name gets the items directory prefixed.
      carSrc = "/gfx/dialog/items/" + vehicle.getVehicleType().getIconItemBig();
    }

    images.add(carSrc);

    // Final copies so the anonymous callbacks can capture the chosen paths.
    final String houseImageSrc = houseSrc;
    final String carImageSrc = carSrc;

    // Passed as the last argument to onReady. The drawing code reads bitmaps from the map handed
    // to the callback, not from this one.
    final Map<String, PlatformBitmap> loadedImages = new HashMap<String, PlatformBitmap>();

    PrivabexEngineCore.getPlatform().getImageManager().onReady(images,
        new ImageManager.ImageMultiCallback() {
          @Override
          public void perform(final Map<String, PlatformBitmap> imageOfImage) {
            // A "None" label is chosen only for the placeholder case: the house check looks at the
            // path text, the car check at the vehicle list. A null label means no label is drawn
            // later.
            final String nameOfHouse = houseImageSrc.contains("nohouse.png") ? "None" : null;
            final String nameOfCar = profile.getVehicles().isEmpty() ? "None"
                : null;

            // The percentage is read once and reused for the label text and for the bar height.
            final int areaUnlocked = mia.getExploration().getPercentageUnlocked();
            final String areaUnlockedText = String.valueOf(areaUnlocked) + "%";

            // measure all text widths before drawing
            ICanvasUtil.measureText(canvas, profile.getName(),
                "14pt PrivabexImpact", new CallbackParam<Integer>() {
                  @Override
                  public void perform(final Integer nameWidth) {
                    // The 15-pixel pad widens the name for centring and also places the pencil
                    // just past the name's end.
                    final Integer axNameWidth = nameWidth + 15;
                    
                    // Each width is measured in the same font used to draw that text later. The
                    // nesting makes sure every width is known before drawing begins.
                    ICanvasUtil.measureText(canvas, nameOfHouse, "16px PrivabexImpact",
                        new CallbackParam<Integer>() {
                          @Override
                          public void perform(final Integer houseWidth) {

                            ICanvasUtil.measureText(canvas, nameOfCar, "16px PrivabexImpact",
                                new CallbackParam<Integer>() {
                                  @Override
                                  public void perform(final Integer carWidth) {
                                    ICanvasUtil.measureText(canvas, areaUnlockedText, "40px PrivabexImpact",
                                        new CallbackParam<Integer>() {
                                          @Override
                                          public void perform(final Integer areaUnlockedWidth) {
                                            PlatformBitmap avatar = imageOfImage.get("/gfx/dialog/profile/avatar.png");
                                            PlatformBitmap cash = imageOfImage.get("/gfx/dialog/profile/cash.png");
                                            PlatformBitmap drugs = imageOfImage.get("/gfx/dialog/items/item_small_drugs.png");
                                            PlatformBitmap respect = imageOfImage.get("/gfx/dialog/profile/respect.png");
                                            PlatformBitmap team = imageOfImage.get("/gfx/dialog/profile/team.png");
                                            PlatformBitmap pencil = imageOfImage.get("/gfx/pencil_32.png");
                                            PlatformBitmap areaUnlockedBackground = imageOfImage.get("/gfx/dialog/profile/areaunlockedbackground.png");
                                            PlatformBitmap house = imageOfImage.get(houseImageSrc);
                                            PlatformBitmap car = imageOfImage.get(carImageSrc);

                                            // Clearing the whole canvas lets a re-render after the
                                            // edit dialog fully replace the earlier drawing.
                                            canvas.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
                                            // Top frame spans the full 450 width and 135 height
                                            // and has no image.
                                            drawFrame(canvas, 0, 0, 450, 135, null, false);

                                            // avatar and name
                                            canvas.save();
                                            canvas.setShadowColor("#e1d1ad");
                                            canvas.setShadowBlur(5);
                                            canvas.drawImage(avatar, 25, 10);
                                            canvas.setShadowColor("rgba(0, 0, 0, 0)");
                                            canvas.setFont("18px PrivabexImpact");
                                            canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
                                            canvas.setFillStyle("#e1d1ad");
                                            canvas.setFont("14pt PrivabexImpact");
                                            // Centres the padded name under the avatar drawn at x
                                            // 25 using integer arithmetic. For example, avatar
                                            // width 100 and padded width 115 give 50 + 25 - 57 =
                                            // 18.
                                            double nameX = avatar.getWidth() / 2 + 25 - axNameWidth / 2;
                                            // The name sits 28 pixels below the avatar's bottom
                                            // edge: 10 for the avatar's top offset plus 18.
                                            canvas.fillText(profile.getName(), nameX, avatar.getHeight() + 10 + 18);
                                            canvas.setShadowColor("rgba(0, 0, 0, 0)");

                                            // Edit button
                                            canvas.drawImage(pencil, nameX + axNameWidth - 8.0, 105.0);

                                            // respect
                                            final int respectImageWidth = respect.getWidth();
                                            // Icon is centred vertically on row y 38, the same
                                            // middle baseline the value text uses.
                                            canvas.drawImage(respect, 155, 38 - respect.getHeight() / 2);
                                            // Repaints a 110x25 box starting at icon width + 163
                                            // and spanning y 28 to 53, so a new value covers the
                                            // old one before the text is drawn.
                                            respectCallback = new CallbackParam<String>() {
                                              @Override
                                              public void perform(String value) {
                                                int left = respectImageWidth + 155 + 8;
                                                canvas.setFillStyle("#726542");
                                                canvas.fillRect(left, 28, 110.0, 25.0);
                                                canvas.setFillStyle("#e1d1ad");
                                                canvas.setFont("24px PrivabexImpact");
                                                canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
                                                canvas.fillText(value, left, 38);
                                              }
                                            };
                                            // Paints the initial value right after the callback is
                                            // assigned. Earlier calls would have found a null
                                            // callback.
                                            updateRespect(profile.getRespect());

                                            // money
                                            canvas.drawImage(cash, 155, 94 - cash.getHeight() / 2);
                                            // Reuses the respect icon's width for the left edge,
                                            // so both values in this column line up. The box spans
                                            // y 84 to 109 around row 94.
                                            cashCallback = new CallbackParam<String>() {
                                              @Override
                                              public void perform(String value) {
                                                int left = respectImageWidth + 155 + 8;
                                                canvas.setFillStyle("#726542");
                                                canvas.fillRect(left, 84, 110.0, 25.0);
                                                canvas.setFillStyle("#e1d1ad");
                                                canvas.setFont("24px PrivabexImpact");
                                                canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
                                                canvas.fillText(value, left, 94);
                                              }
                                            };
                                            // Cash is shown through StringUtil.formatNumber, while
                                            // the other counters use plain String.valueOf.
                                            updateCash(profile.getCash());

                                            // drugs
                                            final int teamImageWidth = team.getWidth();
                                            // Centres the drugs icon over the team icon's column
                                            // at x 310. For example, team width 40 and drugs width
                                            // 30 give x 315.
                                            canvas.drawImage(drugs, (teamImageWidth - drugs.getWidth()) / 2 + 310, 38 - drugs.getHeight() / 2);
                                            // The right column uses a narrower 60-wide box that
                                            // starts after the team icon's width.
                                            drugsCallback = new CallbackParam<String>() {
                                              @Override
                                              public void perform(String value) {
                                                int left = teamImageWidth + 310 + 8;
                                                canvas.setFillStyle("#726542");
                                                canvas.fillRect(left, 28, 60.0, 25.0);
                                                canvas.setFillStyle("#e1d1ad");
                                                canvas.setFont("24px PrivabexImpact");
                                                canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
                                                canvas.fillText(value, left, 38);
                                              }
                                            };
                                            updateDrugs(profile.getDrugs());

                                            // territories
                                            canvas.drawImage(team, 310, 94 - team.getHeight() / 2);
                                            // Shows the number of territories, taken from the
                                            // list's size.
                                            territoriesCallback = new CallbackParam<String>() {
                                              @Override
                                              public void perform(String value) {
                                                int left = teamImageWidth + 310 + 8;
                                                canvas.setFillStyle("#726542");
                                                canvas.fillRect(left, 84, 60.0, 25.0);
                                                canvas.setFillStyle("#e1d1ad");
                                                canvas.setFont("24px PrivabexImpact");
                                                canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
                                                canvas.fillText(value, left, 94);
                                              }
                                            };
                                            updateTerritories(profile.getTerritories().size());
                                            // The later update calls run outside this save, so
                                            // each counter callback sets its own fill, font and
                                            // baseline every time it runs.
                                            canvas.restore();

                                            // house
                                            drawTitledPanel(canvas, 0, 140, 140, 120, "House", house, 80, true, 0, null, null);

                                            // The outlined label is drawn only for the placeholder
                                            // house. Its x of 70 is the centre of the 140-wide
                                            // panel at x 0.
                                            if (nameOfHouse != null) {
                                              canvas.save();
                                              canvas.setFont("16px PrivabexImpact");
                                              canvas.setFillStyle("#e1d1ad");
                                              canvas.setStrokeStyle("#433b27");
                                              canvas.setShadowBlur(4);
                                              canvas.setShadowColor("#000000");
                                              canvas.strokeText(nameOfHouse, 70 - houseWidth / 2, 252.0);
                                              canvas.fillText(nameOfHouse, 70 - houseWidth / 2, 252.0);
                                              canvas.restore();
                                            }

                                            // car
                                            drawTitledFrame(canvas, 155, 140, 140, 120, "Car",
                                                !profile.getVehicles().isEmpty() ? car : null, 0, null, null);

                                            // Without a vehicle, the frame is drawn with no image,
                                            // and the placeholder car bitmap is then drawn
                                            // unscaled, centred on x 225 (155 + 70) and raised 10
                                            // pixels. For example, a 100x60 bitmap lands at (175,
                                            // 167).
                                            if (profile.getVehicles().isEmpty()) {
                                              int carX = 225 - car.getWidth() / 2;
                                              int carY = 207 - car.getHeight() / 2 - 10;
                                              canvas.drawImage(car, carX, carY);
                                            }

                                            // Label appears only in the no-vehicle case, centred
                                            // in the car panel at baseline y 252.
                                            if (nameOfCar != null) {
                                              canvas.save();
                                              canvas.setFont("16px PrivabexImpact");
                                              canvas.setFillStyle("#e1d1ad");
                                              canvas.setStrokeStyle("#433b27");
                                              canvas.setShadowBlur(4);
                                              canvas.setShadowColor("#000000");
                                              canvas.strokeText(nameOfCar, 225 - carWidth / 2, 252.0);
                                              canvas.fillText(nameOfCar, 225 - carWidth / 2, 252.0);
                                              canvas.restore();
                                            }

                                            // territory
                                            drawTitledFrame(canvas, 310, 140, 140, 120, "Territory", areaUnlockedBackground, 0,
                                                new VoidCallback() {

                                                  // Bar bottom is fixed at y 260 (165 + 95) and it
                                                  // grows upward: 50 percent gives round(47.5) = 48
                                                  // pixels, drawn from y 212; 100 percent reaches y
                                                  // 165.
                                                  @Override
                                                  public void perform() {
                                                    // bar height proportional to the unlocked area
                                                    int barHeight = Math.round(areaUnlocked * 95.0F / 100.0F);
                                                    canvas.setFillStyle("#80ff80");
                                                    canvas.setGlobalAlpha(0.15);
                                                    canvas.setShadowColor("#80ff80");
                                                    canvas.setShadowBlur(20.0);
                                                    canvas.fillRect(310.0, 95 - barHeight + 165, 140.0, barHeight);
                                                  }

                                                }, null);

                                            canvas.save();
                                            canvas.setFont("40px PrivabexImpact");
                                            canvas.setTextBaseline(ICanvas.TextBaseline.MIDDLE);
                                            canvas.setFillStyle("#e1d1ad");
                                            canvas.setShadowColor("#000000");
                                            canvas.setShadowBlur(5);
                                            // Centres the percentage label on x 380, the middle of
                                            // the territory panel (310 + 70).
                                            canvas.fillText(areaUnlockedText, 380 - areaUnlockedWidth / 2, 212.0);
                                            canvas.restore();

                                            Logger2.log("Completed rendering profile overview panel");

                                            // onReady is delayed by a timer of 200 rather than
                                            // called straight after the last drawing call.
                                            PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
                                              @Override
                                              public void run(Timer timer) {
                                                if (onReady != null) {
                                                  onReady.perform();
                                                }
                                              }
                                            }).schedule(200);
                                          }

                                        });
                                  }
                                });
                          }
                        });
                  }
                });
          }

        }, loadedImages);
  }

	/**
	 * The hit box is 10 < x < 150 and 10 < y < 130, with exclusive bounds, over the avatar area. A
	 * hit opens the edit dialog and returns true to consume the click; any other click returns
	 * false.
	 */
	@Override
	public boolean onClick(int x, int y, int button, int modifiers) {
    if (x > 10 && x < 150 && y > 10 && y < 130) {
      final ProfileEditDialog dialog = new ProfileEditDialog(profile) {

        @Override
        public void onHideProfileEditDialog() {
          // Re-renders with the engine core's current map, not the map given to the constructor.
          // setLastUpdated then runs after a further timer delay of 100.
          renderPanel(ProfileOverviewPanel.this.getCanvas(), ProfileOverviewPanel.this.profile, PrivabexEngineCore.getInstance().getMap(), new VoidCallback() {

            @Override
            public void perform() {
              PrivabexEngineCore.getPlatform().createTimer(new Timer.TimerRunnable() {
                @Override
                public void run(Timer timer) {
                  ProfileOverviewPanel.this.setLastUpdated();
                }
              }).schedule(100);
            }
          });
        }
      };

      // The dialog starts with the profile's current name filled in.
      dialog.setName(profile.getName());
      dialog.show();

      return true;
    }

    return false;
	}

	/**
	 * Formats the amount before handing it to the stored callback. Nothing happens before
	 * rendering has assigned that callback.
	 */
	public void updateCash(int value) {
		String newAmount = StringUtil.formatNumber(value);

		if (cashCallback != null) {
			cashCallback.perform(newAmount);
		}
	}

	public void updateDrugs(int value) {
		if (drugsCallback != null) {
			drugsCallback.perform(String.valueOf(value));
		}
	}

	public void updateRespect(int value) {
		if (respectCallback != null) {
			respectCallback.perform(String.valueOf(value));
		}
	}

	/**
	 * Only delegates to the base release. The stored counter callbacks are left as they are.
	 */
	@Override
	protected void release() {
		super.release();
	}

	public void updateTerritories(int value) {
		if (territoriesCallback != null) {
			territoriesCallback.perform(String.valueOf(value));
		}
	}

}
