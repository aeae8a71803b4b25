/*
 * Shows a modal login dialog with email and password fields, Login and Cancel buttons, and links
 * to registration and password recovery. Login checks the fields, sends a LoginRequest through the
 * AJAX client, and on success calls completeLogin. completeLogin loads the profile, fetches the
 * configuration and passes both to the core loader's login. It then shows a success message and
 * queues forced mission results and arrests as dialogs shown one at a time. Keyboard confirm and
 * cancel run the same callbacks as the buttons, and getEmail normalises the email field in place
 * before it is used.
 */
package privabex.engine.client.ui.dialog.login;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.ajax.AJAXClient;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.ForceAppliedResults;
import privabex.engine.client.domain.entity.MissionInfoResults;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.command.ConfigurationGetRequest;
import privabex.engine.client.domain.message.command.ConfigurationGetResponse;
import privabex.engine.client.domain.message.command.LoginRequest;
import privabex.engine.client.domain.message.command.LoginResponse;
import privabex.engine.client.domain.message.command.PasswordRecoverRequest;
import privabex.engine.client.domain.message.command.PasswordRecoverResponse;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.RapSheetDialog;
import privabex.engine.client.ui.dialog.WaitDialogManager;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog.mission.MissionResultTargetPopup;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.TextInputNative;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.CookiesUtil;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.VoidCallback;

/**
 * Implements keyboard confirm and cancel by delegating to the button callbacks built in the
 * constructor.
 */
public class LoginDialog extends GenericDialog implements Dialog.DialogKeyboardCancelable, Dialog.DialogKeyboardConfirmable {
	/**
	 * Built in the constructor, installed with setElementLayout and returned from
	 * getElementContainer.
	 */
	private VerticalContainer layout;

