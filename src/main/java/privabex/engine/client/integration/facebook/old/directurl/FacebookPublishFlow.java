/*
 * Opens a feed-dialog share for a story and reports the outcome through the caller's callbacks,
 * counting failures and cancellations in Stats before passing them on. publish stores the story in
 * a field, then hands the wrapped callbacks to the inherited start. getFeedDialogUrl reads that
 * field, so calling it before any publish gives a NullPointerException. When both debugLogging and
 * nopause are set, publish instead builds and logs an open graph request and then throws.
 */
package privabex.engine.client.integration.facebook.old.directurl;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.integration.facebook.old.Story;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.QueryParameters;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.UrlUtil;
import privabex.engine.client.util.VoidCallback;

public class FacebookPublishFlow extends FacebookFlow {

	/**
	 * Set by each publish call and read by getFeedDialogUrl; a later publish replaces it.
	 */
	private Story story;

	public void publish(Story story, final VoidCallback onSuccess, final VoidCallback onCancel, final VoidCallback onFailure) {
		this.story = story;

		// onSuccess is called without a null check, so callers must pass a non-null one; onCancel
		// and onFailure may be null.
		VoidCallback mappedOnSuccess = new VoidCallback() {
			@Override
			public void perform() {
				onSuccess.perform();
			}
		};

		VoidCallback mappedOnFailure = new VoidCallback() {
			@Override
			public void perform() {
				Stats.track(Stats.StatsResource.FACEBOOK_SHARE_FAILED);
				if (onFailure != null) {
					onFailure.perform();
				}
			}
		};

		VoidCallback mappedOnCancel = new VoidCallback() {
			@Override
			public void perform() {
				Stats.track(Stats.StatsResource.FACEBOOK_SHARE_CANCELLED);
				// Records the cancellation twice: once as a plain count and once with the story
				// headline appended as detail.
				Stats.trackDetails(Stats.StatsResource.FACEBOOK_SHARE_CANCELLED," - "+story.getHeadline());
				if (onCancel != null) {
					onCancel.perform();
				}
			}
		};

		// open graph publishing is only reached in debug mode and is not supported
		if (PrivabexEngineCoreLoader.getConfig().debugLogging && PrivabexEngineCoreLoader.getConfig().nopause) {
			String objectURL = QueryParameters.getProtocol()
			+ "//www.game.example/play/facebook_opengraph/?type=" + story.getOpengraphObject() + "&headline=" + UrlUtil.encode(story.getOpengraphObjectTitle())
					+ "&description=" + UrlUtil.encode(story.getText()) + "&imageURL=" + UrlUtil.encode(story.getImage());

			String url = "https://graph.facebook.com/me/examplegame:" + story.getOpengraphAction()
					+ "?" + story.getOpengraphObject() + "=" + UrlUtil.encode(objectURL) + "&access_token=" + PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo().getToken();

			// the access token is left out of the log
			Logger2.log("Publishing to facebook open graph, object url = '" + objectURL + "', request url = '" + url.substring(0, url.lastIndexOf("&access_token=")) + "'");

			// This branch ends here after the log line, so none of the callbacks fires on this
			// path.
			throw new UnsupportedOperationException("Facebook publishing not implemented");
		} else {
			super.start(mappedOnSuccess, mappedOnCancel, mappedOnFailure, false);
		}
	}

	@Override
	String getFeedDialogUrl() {
		// Every story-derived value is URL-encoded; the redirect URI and user id are appended
		// exactly as returned.
		return QueryParameters.getProtocol() + "//www.facebook.com/dialog/feed?app_id=" + GameConstants.facebookAppId + "&link="
				+ UrlUtil.encode(QueryParameters.getProtocol() + "//apps.facebook.com/examplegame/") + "&picture=" + UrlUtil.encode(story.getImage())
				+ "&caption=" + UrlUtil.encode(GameConstants.shareCaption) + "&name=" + UrlUtil.encode(story.getHeadline()) + "&description="
				+ UrlUtil.encode(story.getText())
				+ "&redirect_uri=" + getRedirectUri() + "&from=" + PrivabexEngineCoreLoader.getInstance().getUserId();
	}

}
