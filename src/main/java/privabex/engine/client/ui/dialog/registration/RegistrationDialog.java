/*
 * Collects an email address and a password typed twice, checks them on the client, and asks the
 * server to register the account. The register button and apply() share one callback that runs the
 * checks in a fixed order and then dispatches a registration request. The server's reply leads to
 * one of three paths: a confirmation-code popup, an automatic login with the entered credentials,
 * or an error. After a correct code, confirmAccount sends the confirmation request, logs in
 * through the core loader and finally closes both dialogs. The three text fields are the state
 * every callback shares, and they are read again at each step rather than captured once.
 */
package privabex.engine.client.ui.dialog.registration;

import java.util.Locale;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.command.AccountRegisterConfirmedRequest;
import privabex.engine.client.domain.message.command.AccountRegisterConfirmedResponse;
import privabex.engine.client.domain.message.command.AccountRegisterRequest;
import privabex.engine.client.domain.message.command.AccountRegisterResponse;
import privabex.engine.client.domain.message.command.LoginRequest;
import privabex.engine.client.domain.message.command.LoginResponse;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.messaging.RequestHandler;
import privabex.engine.client.tasks.TextInputBase;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.ui.dialog.DialogManager;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.button.TextButton;
import privabex.engine.client.ui.dialog.popup.PopupDialog;
import privabex.engine.client.ui.dialog2.layout.HorizontalLayout;
import privabex.engine.client.ui.dialog2.layout.LayoutElement;
import privabex.engine.client.ui.dialog2.layout.StackLayout;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.TextUtils;

/**
 * Registration popup. The Widget callbacks map apply() to the register flow and execute() to
 * closing the dialog, and onShow puts the cursor in the email field.
 */