	public LoginDialog() {
		super("Login");

		setModalWithDarkness();

		layout = new VerticalContainer();

		layout.add(new Element.SpacerElement(1, 15));

		{
			Element.ElementContainer lineContainer = new HorizontalContainer();
			layout.add(lineContainer);
			// The 140-wide label column and the 10-wide spacer are the same in both rows, which
			// keeps the two input boxes lined up.
			HorizontalContainer labelContainer = new HorizontalContainer(new Size(140, 1), new TextElement("Email address"));
			labelContainer.setOverflowY(10);
			lineContainer.add(labelContainer);
			lineContainer.add(new Element.SpacerElement(10, 1));
			VerticalContainer textInputContainer = new VerticalContainer(new Size(210, 30));
			// emailInput and passwordInput are declared further down but assigned here, so they
			// exist before any action callback can read them.
			emailInput = createTextInput(textInputContainer, 30);
			lineContainer.add(textInputContainer);
		}

		layout.add(new Element.SpacerElement(1, 15));
		{
			Element.ElementContainer lineContainer = new HorizontalContainer();
			layout.add(lineContainer);
			HorizontalContainer labelContainer = new HorizontalContainer(new Size(140, 1), new TextElement("Password"));
			labelContainer.setOverflowY(10);
			lineContainer.add(labelContainer);
			lineContainer.add(new Element.SpacerElement(10, 1));
			VerticalContainer textInputContainer = new VerticalContainer(new Size(210, 30));
			passwordInput = createTextInput(textInputContainer, 30, true);
			lineContainer.add(textInputContainer);
		}

		layout.add(new Element.SpacerElement(1, 25));
		{
			HorizontalContainer container = new HorizontalContainer();
			container.setAlignmentHorizontal(110);
			
			// The password is checked before the email, so with both fields empty only the
			// password message appears. Calling getEmail in the second check also strips and
			// lowercases the field, so the request built next reads the normalised address from
			// emailInput.
			loginAction = new VoidCallback() {
				@Override
				public void perform() {
					if (StringUtil.isEmpty(passwordInput.getValue())) {
						PrivabexEngineCore.getPlatform().showMessage("Please enter your password.");
					} else if (StringUtil.isEmpty(getEmail())) {
						PrivabexEngineCore.getPlatform().showMessage("Please enter email-address.");
					} else {
						final LoginRequest request = new LoginRequest(emailInput.getValue(), passwordInput.getValue());
						PrivabexEngineCore.getAjaxClient().invoke(request, new AJAXCallback<LoginResponse, LoginRequest>(request) {
							@Override
							public String processResult(final LoginResponse result) {
								// A failed login only tracks the failure and shows a message; the
								// dialog stays open for another try.
								if (!result.isSuccess()) {
									Stats.track(Stats.StatsResource.LOGIN_FAILED);
									PrivabexEngineCore.getPlatform().showMessage("Login failed, please check that the email-address and password are correct.\n\nIf you have not registered an account please do that first.");
								} else {
									// The wait dialog covers the whole of completeLogin and is
									// hidden, together with this dialog, from the callback that
									// completeLogin runs after its success message.
									WaitDialogManager.getInstance().show();
									completeLogin(result, emailInput.getValue(), passwordInput.getValue(), new VoidCallback() {
										@Override
										public void perform() {
											WaitDialogManager.getInstance().hide();
											hideDialog();
										}
									});
								}
								// The string returned from processResult describes the outcome of
								// the request.
								return "Login request returned, success = "+result.isSuccess()+".";
							}
						}, true);
					}
				}
			};
			// The button and the keyboard confirm share loginAction, so both paths run the same
			// checks.
			ButtonV2 loginButton = new ButtonV2("Login", 120, loginAction);
			container.add(new Element.ButtonElement(loginButton));
			container.add(new Element.SpacerElement(15, 1));
			cancelAction = new VoidCallback() {
				@Override
				public void perform() {
					hideDialog();
				}
			};
			ButtonV2 closeButton = new ButtonV2("Cancel", 120, cancelAction);
			container.add(new Element.ButtonElement(closeButton));
			layout.add(container);
		}

		layout.add(new Element.SpacerElement(1, 20));
		{
			HorizontalContainer lineContainer = new HorizontalContainer();
			lineContainer.setAlignmentHorizontal(110);
			lineContainer.add(new TextElement("Don't have an account? "));
			TextElement.TextLink registerLink = new TextElement.TextLink("Register now", new TextElement.LinkClickedCallback() {
				@Override
				public void onClick(Position canvasPosition, Position clickPosition) {
					// The login dialog is hidden before the registration dialog is shown, so only
					// one of them is open.
					hideDialog();
					new RegistrationDialog().show();
				}
			});
			lineContainer.add(new TextElement(registerLink));
			layout.add(lineContainer);
		}
		layout.add(new Element.SpacerElement(1, 10));
		{
			HorizontalContainer lineContainer = new HorizontalContainer();
			lineContainer.setAlignmentHorizontal(110);
			lineContainer.add(new TextElement("Forgot password? "));
			TextElement.TextLink recoverPasswordlink = new TextElement.TextLink("Click here", new TextElement.LinkClickedCallback() {
				@Override
				public void onClick(Position canvasPosition, Position clickPosition) {
					// Recovery requires a non-empty email; getEmail has already stripped spaces
					// and lowercased it, and the request trims and lowercases it again with the
					// English locale.
					if (StringUtil.isEmpty(getEmail())) {
						PrivabexEngineCore.getPlatform().showMessage("First enter your email-address.");
					} else {
						Stats.track(Stats.StatsResource.LOGIN_PASSWORDRECOVERY);
						final PasswordRecoverRequest rpcRequest = new PasswordRecoverRequest(getEmail().trim().toLowerCase(Locale.ENGLISH));
						PrivabexEngineCore.getAjaxClient().invoke(rpcRequest, new AJAXCallback<PasswordRecoverResponse, PasswordRecoverRequest>(rpcRequest) {
							@Override
							public String processResult(PasswordRecoverResponse result) {
								if (result.isSuccess()) {
									Stats.track(Stats.StatsResource.LOGIN_PASSWORDRECOVERY_SUCCESS);
									// The messages call getEmail again, so they show the field's
									// value at response time, not at request time.
									PrivabexEngineCore.getPlatform().showMessage("Your account details were sent to " + getEmail());
									// Only a successful recovery closes the dialog; on failure it
									// stays open so the address can be corrected.
									hideDialog();
								} else {
									Stats.track(Stats.StatsResource.LOGIN_PASSWORDRECOVERY_NOTFOUND);
									PrivabexEngineCore.getPlatform().showMessage("The email address '" + getEmail() + "' was either not found or invalid.\r\nTry to fix it, or create a new account.");
								}
								return "Password recovery complete";
							}
						}, true);
					}
				}
			});
			lineContainer.add(new TextElement(recoverPasswordlink));
			layout.add(lineContainer);
		}

		setElementLayout(layout);
	}

