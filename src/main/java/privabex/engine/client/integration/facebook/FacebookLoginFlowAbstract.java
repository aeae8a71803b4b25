/*
 * Runs a Facebook sign-in and then logs the player into the game server with the email and token
 * it returns. performLogin gives three callbacks (success, cancel, failure) to the inherited start
 * method. On success it reads the token, id, email and name fields through getProperty, wraps them
 * in a FacebookLoginInfo, stores that on the core loader and, if an email is present, calls
 * handleLogin. handleLogin sends a LoginRequest only while the current profile id is zero or
 * below. The response either goes to account confirmation or completes the login, and the caller's
 * callback runs at the end of each path that doesn't throw.
 */
package privabex.engine.client.integration.facebook;

import java.io.Serializable;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.message.command.LoginRequest;
import privabex.engine.client.domain.message.command.LoginResponse;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.registration.LoginDialog;
import privabex.engine.client.ui.dialog.registration.RegistrationDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;

public abstract class FacebookLoginFlowAbstract extends FacebookLoginFlow {

	/**
	 * The token is always sent with GameConstants.urlPrefix in front of it, both in the request
	 * and in the confirm and complete dialogs. A null callback is allowed on every path. When the
	 * profile id is positive, the whole request is skipped.
	 */
	public static void handleLogin(String email, String token, final Callback callback, boolean rethrow) {
		if (MapScreen.getInstance().getProfile().getId() <= 0) {

			// Login
			LoginRequest loginRequest = new LoginRequest(email, GameConstants.urlPrefix + token);
			// All response handling happens inside describeResponse, so the dialogs and the
			// callback run only once the server answers.
			MapScreen.getConnection().dispatch(loginRequest, new RequestHandler<LoginResponse, LoginRequest>(loginRequest) {
				@Override
				public String describeResponse(LoginResponse result) {
					// On an unsuccessful response the code logs a message and assumes a new user.
					// It hands the same email and prefixed token to the account confirmation
					// dialog. Once the user confirms, a completion stat is logged and a timed
					// dialog is shown, and the caller's callback runs only when that dialog's own
					// callback fires.
					if (!result.isSuccess()) {
						Log.info(new String(new char[]{(char) (int) Math.abs(76.0F),
								(char) Math.abs(111), 'g', (char) (int) Math.abs(103L), 'i', 'n',
								(char) (int) Math.abs(103.0), (char) Math.abs(32), (char) Math.abs(105),
								(char) (int) Math.abs(110.0F), ' ', 'w', (char) Math.abs(105), 't', 'h',
								(char) Math.abs(32), 'F', 'a', 'c', (char) (int) Math.abs(101.0F),
								(char) (int) Math.abs(98.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(111L),
								(char) (int) Math.abs(107.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(117.0),
								's', 'e', (char) Math.abs(114), ' ', (char) (int) Math.abs(102L), 'a',
								(char) (int) Math.abs(105.0F), 'l', (char) (int) Math.abs(101L), (char) Math.abs(100),
								',', ' ', (char) (int) Math.abs(99L), 'r', (char) Math.abs(101),
								(char) (int) Math.abs(97L), (char) (int) Math.abs(116.0), 'i', 'n',
								(char) (int) Math.abs(103.0F), ' ', (char) (int) Math.abs(110L),
								(char) (int) Math.abs(101.0F), 'w', (char) (int) Math.abs(32.0F), 'u',
								(char) (int) Math.abs(115.0F), 'e', (char) Math.abs(114)}));
						RegistrationDialog.confirmAccount(email, GameConstants.urlPrefix + token, new Callback() {
							@Override
							public void perform() {
								Stats.logResource(Stats.StatsResource.REGISTRATION_EMAILCONFIRMATION_COMPLETED);

								// Put up a message notification
								new TimedDialog(
										new String(new char[]{(char) (int) Math.abs(76L), (char) (int) Math.abs(111.0),
												(char) (int) Math.abs(103L), (char) Math.abs(105), (char) Math.abs(110),
												(char) Math.abs(32), (char) (int) Math.abs(115L), (char) (int) Math.abs(117L),
												(char) Math.abs(99), (char) (int) Math.abs(99L), 'e', 's', 'f',
												(char) (int) Math.abs(117.0), (char) Math.abs(108), (char) (int) Math.abs(33.0)}),
										true, new Callback() {
											@Override
											public void perform() {
												if (callback != null) {
													callback.perform();
												}
											}
										}).addToScreen();
							}
						});
					} else {
						// With rethrow set, a successful response throws
						// UnsupportedOperationException from inside describeResponse.
						// completeLogin is then not called and the caller's callback never runs on
						// this path.
						if (rethrow)
							throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(68.0),
									(char) (int) Math.abs(111L), (char) Math.abs(110), '\'',
									(char) (int) Math.abs(116L), (char) (int) Math.abs(32L), 'c',
									(char) (int) Math.abs(111.0), 'm', (char) (int) Math.abs(112.0F),
									(char) Math.abs(108), 'e', (char) (int) Math.abs(116.0), (char) Math.abs(101),
									(char) (int) Math.abs(32L), (char) (int) Math.abs(108.0),
									(char) (int) Math.abs(111L), (char) (int) Math.abs(103L),
									(char) (int) Math.abs(105L), (char) Math.abs(110), (char) (int) Math.abs(32.0F),
									(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
									(char) (int) Math.abs(116.0), (char) (int) Math.abs(111.0F), (char) Math.abs(32),
									(char) (int) Math.abs(115L), 'a', (char) (int) Math.abs(118L),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
									(char) (int) Math.abs(32L), (char) (int) Math.abs(103.0F),
									(char) (int) Math.abs(97.0), (char) Math.abs(109), (char) (int) Math.abs(101.0F),
									's', (char) Math.abs(116), (char) (int) Math.abs(97.0), 't',
									(char) (int) Math.abs(101.0)}));
						else
							LoginDialog.completeLogin(result, email, GameConstants.urlPrefix + token, new Callback() {
								@Override
								public void perform() {
									if (callback != null) {
										callback.perform();
									}
								}
							});
					}
					// This description is built from fixed text followed by result.isSuccess() and
					// one closing character. It is returned only when no exception was thrown
					// above.
					return new String(new char[]{'L', 'o', (char) (int) Math.abs(103.0), 'i',
							(char) (int) Math.abs(110.0), (char) Math.abs(32), (char) (int) Math.abs(114L), 'e',
							(char) Math.abs(113), (char) (int) Math.abs(117L), (char) (int) Math.abs(101.0),
							(char) (int) Math.abs(115.0), (char) (int) Math.abs(116.0), ' ',
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(116.0),
							(char) (int) Math.abs(117.0F), 'r', (char) Math.abs(110), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(100.0), (char) (int) Math.abs(44L), (char) Math.abs(32), 's',
							(char) Math.abs(117), (char) (int) Math.abs(99.0), (char) (int) Math.abs(99.0F), 'e', 's',
							(char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), '=', (char) (int) Math.abs(32.0)})
							+ result.isSuccess() + new String(new char[]{(char) (int) Math.abs(46L)});
				}
			}, true);
		} else {
			// The player already has a positive profile id, so no request is sent. A success stat
			// is logged with a detail text, and the callback runs at once in the same call.
			Stats.logResourceDetail(Stats.StatsResource.FACEBOOK_LOGIN_SUCCESS,
					new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(45.0), ' ',
							(char) (int) Math.abs(40.0F), 'a', (char) (int) Math.abs(108L), (char) (int) Math.abs(114L),
							(char) (int) Math.abs(101L), (char) (int) Math.abs(97.0F), (char) Math.abs(100),
							(char) Math.abs(121), ' ', 'l', (char) (int) Math.abs(111L), (char) (int) Math.abs(103.0F),
							(char) (int) Math.abs(103.0F), 'e', 'd', ' ', (char) Math.abs(105), (char) Math.abs(110),
							(char) (int) Math.abs(32L), (char) (int) Math.abs(119.0), 'i', (char) (int) Math.abs(116.0F),
							(char) (int) Math.abs(104.0F), (char) (int) Math.abs(32L), 'n', (char) (int) Math.abs(111.0F),
							(char) (int) Math.abs(110.0), (char) Math.abs(45), (char) (int) Math.abs(70.0F),
							(char) (int) Math.abs(97.0F), 'c', (char) Math.abs(101), (char) (int) Math.abs(98.0F),
							(char) (int) Math.abs(111.0), 'o', 'k', ' ', (char) Math.abs(97), (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(99.0), (char) (int) Math.abs(111.0F), (char) Math.abs(117),
							(char) Math.abs(110), (char) (int) Math.abs(116.0), (char) (int) Math.abs(41.0)}));
			if (callback != null) {
				callback.perform();
			}
		}
	}

	/**
	 * keepSession is passed unchanged as the last argument of super.start. param gets the login
	 * info only after handleLogin invokes its callback: at once if the player is already logged
	 * in, otherwise after the server response and its dialogs.
	 */
	private void performLogin(final CallbackParam<FacebookLoginInfo> param, final Callback onCancel, final Callback onFailure,
			final boolean keepSession, final boolean rethrow) {

		// Perform the login
		super.start(new Callback() {

			@Override
			public void perform() {
				Stats.logResource(Stats.StatsResource.FACEBOOK_LOGIN_SUCCESS);

				// Each field is read by a key from GameConstants. A missing email becomes blank or
				// null here and is caught by the isBlank check below.
				String token = getProperty(GameConstants.tokenKey);
				String id = getProperty(GameConstants.idKey);
				String email = getProperty(GameConstants.emailKey);
				String displayName = getProperty(GameConstants.displayNameKey);
				String firstName = getProperty(GameConstants.firstNameKey);
				String lastName = getProperty(GameConstants.lastNameKey);
				final FacebookLoginInfo info = new FacebookLoginInfo(token, id, email, displayName, firstName, lastName);
				// The info is stored on the loader before the email check, so it stays set even
				// when the flow stops for a blank email.
				PrivabexEngineCoreLoader.getInstance().setFacebookLoginInfo(info);
				// With no email the flow ends here. A help text is passed to openLink, and param,
				// onCancel and onFailure are all skipped, so the caller receives no callback.
				if (TextUtils.isBlank(info.getEmail())) {
					Stats.logResource(Stats.StatsResource.FACEBOOK_LOGIN_SUCCESS_BUT_NO_EMAIL);
					MapScreen.getGameEngine()
							.openLink(
									"Did not get email from Facebook login. \nPlease confirm that you allowed the application to send you email. \nEmail is only used for password recovery.");
					return;
				} else {
					Log.info(new String(new char[]{'F', 'a', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(98L), 'o', (char) (int) Math.abs(111L), 'k', ' ',
							(char) (int) Math.abs(108.0), 'o', (char) (int) Math.abs(103L), 'i',
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L), (char) Math.abs(115),
							(char) (int) Math.abs(117L), 'c', 'c', (char) (int) Math.abs(101L),
							(char) (int) Math.abs(115.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(44.0F),
							(char) (int) Math.abs(32.0F), (char) Math.abs(101), 'm', (char) (int) Math.abs(97.0F), 'i',
							(char) Math.abs(108), '='}) + info.getEmail());
				}

				// Attempt to handle login
				handleLogin(info.getEmail(), info.getToken(), new Callback() {
					@Override
					public void perform() {
						// Invoke remaining callbacks
						if (param != null) {
							param.perform(info);
						}
					}
				}, rethrow);

			}
		}, new Callback() {

			// Cancellation only logs a stat and forwards to onCancel when that is non-null;
			// nothing is shown to the user.
			@Override
			public void perform() {
				Stats.logResource(Stats.StatsResource.FACEBOOK_LOGIN_CANCELLED);
				if (onCancel != null)
					onCancel.perform();
			}
		}, new Callback() {

			// On failure a stat is logged and a message is passed to openLink before onFailure
			// runs, so the message appears even when onFailure is null.
			@Override
			public void perform() {
				Stats.logResource(Stats.StatsResource.FACEBOOK_LOGIN_FAILED);
				MapScreen.getGameEngine().openLink(new String(new char[]{'F', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(99.0F),
						(char) (int) Math.abs(101.0F), (char) Math.abs(98), (char) (int) Math.abs(111.0F),
						(char) (int) Math.abs(111L), (char) (int) Math.abs(107.0F), (char) (int) Math.abs(32.0F),
						(char) Math.abs(108), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(103.0F),
						(char) Math.abs(105), (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(102.0F),
						(char) Math.abs(97), (char) (int) Math.abs(105L), 'l', 'e', 'd', (char) (int) Math.abs(46L)}));
				if (onFailure != null)
					onFailure.perform();
			}
		}, keepSession);
	}

	/**
	 * The public entry point always asks start not to keep the session, because keepSession is
	 * fixed to false.
	 */
	public void login(final CallbackParam<FacebookLoginInfo> param, final Callback onCancel, final Callback onFailure, final boolean rethrow) {
		performLogin(param, onCancel, onFailure, false, rethrow);
	}

	/**
	 * Placeholder for facebook info is filled on successful login
	 * 
	 * 
	 */
	public static class FacebookLoginInfo implements Serializable {
		/**
		 * Leaves every field null. The getters then return null until the fields are set some
		 * other way.
		 */
		@Deprecated
		public FacebookLoginInfo() {
		}

		/**
		 * The display name falls back only when name is blank. If first and last are both blank,
		 * it uses email, for example email "a@b" gives "a@b". Otherwise it uses first, for example
		 * first "F" with last "L" gives "F". The last name alone is never used for the display
		 * name.
		 */
		public FacebookLoginInfo(String accessToken, String id2, String email, String name, String first, String last) {
			token = accessToken;
			id = id2;
			this.email = email;
			displayName = name;
			if (TextUtils.isBlank(displayName)) {
				if (TextUtils.isBlank(first) && TextUtils.isBlank(last))
					displayName = email;
				else
					displayName = first;
			}
			firstName = first;
			lastName = last;
		}

		/**
		 * The serialized form is tied to this fixed version id, so adding or removing fields keeps
		 * the same id unless it is changed by hand.
		 */
		private static final long serialVersionUID = 1L;
		private String token;
		private String id;
		private String email;
		private String displayName;
		private String firstName;
		private String lastName;

		public String getDisplayName() {
			return displayName;
		}

		public String getEmail() {
			return email;
		}

		public String getFirstName() {
			return firstName;
		}

		public String getId() {
			return id;
		}

		public String getToken() {
			return token;
		}
	}
}