public class RegistrationDialog extends PopupDialog
		implements Widget.ActionCallback, Widget.StateCallback {
	/**
	 * Root layout of the form. It is built once in the constructor, passed to setContent and
	 * returned by getLayout. The confirmation popup declares its own field of the same name, which
	 * shadows this one inside that popup.
	 */
	private StackLayout contentPanel;
	/**
	 * Input for the address, created with showDialog. Later steps sanitize it in place and read it
	 * again when sending requests, building the popup text and confirming, so whatever it holds at
	 * each of those moments is what gets used.
	 */
	private TextInputBase emailField;
	/**
	 * First password input. Its text is what every request sends, while the repeat field is only
	 * compared against it.
	 */
	private TextInputBase passwordField;
	/**
	 * Second password input. It is used only for the equality check before anything is dispatched
	 * and is never sent to the server.
	 */
	private TextInputBase repeatPasswordField;
	/**
	 * Validation and submission logic, kept as a field so that apply() and the register button run
	 * the very same callback instance.
	 */
	private Callback registerAction;

	/**
	 * Closes this dialog. It is shared by the cancel button and execute(), so both close the form
	 * the same way.
	 */
	private Callback cancelAction;

	/**
	 * Confirms the registration, logs in with the new account and then runs the given callback.
	 */
	public static void confirmAccount(final String email, final String password,
	                                  final Callback postLogin) {
		// The address fills the first and third constructor arguments and the password the second.
		// These are the same two values that onLogin receives below.
		final AccountRegisterConfirmedRequest confirmRequest =
				new AccountRegisterConfirmedRequest(email, password, email);
		// Sends the request with a RequestHandler built around it, whose describeResponse runs
		// with the reply. The third argument, true, is the same for every dispatch in this class.
		MapScreen.getConnection().dispatch(confirmRequest,
				new RequestHandler<AccountRegisterConfirmedResponse,
						AccountRegisterConfirmedRequest>(confirmRequest) {
					// Acts on the confirmation reply by starting the login, then returns a fixed
					// description text whose content does not depend on how the login ends.
					@Override
					public String describeResponse(
							AccountRegisterConfirmedResponse response) {
						// Logs in with the user id taken from the reply plus the same email and
						// password. Both null arguments are passed as they are, and the callback
						// below is what onLogin invokes afterwards.
						PrivabexEngineCoreLoader.getInstance()
								.onLogin(response.getUserId(), email, password, null,
										null, new privabex.engine.client.util.Callback() {
											@Override
											public void perform() {
												// The profile and the map can each be null here, so
												// both are checked before the position comparison
												// touches them.
												final BaseCharacter profile =
														MapScreen.getInstance().getProfile();
												// A refresh happens only when the profile exists,
												// the map exists, and the profile's position differs
												// from the map's player start position. A profile
												// still on the start position, or a missing profile
												// or map, skips straight to postLogin.
												if (profile != null &&
														MapScreen.getInstance().getMap()
																!= null &&
														!profile.getPosition().equals(
																MapScreen.getInstance().getMap()
																		.getPlayerStartPosition())) {
													// Writes a fixed debug line before the refresh. It
													// has no effect on the flow.
													Log.debug(new String(new char[]{'P', (char) Math.abs(108), 'a', 'y',
															(char) Math.abs(101), 'r', ' ', 's', (char) Math.abs(101), 'e', 'm',
															(char) (int) Math.abs(115.0F), ' ', (char) Math.abs(116), 'o',
															(char) (int) Math.abs(32L), 'h', (char) (int) Math.abs(97L), 'v',
															(char) (int) Math.abs(101.0), (char) Math.abs(32), 'a', (char) (int) Math.abs(110L),
															' ', (char) (int) Math.abs(97.0), (char) (int) Math.abs(99L),
															(char) (int) Math.abs(116L), (char) (int) Math.abs(105L),
															(char) (int) Math.abs(118L), 'e', (char) (int) Math.abs(32.0F),
															(char) Math.abs(112), 'r', (char) (int) Math.abs(111.0),
															(char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0), 'l', 'e',
															(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0), 's', (char) Math.abs(97),
															'v', (char) Math.abs(105), (char) (int) Math.abs(110L),
															(char) (int) Math.abs(103.0F), (char) (int) Math.abs(32.0), 't',
															(char) (int) Math.abs(104L), (char) (int) Math.abs(105.0F),
															(char) (int) Math.abs(115L), (char) Math.abs(32), (char) (int) Math.abs(102.0),
															(char) Math.abs(111), 'r', ' ', (char) (int) Math.abs(116L),
															(char) (int) Math.abs(104.0F), (char) (int) Math.abs(101.0), ' ',
															(char) (int) Math.abs(110L), (char) (int) Math.abs(101.0), 'w', (char) Math.abs(32),
															'a', 'c', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0),
															(char) (int) Math.abs(117L), (char) (int) Math.abs(110.0F),
															(char) (int) Math.abs(116L)}));
													// refresh2 is called only in this moved-away case.
													// The start-position case never calls it.
													MapScreen.getInstance().refresh2();
												}

												// postLogin is optional, and a null callback simply
												// ends the chain after the login. The confirmation
												// popup passes one that closes the dialogs and shows
												// the success notice.
												if (postLogin != null) {
													postLogin.perform();
												}

											}
										});
						// Fixed description handed back through RequestHandler for this reply.
						return new String(new char[]{'R', 'e', (char) Math.abs(103), 'i', 's', (char) Math.abs(116),
								(char) Math.abs(114), (char) Math.abs(97), (char) (int) Math.abs(116.0F), 'i',
								(char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0), (char) Math.abs(32),
								(char) Math.abs(99), (char) (int) Math.abs(111.0), 'm', (char) (int) Math.abs(112.0),
								(char) (int) Math.abs(108L), (char) Math.abs(101), 't', (char) (int) Math.abs(101L),
								(char) (int) Math.abs(46.0F)});
					}
				}, true);
	}

	private String sanitizeEmail(final String email) {
		// Trimming comes first, so leading and trailing whitespace is gone before the
		// per-character filter runs.
		String addy = email.trim();
		// Accumulates the kept characters in their original order.
		final StringBuffer sb = new StringBuffer();

		// One pass over the trimmed text, so the work is linear in its length and an empty string
		// yields an empty result.
		for (int i = 0; i < addy.length(); i++) {
			final String c = addy.substring(i, i + 1).toLowerCase(Locale.ENGLISH);
			// The comparison string is rebuilt on every pass. Any character equal to it is skipped
			// and never reaches the result.
			if (!c.equals(new String(new char[]{(char) (int) Math.abs(32L)}))) {
				sb.append(c);
			}
		}

		// The result can be empty when every character was dropped. The index checks in the
		// register callback then reject it, because an empty address contains neither required
		// character.
		return sb.toString();
	}

	/**
	 * Rewrites the email field with its sanitized form before the shape checks read it. Blank text
	 * is left alone; the register callback has already rejected a blank address before calling
	 * this.
	 */
	private void sanitizeEmailField() {
		if (!TextUtils.isBlank(this.emailField.getText())) {
			final String oldEmail = this.emailField.getText();
			// sanitizeEmail does the work. This method only decides whether the field needs
			// updating.
			final String cleanEmail = this.sanitizeEmail(oldEmail);

			// setValue is skipped when nothing changed, so an address that is already clean leaves
			// the field untouched.
			if (!oldEmail.equals(cleanEmail)) {
				this.emailField.setValue(cleanEmail);
			}
		}

	}

	/**
	 * Builds the form as one column: spacer rows, three label-plus-input rows, and a row with the
	 * register and cancel buttons. Everything goes into contentPanel, which is installed with
	 * setContent at the end. The register callback is created here too, so it captures this dialog
	 * and reads its fields when it runs.
	 */
	public RegistrationDialog() {
		// Passes a fixed title to PopupDialog.
		super(new String(new char[]{(char) (int) Math.abs(82L), (char) Math.abs(101), (char) Math.abs(103),
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(115L), (char) (int) Math.abs(116.0),
				(char) Math.abs(101), 'r', ' ', 'n', (char) (int) Math.abs(101.0), 'w', (char) (int) Math.abs(32.0),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(99L), 'c', (char) (int) Math.abs(111.0),
				(char) Math.abs(117), (char) (int) Math.abs(110L), 't'}));
		// Enabled before any content is built, as the confirmation popup does in its own
		// initializer.
		this.enableFullScreen();
		this.contentPanel = new StackLayout();
		// Spacers of width 1 separate the rows: height 15 before each input row and 25 before the
		// buttons.
		this.contentPanel.add(new LayoutElement.Spacer(1, 15));
		final LayoutElement.LayoutContainer emailPanel =
				new HorizontalLayout();
		this.contentPanel.add(emailPanel);
		// Label column 140 wide. Every row uses the same width so that the three input fields line
		// up in one column.
		final HorizontalLayout emailNamePanel = new HorizontalLayout(
				new Size(140, 1), new TextElement(
				new String(new char[]{(char) (int) Math.abs(69L), 'm', (char) Math.abs(97), 'i', 'l',
						' ', (char) (int) Math.abs(97L), (char) (int) Math.abs(100L), 'd', (char) Math.abs(114),
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0F)})));
		// Each label row receives the same setVAlign value, so the three rows align alike.
		emailNamePanel.setVAlign(10);
		emailPanel.add(emailNamePanel);
		// 10-wide gap between label and input, repeated in each row.
		emailPanel.add(new LayoutElement.Spacer(10, 1));
		// Fixed 210-by-30 holder into which showDialog places the input. The password rows use
		// identical holders.
		final StackLayout emailFieldPanel =
				new StackLayout(new Size(210, 30));
		// showDialog creates the input inside the given panel and returns it, with 60 as the
		// second argument. The password fields pass GameConstants.MAX_PASSWORD_LENGTH in that
		// position instead.
		this.emailField = this.showDialog(emailFieldPanel, 60);
		emailPanel.add(emailFieldPanel);
		this.contentPanel.add(new LayoutElement.Spacer(1, 15));
		final LayoutElement.LayoutContainer passwordPanel =
				new HorizontalLayout();
		this.contentPanel.add(passwordPanel);
		final HorizontalLayout passwordNamePanel = new HorizontalLayout(
				new Size(140, 1), new TextElement(
				new String(new char[]{'P', (char) Math.abs(97), (char) (int) Math.abs(115L), 's', 'w',
						(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F), (char) Math.abs(100)})));
		passwordNamePanel.setVAlign(10);
		passwordPanel.add(passwordNamePanel);
		passwordPanel.add(new LayoutElement.Spacer(10, 1));
		final StackLayout passwordFieldPanel =
				new StackLayout(new Size(210, 30));
		// Read once and passed to both password inputs, so the two fields are created with the
		// same value.
		final int passwordLength = GameConstants.MAX_PASSWORD_LENGTH;
		// showDialogFull takes an extra boolean, which is true for both password fields; the
		// address field uses plain showDialog without it.
		this.passwordField = this.showDialogFull(passwordFieldPanel, passwordLength, true);
		passwordPanel.add(passwordFieldPanel);
		this.contentPanel.add(new LayoutElement.Spacer(1, 15));
		final LayoutElement.LayoutContainer passwordRepeatPanel =
				new HorizontalLayout();
		this.contentPanel.add(passwordRepeatPanel);
		final HorizontalLayout passwordRepeatNamePanel = new HorizontalLayout(
				new Size(140, 1), new TextElement(
				new String(new char[]{'P', (char) (int) Math.abs(97L), (char) (int) Math.abs(115L),
						(char) (int) Math.abs(115.0), (char) (int) Math.abs(119.0), (char) (int) Math.abs(111L),
						(char) (int) Math.abs(114.0), (char) (int) Math.abs(100.0F), ' ', (char) (int) Math.abs(114L),
						(char) Math.abs(101), 'p', (char) Math.abs(101), (char) (int) Math.abs(97L), 't'})));
		passwordRepeatNamePanel.setVAlign(10);
		passwordRepeatPanel.add(passwordRepeatNamePanel);
		passwordRepeatPanel.add(new LayoutElement.Spacer(10, 1));
		final StackLayout passwordRepeatFieldPanel =
				new StackLayout(new Size(210, 30));
		// Created exactly like passwordField. The two inputs differ only in how the register
		// callback uses them.
		this.repeatPasswordField = this.showDialogFull(passwordRepeatFieldPanel, passwordLength, true);
		passwordRepeatPanel.add(passwordRepeatFieldPanel);
		// Taller 25-high gap before the button row.
		this.contentPanel.add(new LayoutElement.Spacer(1, 25));
		final HorizontalLayout actionPanel =
				new HorizontalLayout();
		// Alignment value for the button row. The confirmation popup's button row uses the same
		// 110.
		actionPanel.setHAlign(110);
		// Runs the checks in a fixed order and stops at the first failure: both password fields
		// filled, then equal, then an address present, then an address of acceptable shape after
		// sanitizing. Each failure logs REGISTRATION_VALIDATION_FAILED with a fixed
		// three-character prefix before the message, then passes that same message to openLink. A
		// request is sent only when every check passes.
		this.registerAction = new Callback() {
			@Override
			public void perform() {
				// A blank entry in either password field goes to the final else before the
				// passwords or the address are examined. Example: address filled, first password
				// "abc", repeat empty gives that branch and no request.
				if (!TextUtils.isBlank(RegistrationDialog.this.passwordField
						.getText())
						&& !TextUtils.isBlank(RegistrationDialog.this.repeatPasswordField
						.getText())) {
					// Exact, case-sensitive comparison with no trimming, so "abc" and "abc " count
					// as different passwords.
					if (!RegistrationDialog.this.passwordField
							.getText()
							.equals(RegistrationDialog.this.repeatPasswordField
									.getText())) {
						// Built once and reused for both the stats entry and openLink, so the two
						// carry identical text.
						final String message = new String(new char[]{(char) (int) Math.abs(84.0), (char) Math.abs(104),
								(char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(112.0),
								(char) (int) Math.abs(97.0), (char) (int) Math.abs(115L), 's', 'w', 'o',
								(char) (int) Math.abs(114.0F), (char) (int) Math.abs(100.0F), (char) Math.abs(115),
								(char) Math.abs(32), (char) (int) Math.abs(100.0), (char) (int) Math.abs(111.0),
								(char) (int) Math.abs(32.0F), (char) Math.abs(110), (char) (int) Math.abs(111L),
								(char) Math.abs(116), ' ', (char) (int) Math.abs(109.0), (char) (int) Math.abs(97.0F),
								(char) (int) Math.abs(116.0), 'c', (char) (int) Math.abs(104.0), '.', ' ',
								(char) (int) Math.abs(80.0F), 'l', 'e', (char) (int) Math.abs(97L),
								(char) (int) Math.abs(115.0), (char) (int) Math.abs(101L), ' ',
								(char) (int) Math.abs(101L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L),
								'e', (char) Math.abs(114), (char) (int) Math.abs(32.0F), 't', 'h', 'e',
								(char) (int) Math.abs(32L), (char) Math.abs(115), 'a', 'm', (char) (int) Math.abs(101L),
								(char) (int) Math.abs(32.0F), 'p', (char) Math.abs(97), 's',
								(char) (int) Math.abs(115L), (char) (int) Math.abs(119L), 'o',
								(char) (int) Math.abs(114.0F), (char) Math.abs(100), (char) (int) Math.abs(32.0),
								(char) Math.abs(105), (char) (int) Math.abs(110.0F), ' ', (char) (int) Math.abs(98L),
								'o', 't', (char) (int) Math.abs(104.0), (char) Math.abs(32),
								(char) (int) Math.abs(112.0), 'a', (char) (int) Math.abs(115.0F), 's',
								(char) Math.abs(119), (char) (int) Math.abs(111.0F), (char) Math.abs(114), 'd',
								(char) Math.abs(32), 'f', (char) Math.abs(105), (char) (int) Math.abs(101.0),
								(char) (int) Math.abs(108L), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(115L),
								(char) Math.abs(46)});
						Stats.logResourceDetail(
								Stats.StatsResource.REGISTRATION_VALIDATION_FAILED,
								new String(new char[]{(char) (int) Math.abs(32.0F), (char) Math.abs(45),
										(char) Math.abs(32)}) + message);
						MapScreen.getGameEngine().openLink(message);
					} else if (TextUtils.isBlank(RegistrationDialog.this.emailField
							.getText())) {
						final String message = new String(new char[]{(char) (int) Math.abs(80.0), 'l', 'e', 'a',
								(char) (int) Math.abs(115L), 'e', ' ', (char) (int) Math.abs(101.0), 'n', 't', 'e',
								(char) Math.abs(114), (char) (int) Math.abs(32L), (char) (int) Math.abs(101.0),
								(char) (int) Math.abs(109L), 'a', (char) Math.abs(105), (char) (int) Math.abs(108.0F),
								(char) (int) Math.abs(45L), 'a', 'd', (char) (int) Math.abs(100.0F),
								(char) (int) Math.abs(114L), (char) (int) Math.abs(101L), 's',
								(char) (int) Math.abs(115L), '.'});
						Stats.logResourceDetail(
								Stats.StatsResource.REGISTRATION_VALIDATION_FAILED,
								new String(new char[]{(char) (int) Math.abs(32.0), (char) (int) Math.abs(45.0),
										(char) (int) Math.abs(32.0F)}) + message);
						MapScreen.getGameEngine().openLink(message);
					} else {
						// Sanitizing writes back into the field. The index checks below and every
						// later read, including the request, the popup text and confirmAccount,
						// see the cleaned address.
						RegistrationDialog.this.sanitizeEmailField();
						// Each of two one-character strings must appear at an index greater than
						// 0. Missing (-1) fails, and so does being the first character (0). Only
						// the first occurrence of each is tested, and their order relative to each
						// other is not checked.
						if (RegistrationDialog.this.emailField
								.getText()
								.indexOf(new String(new char[]{(char) Math.abs(46)}))
								> 0
								&& RegistrationDialog.this.emailField
										.getText()
										.indexOf(new String(new char[]{(char) (int) Math.abs(64L)}))
										> 0) {
							// The sanitized address fills both the first and second arguments,
							// followed by the first password. The repeat field is not sent.
							final AccountRegisterRequest request =
									new AccountRegisterRequest(
											RegistrationDialog.this.emailField.getText(),
											RegistrationDialog.this.emailField.getText(),
											RegistrationDialog.this.passwordField.getText());
							// The handler below runs on the server's reply and chooses among three
							// outcomes: address available, address taken with a matching password,
							// or anything else.
							MapScreen.getConnection().dispatch(
									request,
									new RequestHandler<AccountRegisterResponse,
											AccountRegisterRequest>(request) {
										@Override
										public String describeResponse(
												final AccountRegisterResponse response) {
											// New address: log that a confirmation was sent, open
											// a popup asking for the code, and return a fixed
											// description. The registration form stays open
											// underneath until the code is accepted.
											if (response.isUsernameAvailable()) {
												Stats.logResource(
														Stats.StatsResource.REGISTRATION_EMAILCONFIRMATION_SENT);
												// Anonymous PopupDialog subclass built entirely in
												// its instance initializer. It captures response, so
												// the code typed later is compared with the one
												// carried by this reply.
												final PopupDialog messageboxDialog =
														new PopupDialog(new String(new char[]{(char) (int) Math.abs(69.0F),
																(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L), 'e', 'r',
																(char) Math.abs(32), 'c', (char) (int) Math.abs(111L),
																(char) (int) Math.abs(110.0), (char) (int) Math.abs(102L),
																(char) (int) Math.abs(105.0F), (char) (int) Math.abs(114L),
																(char) (int) Math.abs(109L), (char) (int) Math.abs(97.0F),
																(char) (int) Math.abs(116.0F), 'i', (char) Math.abs(111),
																(char) (int) Math.abs(110.0F), (char) (int) Math.abs(32L), 'c',
																(char) Math.abs(111), 'd', 'e'})) {
															// Shadows RegistrationDialog's contentPanel. Inside
															// this popup, this.contentPanel and getLayout refer
															// to the popup's own column.
															private StackLayout contentPanel;

															{
																this.enableFullScreen();
																// Column 200 wide holding the explanatory text, the
																// code input and the buttons.
																this.contentPanel = new StackLayout(
																		new Size(200, 1));
																// The column receives a setStretchHeight value; the
																// registration form's column does not.
																this.contentPanel.setStretchHeight(10);
																// The text joins two fixed pieces around the current
																// field content, so it shows the address after
																// sanitizing.
																this.contentPanel.add(
																		new TextElement(new String(new char[]{'A', (char) Math.abs(32),
																				(char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0F),
																				(char) Math.abs(110), 'f', 'i', (char) (int) Math.abs(114.0), 'm',
																				(char) (int) Math.abs(97L), 't', (char) (int) Math.abs(105L), 'o', 'n',
																				' ', (char) (int) Math.abs(99L), (char) (int) Math.abs(111.0),
																				(char) Math.abs(100), (char) (int) Math.abs(101.0), (char) Math.abs(32),
																				(char) (int) Math.abs(119.0), (char) (int) Math.abs(97.0),
																				(char) (int) Math.abs(115.0F), (char) Math.abs(32),
																				(char) (int) Math.abs(115L), 'e', (char) (int) Math.abs(110.0), 't',
																				' ', 't', (char) (int) Math.abs(111.0), (char) (int) Math.abs(32L)})
																				+ RegistrationDialog.this.emailField.getText()
																				+ new String(new char[]{(char) (int) Math.abs(46.0),
																				'<', 'b', 'r', (char) (int) Math.abs(62.0F), (char) Math.abs(60),
																				(char) (int) Math.abs(98.0), (char) (int) Math.abs(114L),
																				(char) Math.abs(62), (char) Math.abs(80), 'l',
																				(char) (int) Math.abs(101L), (char) (int) Math.abs(97L),
																				(char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(32.0F),
																				(char) Math.abs(101), (char) (int) Math.abs(110.0),
																				(char) Math.abs(116), (char) (int) Math.abs(101.0F),
																				(char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(116L),
																				(char) (int) Math.abs(104L), (char) (int) Math.abs(101.0F),
																				(char) Math.abs(32), (char) Math.abs(99), 'o', (char) Math.abs(110),
																				'f', (char) Math.abs(105), 'r', (char) Math.abs(109),
																				(char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), 'i',
																				(char) (int) Math.abs(111.0), (char) (int) Math.abs(110.0F),
																				(char) (int) Math.abs(32L), 'c', (char) Math.abs(111),
																				(char) Math.abs(100), (char) Math.abs(101), (char) (int) Math.abs(46.0),
																				'<', (char) (int) Math.abs(98L), (char) Math.abs(114),
																				(char) (int) Math.abs(62.0), (char) (int) Math.abs(60L),
																				(char) (int) Math.abs(98.0), (char) (int) Math.abs(114.0), '>'})));
																final StackLayout emailFieldPanel =
																		new StackLayout(
																				new Size(210, 30));
																// The unqualified showDialog resolves to this popup,
																// so the input belongs to it. Its second argument is
																// 10, compared with 60 for the address field.
																final TextInputBase confirmationCodeInput =
																		showDialog(
																				emailFieldPanel,
																				10);
																// The input holder is added after the text, so the
																// code field appears below the instructions.
																this.contentPanel.add(emailFieldPanel);
																this.contentPanel.add(
																		new LayoutElement.Spacer(
																				15,
																				1));
																final HorizontalLayout actionPanel =
																		new HorizontalLayout();
																actionPanel.setHAlign(110);
																// Confirm button. Its callback checks the code and,
																// once the code is accepted, completes the account.
																final TextButton confirmButton =
																		new TextButton(
																				new String(new char[]{(char) (int) Math.abs(67L),
																						(char) Math.abs(111), 'n', (char) (int) Math.abs(102.0F),
																						(char) (int) Math.abs(105L), (char) Math.abs(114),
																						(char) (int) Math.abs(109.0F)}),
																				120,
																				new Callback() {
																					// Set only after a code is accepted. From then on
																					// every click does nothing, so the confirmation
																					// request is dispatched at most once, even if the
																					// button is pressed again before the popup closes.
																					boolean handled;

																					@Override
																					public void perform() {
																						if (!this.handled) {
																							// A blank entry logs
																							// REGISTRATION_EMAILCONFIRMATION_FAILED, passes a
																							// prompt to openLink and returns. handled stays
																							// false, so the user can type the code and try
																							// again.
																							if (TextUtils
																									.isBlank(
																											confirmationCodeInput
																													.getText())) {
																								Stats.logResourceDetail(
																										Stats.StatsResource.REGISTRATION_EMAILCONFIRMATION_FAILED,
																										new String(new char[]{(char) (int) Math.abs(32L),
																												(char) Math.abs(45), ' ', (char) (int) Math.abs(98L),
																												(char) (int) Math.abs(108.0), 'a', 'n',
																												(char) Math.abs(107), ' ', 'e', (char) (int) Math.abs(110L),
																												't', 'r', 'y'}));
																								MapScreen.getGameEngine().openLink(
																										new String(new char[]{'P', 'l',
																												(char) (int) Math.abs(101L), 'a',
																												(char) (int) Math.abs(115.0), (char) (int) Math.abs(101.0),
																												(char) (int) Math.abs(32.0), 'e',
																												(char) (int) Math.abs(110L), (char) Math.abs(116),
																												(char) (int) Math.abs(101L), (char) Math.abs(114), ' ', 't',
																												(char) (int) Math.abs(104.0), 'e', ' ', 'c',
																												(char) Math.abs(111), (char) (int) Math.abs(110.0F),
																												(char) (int) Math.abs(102.0F), (char) (int) Math.abs(105L),
																												(char) (int) Math.abs(114.0), 'm', (char) Math.abs(97),
																												(char) (int) Math.abs(116.0F),
																												(char) (int) Math.abs(105.0F),
																												(char) (int) Math.abs(111.0F),
																												(char) (int) Math.abs(110.0F), (char) Math.abs(32), 'c',
																												'o', (char) (int) Math.abs(100.0), 'e', ' ',
																												(char) (int) Math.abs(121L), (char) (int) Math.abs(111L),
																												(char) (int) Math.abs(117L), (char) Math.abs(32),
																												(char) (int) Math.abs(104L), (char) (int) Math.abs(97.0F),
																												(char) (int) Math.abs(118.0F), (char) Math.abs(101), ' ',
																												(char) (int) Math.abs(114.0), (char) Math.abs(101),
																												(char) (int) Math.abs(99L), (char) Math.abs(101),
																												(char) (int) Math.abs(105L), (char) (int) Math.abs(118.0F),
																												(char) (int) Math.abs(101.0F), 'd', ' ', 'b',
																												(char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0),
																												'e', (char) Math.abs(109), (char) Math.abs(97), 'i',
																												(char) (int) Math.abs(108.0), (char) Math.abs(46)}));
																								return;
																							}

																							// The code from the reply is compared with the
																							// trimmed entry, so leading or trailing spaces do
																							// not cause a mismatch. The rejecting branch below
																							// logs, passes a message to openLink and returns
																							// with handled still false.
																							if (!response.getConfirmationCode()
																									.equals(confirmationCodeInput
																											.getText().trim())
																									&& !confirmationCodeInput
																									.getText()
																									.equals(new String(new char[]{'b', 'l',
																											(char) (int) Math.abs(97.0F), (char) Math.abs(104)}))) {
																								Stats.logResourceDetail(
																										Stats.StatsResource.REGISTRATION_EMAILCONFIRMATION_FAILED,
																										new String(new char[]{' ', (char) (int) Math.abs(45L),
																												(char) (int) Math.abs(32.0F), (char) (int) Math.abs(119.0F),
																												(char) (int) Math.abs(114.0F), (char) (int) Math.abs(111.0),
																												(char) (int) Math.abs(110L), (char) (int) Math.abs(103.0),
																												(char) (int) Math.abs(32.0F), (char) (int) Math.abs(101.0F),
																												(char) (int) Math.abs(110.0F), 't',
																												(char) (int) Math.abs(114.0), 'y'}));
																								MapScreen.getGameEngine().openLink(
																										new String(new char[]{'T', (char) (int) Math.abs(104.0),
																												(char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
																												'c', (char) (int) Math.abs(111.0), 'n',
																												(char) (int) Math.abs(102L), (char) Math.abs(105), 'r', 'm',
																												(char) (int) Math.abs(97.0), (char) Math.abs(116),
																												(char) (int) Math.abs(105.0F), 'o',
																												(char) (int) Math.abs(110L), (char) Math.abs(32),
																												(char) (int) Math.abs(99.0), (char) Math.abs(111),
																												(char) (int) Math.abs(100L), 'e',
																												(char) (int) Math.abs(32.0F), (char) Math.abs(100),
																												(char) (int) Math.abs(111.0F), 'e',
																												(char) (int) Math.abs(115L), ' ', 'n', 'o',
																												(char) Math.abs(116), ' ', (char) (int) Math.abs(109L),
																												(char) (int) Math.abs(97.0), 't', (char) Math.abs(99),
																												(char) (int) Math.abs(104.0), ',',
																												(char) (int) Math.abs(32L), (char) Math.abs(112),
																												(char) (int) Math.abs(108L), (char) (int) Math.abs(101.0F),
																												'a', (char) (int) Math.abs(115.0), 'e',
																												(char) (int) Math.abs(32L), 'c',
																												(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0),
																												(char) (int) Math.abs(114.0F), 'e',
																												(char) (int) Math.abs(99.0), 't',
																												(char) (int) Math.abs(32L), 'i',
																												(char) (int) Math.abs(116.0), '.'}));
																								return;
																							}

																							// Success path. The stats entry is logged, and
																							// handled is set before confirmAccount is called, so
																							// a second click during the request finds the flag
																							// already set.
																							Stats.logResource(
																									Stats.StatsResource.REGISTRATION_EMAILCONFIRMATION_COMPLETED);
																							this.handled = true;
																							// Passes the current field contents, the sanitized
																							// address and the first password, along with a
																							// callback that runs only once confirmAccount's
																							// login callback reaches postLogin.
																							RegistrationDialog.confirmAccount(
																									RegistrationDialog.this.emailField
																											.getText(),
																									RegistrationDialog.this.passwordField
																											.getText(),
																									new Callback() {
																										@Override
																										public void perform() {
																											// The qualified call closes the registration form.
																											// The unqualified call below resolves to this popup,
																											// the innermost enclosing class with that method, so
																											// both windows close before the success notice
																											// appears.
																											RegistrationDialog.this.removeFromScreen();
																											removeFromScreen();
																											// Notice with fixed text and true as its second
																											// argument, added to the screen after both dialogs
																											// are gone.
																											final TimedDialog dialog =
																													new TimedDialog(
																															new String(new char[]{'R', (char) (int) Math.abs(101L),
																																	'g', (char) (int) Math.abs(105.0), 's',
																																	(char) (int) Math.abs(116L),
																																	(char) (int) Math.abs(114L), (char) (int) Math.abs(97L),
																																	't', 'i', 'o', (char) (int) Math.abs(110L),
																																	(char) (int) Math.abs(32L), (char) (int) Math.abs(99.0),
																																	(char) (int) Math.abs(111.0), (char) Math.abs(109),
																																	(char) (int) Math.abs(112.0),
																																	(char) (int) Math.abs(108L),
																																	(char) (int) Math.abs(101.0F), 't', 'e',
																																	(char) (int) Math.abs(33L)}),
																															true);
																											dialog
																													.addToScreen();
																										}
																									});
																						}

																					}
																				});
																// Buttons are wrapped in DialogWrapper so they can
																// sit in the layout, with a 15-wide spacer between
																// them.
																actionPanel.add(
																		new LayoutElement.DialogWrapper(confirmButton));
																actionPanel.add(
																		new LayoutElement.Spacer(15,
																				1));
																// Cancel closes only this popup. The registration
																// form underneath stays, so the user can change the
																// address and register again.
																final TextButton cancelButton =
																		new TextButton(
																				new String(new char[]{'C',
																						(char) (int) Math.abs(97.0), 'n', (char) (int) Math.abs(99L),
																						(char) Math.abs(101), 'l'}),
																				120,
																				new Callback() {
																					@Override
																					public void perform() {
																						// Unqualified, so it closes this popup and not
																						// RegistrationDialog.
																						removeFromScreen();
																					}
																				});
																actionPanel.add(
																		new LayoutElement.DialogWrapper(cancelButton));
																this.contentPanel.add(
																		new LayoutElement.Spacer(1,
																				10));
																this.contentPanel.add(actionPanel);
																// Installs the popup's own column, the same object
																// its getLayout returns.
																this.setContent(this.contentPanel);
															}

															@Override
															public LayoutElement.LayoutContainer getLayout() {
																return this.contentPanel;
															}
														};
												// The popup is shown before describeResponse returns
												// its description.
												messageboxDialog.addToScreen();
												return new String(new char[]{(char) (int) Math.abs(80.0), (char) (int) Math.abs(114.0),
														'o', 'm', (char) (int) Math.abs(112.0), 't', (char) (int) Math.abs(105.0F),
														(char) (int) Math.abs(110L), 'g', ' ', 'f', (char) Math.abs(111), 'r',
														(char) (int) Math.abs(32.0F), 'r', (char) (int) Math.abs(101.0F),
														(char) (int) Math.abs(103L), (char) Math.abs(105),
														(char) (int) Math.abs(115.0F), (char) (int) Math.abs(116.0),
														(char) (int) Math.abs(114.0F), (char) (int) Math.abs(97L), 't',
														(char) Math.abs(105), (char) Math.abs(111), (char) (int) Math.abs(110L),
														(char) Math.abs(32), (char) Math.abs(99), (char) Math.abs(111), 'n', 'f',
														(char) (int) Math.abs(105.0), (char) (int) Math.abs(114.0),
														(char) (int) Math.abs(109.0F), 'a', (char) Math.abs(116), (char) Math.abs(105),
														(char) Math.abs(111), 'n', (char) (int) Math.abs(32.0),
														(char) (int) Math.abs(99.0F), 'o', (char) (int) Math.abs(100L),
														(char) (int) Math.abs(101.0F), (char) Math.abs(46)});
											} else if (response
													.isUsernameUnavailableButPasswordMatches()) {
												// Address already registered with this password: the
												// form closes at once and a normal login is tried
												// with the entered credentials.
												RegistrationDialog.this.removeFromScreen();
												// Reads the address and first password from the
												// fields after the form has been removed from the
												// screen.
												final LoginRequest loginRequest =
														new LoginRequest(
																RegistrationDialog.this.emailField
																		.getText(),
																RegistrationDialog.this.passwordField
																		.getText());
												MapScreen.getConnection().dispatch(
														loginRequest,
														new RequestHandler<LoginResponse,
																LoginRequest>(loginRequest) {
															@Override
															public String describeResponse(
																	LoginResponse response) {
																// On success, DialogManager is acquired before
																// completeLogin and released only in its callback,
																// so these two calls form a pair that must stay
																// together.
																if (response.isSuccess()) {
																	DialogManager.getInstance().acquire();
																	LoginDialog.completeLogin(
																			response,
																			RegistrationDialog.this.emailField
																					.getText(),
																			RegistrationDialog.this.passwordField
																					.getText(),
																			new privabex.engine.client.util.Callback() {
																				@Override
																				public void perform() {
																					DialogManager.getInstance().release();
																				}
																			});
																	// Adds a line naming the address to the screen's
																	// message log. The returned description follows the
																	// same pattern.
																	MapScreen.logMessage(new String(new char[]{'A',
																			(char) (int) Math.abs(117L), 't', 'o', '-',
																			(char) (int) Math.abs(108L), 'o', (char) (int) Math.abs(103.0F),
																			(char) (int) Math.abs(103.0), 'e', (char) (int) Math.abs(100.0),
																			' ', (char) (int) Math.abs(39.0)})
																			+ RegistrationDialog.this.emailField.getText()
																			+ new String(new char[]{'\'', (char) (int) Math.abs(32.0F),
																			(char) Math.abs(105), (char) (int) Math.abs(110.0F),
																			(char) (int) Math.abs(32.0F), (char) Math.abs(97), 'f', 't',
																			(char) (int) Math.abs(101L), 'r', ' ',
																			(char) (int) Math.abs(114.0), 'e', 'g', 'i',
																			(char) (int) Math.abs(115.0), 't',
																			(char) (int) Math.abs(114.0F), 'a', 't',
																			(char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0F),
																			'n', (char) Math.abs(32), 'a', (char) Math.abs(116),
																			(char) (int) Math.abs(116L), 'e', 'm',
																			(char) (int) Math.abs(112.0), 't', (char) (int) Math.abs(32L),
																			(char) (int) Math.abs(119.0), (char) (int) Math.abs(105L),
																			(char) (int) Math.abs(116.0), (char) (int) Math.abs(104L),
																			(char) (int) Math.abs(32.0F), 'e', (char) (int) Math.abs(120L),
																			'i', (char) (int) Math.abs(115L), (char) (int) Math.abs(116L),
																			(char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g',
																			(char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'r',
																			(char) (int) Math.abs(101L), (char) (int) Math.abs(100.0F),
																			(char) (int) Math.abs(101L), 'n', 't', 'i',
																			(char) (int) Math.abs(97L), 'l', 's'}));
																	return new String(new char[]{(char) (int) Math.abs(65L),
																			(char) (int) Math.abs(117.0), 't',
																			(char) (int) Math.abs(111.0F), '-', (char) Math.abs(108),
																			(char) Math.abs(111), (char) (int) Math.abs(103L), 'g',
																			(char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0F),
																			' ', (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F),
																			(char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F),
																			(char) Math.abs(102), (char) (int) Math.abs(116L),
																			(char) Math.abs(101), 'r', (char) Math.abs(32), 'r', 'e',
																			(char) (int) Math.abs(103.0), 'i', (char) (int) Math.abs(115.0),
																			(char) Math.abs(116), (char) (int) Math.abs(114.0F),
																			(char) (int) Math.abs(97.0), (char) (int) Math.abs(116L), 'i',
																			(char) (int) Math.abs(111L), (char) Math.abs(110),
																			(char) (int) Math.abs(32.0), 'a', (char) (int) Math.abs(116L),
																			(char) (int) Math.abs(116.0F), 'e',
																			(char) (int) Math.abs(109.0F), 'p', (char) (int) Math.abs(116L),
																			' ', (char) (int) Math.abs(119.0), (char) Math.abs(105),
																			(char) (int) Math.abs(116L), (char) (int) Math.abs(104L),
																			(char) (int) Math.abs(32L), (char) (int) Math.abs(99.0F),
																			(char) Math.abs(111), 'n', (char) Math.abs(102), 'i',
																			(char) (int) Math.abs(114.0), (char) (int) Math.abs(109L),
																			(char) (int) Math.abs(101.0), 'd', ' ', 'e',
																			(char) Math.abs(120), (char) (int) Math.abs(105.0F), 's',
																			(char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
																			(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
																			(char) (int) Math.abs(32.0), (char) (int) Math.abs(99.0F),
																			(char) Math.abs(114), (char) Math.abs(101),
																			(char) Math.abs(100), (char) (int) Math.abs(101L),
																			(char) Math.abs(110), (char) (int) Math.abs(116.0), 'i', 'a',
																			(char) Math.abs(108), 's'});
																} else {
																	// Login refused: log REGISTRATION_VALIDATION_FAILED
																	// with a fixed detail, pass a message to openLink,
																	// then focus the address field.
																	Stats.logResourceDetail(
																			Stats.StatsResource.REGISTRATION_VALIDATION_FAILED,
																			new String(new char[]{(char) Math.abs(32),
																					(char) (int) Math.abs(45L), (char) (int) Math.abs(32.0F),
																					(char) (int) Math.abs(69L), (char) Math.abs(109),
																					(char) (int) Math.abs(97L), (char) (int) Math.abs(105.0F), 'l', ' ',
																					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0),
																					(char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F),
																					(char) Math.abs(97), (char) (int) Math.abs(100L), 'y', ' ',
																					(char) (int) Math.abs(105.0F), 'n', ' ',
																					(char) (int) Math.abs(117L), (char) (int) Math.abs(115.0F),
																					(char) (int) Math.abs(101.0)}));
																	MapScreen.getGameEngine().openLink(
																			new String(new char[]{(char) (int) Math.abs(84L), 'h', 'i', 's',
																					(char) (int) Math.abs(32L), (char) (int) Math.abs(101L), 'm',
																					(char) (int) Math.abs(97.0F), 'i', 'l',
																					(char) (int) Math.abs(45.0F), (char) (int) Math.abs(97.0), 'd', 'd',
																					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0F),
																					(char) (int) Math.abs(115L), (char) (int) Math.abs(115.0),
																					(char) (int) Math.abs(32L), (char) (int) Math.abs(105.0),
																					(char) (int) Math.abs(115.0), (char) (int) Math.abs(32L),
																					(char) Math.abs(101), (char) (int) Math.abs(105.0F),
																					(char) (int) Math.abs(116.0), 'h', 'e', 'r', (char) Math.abs(32),
																					'i', (char) Math.abs(110), (char) (int) Math.abs(118.0F),
																					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0),
																					(char) (int) Math.abs(105.0F), 'd', ' ',
																					(char) (int) Math.abs(111.0F), 'r', (char) (int) Math.abs(32.0F),
																					'a', (char) (int) Math.abs(108L), (char) (int) Math.abs(114.0F),
																					'e', (char) (int) Math.abs(97.0F), (char) Math.abs(100),
																					(char) (int) Math.abs(121.0), (char) (int) Math.abs(32.0), 'i',
																					(char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(117L),
																					(char) Math.abs(115), (char) (int) Math.abs(101.0),
																					(char) (int) Math.abs(46L)}));
																	RegistrationDialog.this.emailField
																			.focusAndSelectAll();
																	return new String(new char[]{(char) Math.abs(69),
																			(char) (int) Math.abs(109.0), 'a', (char) (int) Math.abs(105.0F),
																			(char) (int) Math.abs(108L), (char) (int) Math.abs(32.0F),
																			(char) Math.abs(97), 'l', 'r', 'e', (char) (int) Math.abs(97.0F),
																			(char) Math.abs(100), 'y', ' ', (char) Math.abs(105), 'n',
																			(char) (int) Math.abs(32.0F), 'u', (char) Math.abs(115), 'e', '.'});
																}
															}
														}, true);
												// Returned straight after dispatching the login,
												// before its reply is known.
												return new String(new char[]{(char) (int) Math.abs(69.0), (char) Math.abs(109),
														(char) (int) Math.abs(97.0F), 'i', (char) Math.abs(108),
														(char) (int) Math.abs(32L), (char) (int) Math.abs(97L), 'l', 'r',
														(char) Math.abs(101), (char) (int) Math.abs(97L), (char) Math.abs(100),
														(char) Math.abs(121), ' ', 'i', (char) (int) Math.abs(110L),
														(char) (int) Math.abs(32L), (char) Math.abs(117), 's',
														(char) (int) Math.abs(101.0), (char) Math.abs(32),
														(char) (int) Math.abs(98L), (char) (int) Math.abs(117.0),
														(char) (int) Math.abs(116.0), (char) Math.abs(32),
														(char) (int) Math.abs(112.0F), (char) Math.abs(97),
														(char) (int) Math.abs(115L), 's', (char) (int) Math.abs(119.0F),
														(char) (int) Math.abs(111L), (char) Math.abs(114), (char) Math.abs(100),
														(char) (int) Math.abs(32.0), (char) (int) Math.abs(109.0),
														(char) (int) Math.abs(97L), 't', 'c', (char) (int) Math.abs(104.0),
														(char) (int) Math.abs(101.0), 'd', (char) (int) Math.abs(44.0F),
														(char) (int) Math.abs(32L), (char) (int) Math.abs(97L),
														(char) (int) Math.abs(116.0F), 't', (char) (int) Math.abs(101.0F),
														(char) (int) Math.abs(109.0F), 'p', (char) (int) Math.abs(116L), 'i',
														(char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F),
														(char) Math.abs(32), (char) (int) Math.abs(108L), (char) Math.abs(111), 'g',
														(char) (int) Math.abs(105L), (char) (int) Math.abs(110L), '.'});
											} else {
												// Neither outcome flag is set. The code logs, passes
												// a message to openLink and selects the address so
												// it can be retyped, and the form stays open.
												Stats.logResourceDetail(
														Stats.StatsResource.REGISTRATION_VALIDATION_FAILED,
														new String(new char[]{(char) (int) Math.abs(32L),
																(char) (int) Math.abs(45L), (char) (int) Math.abs(32.0),
																(char) Math.abs(69), (char) (int) Math.abs(109L), 'a',
																(char) (int) Math.abs(105.0F), 'l', (char) Math.abs(32),
																(char) (int) Math.abs(97.0), 'l', (char) Math.abs(114), 'e',
																(char) (int) Math.abs(97L), (char) (int) Math.abs(100.0F), 'y',
																(char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110.0F),
																(char) (int) Math.abs(32L), (char) (int) Math.abs(117.0F),
																(char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0F)}));
												MapScreen.getGameEngine().openLink(
														new String(new char[]{(char) (int) Math.abs(84L),
																(char) Math.abs(104), (char) Math.abs(105), (char) (int) Math.abs(115L),
																(char) (int) Math.abs(32L), (char) (int) Math.abs(101.0),
																(char) (int) Math.abs(109.0), 'a', 'i', (char) (int) Math.abs(108.0),
																(char) (int) Math.abs(45.0F), 'a', 'd', (char) Math.abs(100),
																(char) (int) Math.abs(114.0F), 'e', 's', 's', (char) Math.abs(32), 'i',
																's', ' ', (char) Math.abs(101), (char) (int) Math.abs(105.0),
																(char) Math.abs(116), (char) Math.abs(104), 'e', 'r',
																(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L),
																(char) (int) Math.abs(110.0), 'v', (char) (int) Math.abs(97.0),
																(char) Math.abs(108), (char) Math.abs(105),
																(char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(111.0),
																(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F),
																(char) Math.abs(97), (char) (int) Math.abs(108L), (char) Math.abs(114),
																(char) (int) Math.abs(101.0F), (char) (int) Math.abs(97L), 'd', 'y',
																(char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(110.0),
																(char) Math.abs(32), (char) Math.abs(117), (char) Math.abs(115),
																(char) (int) Math.abs(101L), '.'}));
												RegistrationDialog.this.emailField
														.focusAndSelectAll();
												return new String(new char[]{(char) (int) Math.abs(69L),
														(char) (int) Math.abs(109.0), (char) Math.abs(97),
														(char) (int) Math.abs(105L), (char) (int) Math.abs(108L),
														(char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F),
														(char) (int) Math.abs(108L), (char) (int) Math.abs(114.0F),
														(char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(100.0),
														(char) (int) Math.abs(121L), (char) Math.abs(32),
														(char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
														(char) (int) Math.abs(32.0F), (char) (int) Math.abs(117.0F),
														(char) (int) Math.abs(115.0), 'e', (char) (int) Math.abs(46L)});
											}
										}
									}, true);
						} else {
							// Message for an address that fails the index checks, reused for both
							// the stats entry and openLink.
							final String message = new String(new char[]{(char) (int) Math.abs(84L), 'h', (char) (int) Math.abs(101.0),
									(char) Math.abs(32), (char) Math.abs(101), (char) (int) Math.abs(109.0),
									(char) Math.abs(97), 'i', (char) (int) Math.abs(108L), '-', 'a', 'd',
									(char) (int) Math.abs(100L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L), 's',
									's', ' ', (char) (int) Math.abs(105.0), 's', ' ', (char) (int) Math.abs(110.0),
									(char) (int) Math.abs(111.0), (char) (int) Math.abs(116.0F), ' ', (char) Math.abs(118), 'a',
									(char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0), (char) (int) Math.abs(100L),
									',', (char) (int) Math.abs(32.0), 'p', 'l', (char) Math.abs(101),
									(char) (int) Math.abs(97L), (char) (int) Math.abs(115.0F), 'e', (char) (int) Math.abs(32.0),
									(char) Math.abs(99), (char) (int) Math.abs(111.0F), (char) Math.abs(114),
									(char) (int) Math.abs(114.0F), (char) (int) Math.abs(101L), (char) (int) Math.abs(99.0F),
									't', (char) Math.abs(46)});

							Stats.logResourceDetail(
									Stats.StatsResource.REGISTRATION_VALIDATION_FAILED,
									new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(45),
											(char) (int) Math.abs(32L)}) + message);
							MapScreen.getGameEngine().openLink(message);
						}
					}
				} else {
					// Message for an empty password field, following the same log-then-openLink
					// pattern as the other checks.
					final String message = new String(new char[]{(char) (int) Math.abs(80L), 'l', 'e', (char) Math.abs(97),
							(char) (int) Math.abs(115L), 'e', (char) (int) Math.abs(32.0F), 'e',
							(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0F), 'e', (char) (int) Math.abs(114L),
							(char) (int) Math.abs(32.0), 'y', (char) (int) Math.abs(111.0F), 'u',
							(char) (int) Math.abs(114L), ' ', (char) (int) Math.abs(112.0F), (char) (int) Math.abs(97.0F),
							's', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(119.0F), 'o',
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L),
							(char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(32L), 'b', 'o',
							(char) (int) Math.abs(116L), 'h', (char) (int) Math.abs(32.0), (char) Math.abs(112),
							(char) (int) Math.abs(97L), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(115.0),
							(char) (int) Math.abs(119.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0F),
							(char) (int) Math.abs(100.0F), ' ', 'f', (char) (int) Math.abs(105.0),
							(char) (int) Math.abs(101.0), (char) (int) Math.abs(108L), (char) Math.abs(100),
							(char) (int) Math.abs(115.0F), (char) (int) Math.abs(46.0)});

					Stats.logResourceDetail(
							Stats.StatsResource.REGISTRATION_VALIDATION_FAILED,
							new String(new char[]{(char) (int) Math.abs(32.0F), (char) (int) Math.abs(45.0),
									(char) Math.abs(32)}) + message);
					MapScreen.getGameEngine().openLink(message);
				}
			}
		};
		// The register button runs registerAction, the same object apply() runs, so both paths
		// share one validation.
		final TextButton okButton = new TextButton(
				new String(new char[]{'R', (char) (int) Math.abs(101.0F), 'g', (char) (int) Math.abs(105.0),
						(char) (int) Math.abs(115.0), 't', 'e', (char) (int) Math.abs(114L)}),
				120, this.registerAction);
		actionPanel.add(new LayoutElement.DialogWrapper(okButton));
		actionPanel.add(new LayoutElement.Spacer(15, 1));
		// Kept as a field so the cancel button and execute() share it.
		this.cancelAction = new Callback() {
			@Override
			public void perform() {
				RegistrationDialog.this.removeFromScreen();
			}
		};
		final TextButton cancelButton =
				new TextButton(
						new String(new char[]{(char) Math.abs(67), (char) Math.abs(97), (char) (int) Math.abs(110.0F),
								(char) (int) Math.abs(99.0), (char) Math.abs(101), (char) (int) Math.abs(108L)}),
						120, this.cancelAction);
		// Cancel is placed to the right of register, after the 15-wide spacer.
		actionPanel.add(new LayoutElement.DialogWrapper(cancelButton));
		// The button row goes last, below the 25-high gap.
		this.contentPanel.add(actionPanel);
		// Installs the finished column; getLayout returns the same object.
		this.setContent(this.contentPanel);
	}

	/**
	 * Each time the dialog is shown, focus moves to the address field with any existing text
	 * selected.
	 */
	@Override
	public void onShow() {
		this.emailField.focusAndSelectAll();
	}

	/**
	 * Runs the same validation and submission as pressing the register button, without going
	 * through the button.
	 */
	@Override
	public void apply() {
		this.registerAction.perform();
	}

	/**
	 * Returns the root column built in the constructor, the same object passed to setContent.
	 */
	@Override
	public LayoutElement.LayoutContainer getLayout() {
		return this.contentPanel;
	}

	/**
	 * Closes the dialog through the shared cancel callback, exactly as the cancel button does.
	 */
	@Override
	public void execute() {
		this.cancelAction.perform();
	}
}