	/**
	 * Static, so it can be used outside this dialog, and callback may be null. The steps run
	 * strictly in order: track completion, load the profile by player id, then send a
	 * configuration request that carries the player id and password, which are set after
	 * prepareRequest. Only after the response does the core loader's login run.
	 */
	public static void completeLogin(final LoginResponse loginResult, final String loginEmail, final String loginPassword, final VoidCallback callback) {
		Stats.track(Stats.StatsResource.LOGIN_COMPLETE);
		PrivabexEngineCoreLoader.getInstance().loadProfile(loginResult.getPlayerId(), new CallbackParam<Profile>() {
			@Override
			public void perform(final Profile profile) {
				final ConfigurationGetRequest rpcRequest = new ConfigurationGetRequest(GameConstants.CONFIGURATION_ID);
				AJAXClient.prepareRequest(rpcRequest);
				rpcRequest.setPlayerId(loginResult.getPlayerId());
				rpcRequest.setPassword(loginPassword);
				PrivabexEngineCoreLoader.getInstance().getRpcClient().invoke(rpcRequest, new AJAXCallback<ConfigurationGetResponse, ConfigurationGetRequest>(rpcRequest) {
					@Override
					public String processResult(final ConfigurationGetResponse result) {
						// The first profile in the response is used, or null when the list is null
						// or empty.
						final Profile playerProfile = result.getProfiles() == null || result.getProfiles().isEmpty() ? null : result.getProfiles().get(0);
						privabex.engine.client.PrivabexEngineCoreLoader.getInstance().centerViewportOnArrest(result.getArrest());
						// Any experience or level above zero marks the tutorial as done through a
						// cookie; a new player with both at zero gets no cookie.
						if (playerProfile!=null && (playerProfile.getExperience()>0 || playerProfile.getLevel()>0)) {
							CookiesUtil.setCookie(CookiesUtil.EngineCookie.COOKIE_TUTORIALCOMPLETE, "true");
						}
						PrivabexEngineCoreLoader.getInstance().login(loginResult.getPlayerId(), loginEmail, loginPassword, playerProfile, result.getConfiguration(), new VoidCallback() {
							@Override
							public void perform() {
								new QuickMessageDialog("Login succesful!", true, new VoidCallback() {
									@Override
									public void perform() {
										// The caller's callback runs before the queued result
										// dialogs are built and shown.
										if (callback != null) callback.perform();
										final List<Dialog> dialogs = new ArrayList<Dialog>();
										// Mission results are queued before arrests, so they are
										// shown first.
										for (MissionInfoResults mission : result.getForceAppliedResults().getMissionResults()) {
											Stats.track(Stats.StatsResource.MISSION_FORCED_RECEIVEDONSTARTUP);
											dialogs.add(new MissionResultTargetPopup(mission));
										}
										for (ForceAppliedResults.ForceAppliedArrest arrest : result.getForceAppliedResults().getArrests()) {
											dialogs.add(new RapSheetDialog(arrest.getCashHeld(), arrest.getProductHeld(), arrest.getCrimes(), null));
										}
										// show the queued dialogs one after another
										new VoidCallback() {
											// Each call removes the first queued dialog and shows
											// it, with its onHide set to call perform2 again. The
											// next dialog therefore appears only after the current
											// one is hidden, and the chain stops once the list is
											// empty. For example, two missions and one arrest
											// appear as mission, mission, rap sheet.
											private void perform2() {
												if (!dialogs.isEmpty()) {
													Dialog dialog = dialogs.remove(0);
													dialog.setOnHide(new VoidCallback() {
														@Override
														public void perform() {
															perform2();
														}
													});
													dialog.show();
												}
											}
											@Override
											public void perform() {
												perform2();
											}
										}.perform();
									}
								}).show();
							}
						});
						return "Loaded player profile, proceeding with login";
					}
				});
			}
		});
	}

	private TextInputNative emailInput;
	private TextInputNative passwordInput;

	private String stripSpaces(String input) {
		input = input.trim();
		StringBuffer email = new StringBuffer();
		for (int i=0; i<input.length(); i++) {
			String c = input.substring(i, i+1).toLowerCase(Locale.ENGLISH);
			if (!c.equals(" ")) {
				email.append(c);
			}
		}
		return email.toString();
	}

	/**
	 * Returns null for an empty field. Otherwise it writes the normalised value back into the
	 * input only when it differs, then returns the field's current value, so the field and the
	 * return value always match.
	 */
	private String getEmail() {
		if (!StringUtil.isEmpty(emailInput.getValue())) {
			String email = emailInput.getValue();
			String newEmail = stripSpaces(email);
			if (!email.equals(newEmail)) {
				emailInput.setValue(newEmail);
			}
			return emailInput.getValue();
		}
		return null;
	}

	@Override
	public Element.ElementContainer getElementContainer() {
		return layout;
	}

	/**
	 * Assigned in the constructor, which onKeyboardConfirm relies on.
	 */
	private VoidCallback loginAction;
	@Override
	public void onKeyboardConfirm() {
		loginAction.perform();
	}

	/**
	 * Assigned in the constructor, which onKeyboardCancel relies on.
	 */
	private VoidCallback cancelAction;
	@Override
	public void onKeyboardCancel() {
		cancelAction.perform();
	}

	@Override
	public void onShow() {
		// Focusing and selecting the email field when the dialog opens lets the user type an
		// address straight away.
		emailInput.focusAndSelectAll();
	}
}
