/*
 * Builds a share-dialog request URL from a stored prompt message and starts the inherited flow
 * with callbacks that add stats logging. startShare stores the message in shareContent, then wraps
 * the caller's success, cancel and failure callbacks. If the engine config has both
 * facebookEnabled and openGraphEnabled set, it builds two other URLs, logs them and throws instead
 * of starting. Otherwise it hands the wrapped callbacks to super.start with a final argument of
 * false. getPath reads shareContent, so it only works after startShare has stored a message.
 */
package privabex.engine.client.integration.facebook.old.directurl;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.integration.facebook.share.FacebookPromptMessage;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.QueryParameters;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.UrlEncoder;

/**
 * Supplies FacebookFlow with a path built from the current share message and adds startShare as
 * the entry point. Its only state is the message kept in shareContent.
 */
public class FacebookDirectUrlShareFlow extends FacebookFlow {
	/**
	 * Null until the first startShare call, and overwritten by each later call, so getPath always
	 * reflects the most recent message. Calling getPath before any startShare dereferences null
	 * and throws NullPointerException.
	 */
	private FacebookPromptMessage shareContent;

	/**
	 * Each Math.abs call here takes a non-negative literal and returns it unchanged, so every
	 * array element is simply the character with that code.
	 */
	@Override
	String getPath() {
		// The result is assembled in a fixed order, each value after its own literal segment:
		// protocol, facebookAppId, the encoded protocol-plus-text segment, then encoded extra,
		// shareCaption, message and resolveMessage, then getUrl() and the login id. The app id,
		// getUrl() and the login id are appended without UrlEncoder, so any reserved character in
		// them reaches the query unchanged. The login info from the loader is dereferenced
		// directly.
		return QueryParameters.getProtocol() + new String(new char[]{'/', (char) Math.abs(47), 'w', 'w', 'w',
				(char) (int) Math.abs(46.0), 'f', (char) (int) Math.abs(97.0), (char) Math.abs(99),
				(char) (int) Math.abs(101.0F), (char) Math.abs(98), 'o', (char) (int) Math.abs(111.0F),
				(char) Math.abs(107), (char) (int) Math.abs(46.0F), (char) (int) Math.abs(99.0F), 'o', 'm',
				(char) (int) Math.abs(47L), (char) (int) Math.abs(100.0), (char) Math.abs(105),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(108.0), 'o', 'g', (char) (int) Math.abs(47.0F),
				(char) (int) Math.abs(102.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(100.0), '?', (char) (int) Math.abs(97L), (char) (int) Math.abs(112.0F), 'p',
				(char) (int) Math.abs(95.0F), (char) Math.abs(105), (char) Math.abs(100), (char) (int) Math.abs(61L)})
				+ GameConstants.facebookAppId + new String(new char[]{(char) (int) Math.abs(38.0),
				(char) (int) Math.abs(108.0), 'i', 'n', 'k', (char) (int) Math.abs(61L)})
				+ UrlEncoder.encode(QueryParameters.getProtocol() + new String(new char[]{(char) Math.abs(47), '/',
				(char) (int) Math.abs(97L), 'p', (char) Math.abs(112), (char) (int) Math.abs(115L), (char) Math.abs(46),
				(char) (int) Math.abs(102.0), (char) Math.abs(97), (char) Math.abs(99), 'e',
				(char) (int) Math.abs(98.0), 'o', (char) Math.abs(111), (char) Math.abs(107),
				(char) (int) Math.abs(46L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(111.0F),
				(char) (int) Math.abs(109.0F), '/', (char) (int) Math.abs(103L), (char) Math.abs(97),
				(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0), 's', (char) Math.abs(116), 'a',
				(char) (int) Math.abs(103.0), 'a', (char) Math.abs(110), (char) (int) Math.abs(103L), 's', 't',
				(char) (int) Math.abs(97.0F), (char) (int) Math.abs(103.0), (char) (int) Math.abs(97.0),
				(char) (int) Math.abs(109L), (char) (int) Math.abs(101.0F), (char) Math.abs(47)}))
				+ new String(new char[]{(char) (int) Math.abs(38L), 'p', (char) (int) Math.abs(105.0),
				(char) (int) Math.abs(99L), (char) Math.abs(116), (char) Math.abs(117), (char) (int) Math.abs(114.0),
				(char) (int) Math.abs(101.0), (char) (int) Math.abs(61.0F)}) + UrlEncoder.encode(shareContent.getExtra())
				+ new String(new char[]{(char) (int) Math.abs(38.0), 'c', (char) (int) Math.abs(97L),
				(char) (int) Math.abs(112L), (char) (int) Math.abs(116L), 'i', (char) Math.abs(111), 'n',
				(char) (int) Math.abs(61.0)}) + UrlEncoder.encode(GameConstants.shareCaption)
				+ new String(new char[]{(char) Math.abs(38), (char) (int) Math.abs(110.0F), 'a',
				(char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(61L)})
				+ UrlEncoder.encode(shareContent.getMessage())
				+ new String(new char[]{'&', (char) (int) Math.abs(100.0F), (char) Math.abs(101),
				(char) (int) Math.abs(115L), (char) Math.abs(99), (char) (int) Math.abs(114.0F), (char) Math.abs(105),
				'p', (char) Math.abs(116), (char) Math.abs(105), (char) (int) Math.abs(111L),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(61.0F)})
				+ UrlEncoder.encode(shareContent.resolveMessage()) + new String(new char[]{'&',
				'r', (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105L),
				(char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(99L), (char) (int) Math.abs(116.0F), '_',
				(char) (int) Math.abs(117.0F), (char) Math.abs(114), (char) (int) Math.abs(105.0), '='}) + getUrl()
				+ new String(new char[]{(char) Math.abs(38), (char) (int) Math.abs(102L), 'r', 'o',
				(char) (int) Math.abs(109L), (char) (int) Math.abs(61.0)})
				+ PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo()
						.getId();
	}

	/**
	 * onSuccess is invoked without a null check, so it must be non-null, while onCancelled and
	 * onFailed may be null. The content parameter is captured by the closures below, and
	 * shareContent is set from it too.
	 */
	public void startShare(final FacebookPromptMessage content, final Callback onSuccess,
			final Callback onCancelled, final Callback onFailed) {
		// Stored before super.start runs, so a getPath call made during the flow sees this message
		// rather than an earlier one.
		this.shareContent = content;

		// Base callback
		Callback callback = new Callback() {
			@Override
			public void perform() {
				// The wrapper adds no logging of its own. Success goes straight to the caller, and
				// a null onSuccess throws NullPointerException here.
				onSuccess.perform();
			}
		};

		// failed callback
		Callback failedCallback = new Callback() {
			@Override
			public void perform() {
				// The failure stat is recorded even when onFailed is null, so each failure is
				// counted whether or not the caller listens.
				Stats.logResource(Stats.StatsResource.FACEBOOK_SHARE_FAILED);

				if (onFailed != null) {
					onFailed.perform();
				}
			}
		};


		// cancelled callback
		Callback defaultCancelledCallback = new Callback() {
			@Override
			public void perform() {
				// The cancel stat is logged twice, once as a plain resource count and once with a
				// detail string.
				Stats.StatsResource resource = Stats.StatsResource.FACEBOOK_SHARE_CANCELLED;
				Stats.logResource(resource);
				// The detail is a fixed three-character prefix followed by content.getMessage().
				// It uses the captured parameter, not the field, so a later startShare that
				// replaces shareContent does not change what an older cancellation logs.
				Stats.logResourceDetail(resource,
						new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(45L),
								(char) Math.abs(32)}) + content.getMessage());

				// Optional listener: with a null onCancelled, only the two stat calls above take
				// effect.
				if (onCancelled != null) {
					onCancelled.perform();
				}
			}
		};

		// Open Graph publishing is not supported: the request is only logged before failing
		if (MapScreen.getEngineConfig().facebookEnabled && MapScreen.getEngineConfig().openGraphEnabled) {
			// Built from protocol, literal text, the sub-header appended unencoded, then the
			// encoded message, resolveMessage and extra. A sub-header holding '&' or '=' would
			// therefore split into extra query parameters.
			String finalUrl = QueryParameters.getProtocol() + new String(new char[]{(char) (int) Math.abs(47.0),
					(char) (int) Math.abs(47.0F), (char) (int) Math.abs(119.0), 'w', 'w', '.', (char) Math.abs(103),
					(char) (int) Math.abs(97L), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0),
					(char) Math.abs(115), 't', (char) (int) Math.abs(97.0), (char) (int) Math.abs(103.0),
					(char) (int) Math.abs(97L), 'n', (char) (int) Math.abs(103L), (char) (int) Math.abs(115.0),
					(char) (int) Math.abs(116.0), 'a', (char) (int) Math.abs(46.0F), 'c', (char) Math.abs(111),
					(char) (int) Math.abs(109L), '/', (char) (int) Math.abs(112.0), 'l', 'a',
					(char) (int) Math.abs(121.0F), (char) (int) Math.abs(47.0), 'f', (char) (int) Math.abs(97.0),
					(char) (int) Math.abs(99.0F), 'e', (char) (int) Math.abs(98L), 'o', (char) (int) Math.abs(111.0F),
					'k', (char) (int) Math.abs(95.0), 'o', 'p', (char) (int) Math.abs(101.0F), (char) Math.abs(110),
					'g', (char) Math.abs(114), (char) (int) Math.abs(97L), (char) (int) Math.abs(112L),
					(char) Math.abs(104), (char) (int) Math.abs(47.0), (char) Math.abs(63), 't',
					(char) (int) Math.abs(121.0F), (char) (int) Math.abs(112.0F), 'e', (char) Math.abs(61)})
					+ content.getSubHeader()
					+ new String(new char[]{(char) (int) Math.abs(38L), 'h', (char) (int) Math.abs(101L), 'a', 'd',
					(char) (int) Math.abs(108.0), (char) (int) Math.abs(105L), (char) (int) Math.abs(110L),
					(char) (int) Math.abs(101.0), (char) (int) Math.abs(61.0)}) + UrlEncoder.encode(content.getMessage())
					+ new String(new char[]{(char) (int) Math.abs(38L), (char) (int) Math.abs(100.0), 'e', 's', 'c',
					(char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), 'p', (char) (int) Math.abs(116.0),
					(char) Math.abs(105), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0),
					(char) Math.abs(61)}) + UrlEncoder.encode(content.resolveMessage())
					+ new String(new char[]{(char) (int) Math.abs(38.0F),
					(char) (int) Math.abs(105L), (char) (int) Math.abs(109L), (char) (int) Math.abs(97.0F),
					(char) Math.abs(103), 'e', (char) (int) Math.abs(85L), (char) Math.abs(82), 'L',
					(char) (int) Math.abs(61.0F)}) + UrlEncoder.encode(content.getExtra());
			// The access token is left out so that it does not end up in the log
			String url2 = new String(new char[]{(char) (int) Math.abs(104.0F), (char) (int) Math.abs(116.0), 't',
					(char) (int) Math.abs(112.0F), (char) (int) Math.abs(115.0), (char) (int) Math.abs(58.0), '/',
					(char) (int) Math.abs(47.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(114L),
					(char) Math.abs(97), 'p', (char) (int) Math.abs(104L), (char) (int) Math.abs(46.0F), 'f',
					(char) (int) Math.abs(97.0), (char) Math.abs(99), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(98.0), (char) Math.abs(111), (char) (int) Math.abs(111L),
					(char) Math.abs(107), '.', 'c', 'o', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(47.0F),
					(char) (int) Math.abs(109.0), 'e', (char) Math.abs(47), (char) (int) Math.abs(103.0), 'a',
					(char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0),
					(char) (int) Math.abs(97L), (char) Math.abs(103), (char) (int) Math.abs(97L), (char) Math.abs(110),
					(char) Math.abs(103), 's', (char) (int) Math.abs(116.0F), (char) Math.abs(97), 'g',
					(char) (int) Math.abs(97L), (char) (int) Math.abs(109.0), 'e', (char) Math.abs(58)})
					+ content.getHeader()
					+ new String(new char[]{(char) (int) Math.abs(63.0)}) + content.getSubHeader()
					+ new String(new char[]{(char) (int) Math.abs(61.0F)}) + UrlEncoder.encode(finalUrl);
			// url2 embeds the sub-header after a fixed separator and appends finalUrl passed
			// through UrlEncoder.encode. Values already encoded inside finalUrl are encoded a
			// second time there, so a space encoded once in finalUrl appears with its '%' itself
			// escaped in url2. Both strings go only to the debug log.
			Log.debug(new String(new char[]{'P', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(98.0F), 'l',
					(char) (int) Math.abs(105.0), (char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0F),
					(char) Math.abs(105), 'n', (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
					(char) Math.abs(116), (char) Math.abs(111), (char) (int) Math.abs(32.0F), 'f',
					(char) (int) Math.abs(97L), (char) (int) Math.abs(99.0F), 'e', 'b', 'o',
					(char) (int) Math.abs(111.0F), 'k', (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(112.0), 'e', (char) (int) Math.abs(110L), ' ', (char) (int) Math.abs(103.0F),
					'r', 'a', (char) (int) Math.abs(112.0), 'h', (char) Math.abs(44), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(111.0F), 'b', (char) Math.abs(106), 'e', 'c', (char) Math.abs(116), ' ',
					(char) (int) Math.abs(117.0F), (char) (int) Math.abs(114.0F), (char) Math.abs(108),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(61L), (char) (int) Math.abs(32.0F), '\''})
					+ finalUrl
					+ new String(new char[]{(char) (int) Math.abs(39L), (char) (int) Math.abs(44.0),
					(char) (int) Math.abs(32.0), (char) Math.abs(114), (char) (int) Math.abs(101L), 'q',
					(char) (int) Math.abs(117L), 'e', 's', (char) (int) Math.abs(116L), (char) (int) Math.abs(32L),
					(char) Math.abs(117), 'r', 'l', (char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0F),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(39L)})
					+ url2
					+ new String(new char[]{(char) (int) Math.abs(39.0F)}));
			// Reached only when both facebookEnabled and openGraphEnabled are true; if either is
			// false the whole block is skipped. The throw leaves the method before super.start, so
			// none of the wrapped callbacks ever run and no stats are logged. The caller receives
			// the exception directly, although shareContent has already been replaced.
			throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(70.0), 'a', 'c',
					(char) (int) Math.abs(101.0F), 'b', 'o', (char) (int) Math.abs(111L), 'k', ' ',
					(char) Math.abs(112), (char) (int) Math.abs(117L), (char) (int) Math.abs(98.0),
					(char) (int) Math.abs(108.0F), (char) Math.abs(105), 's', 'h', (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0), (char) Math.abs(110),
					(char) (int) Math.abs(111.0F), (char) Math.abs(116), ' ', (char) (int) Math.abs(105.0),
					(char) (int) Math.abs(109.0), 'p', (char) (int) Math.abs(108.0), (char) (int) Math.abs(101L), 'm',
					'e', (char) Math.abs(110), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F), 'd'}));
		}

		// Perform the flow as specified
		super.start(callback, defaultCancelledCallback, failedCallback, false);
	}
}
