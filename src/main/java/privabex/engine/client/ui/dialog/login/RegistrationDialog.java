/*
 * Builds a modal registration dialog with email, password and password-repeat fields, checks the
 * entries on the client, then sends an account registration request. The server response decides
 * the next step: it reports the email as taken, logs in with the same credentials when the
 * response flags a matching password, or opens a nested dialog that asks for the emailed
 * confirmation code. The entered code is compared on the client with the code carried in the
 * registration response, and only a match leads to confirmRegistration, which sends the confirmed
 * request and starts a session. The keyboard confirm and cancel hooks run the same callbacks as
 * the Register and Cancel buttons.
 */
package privabex.engine.client.ui.dialog.login;

import java.util.Locale;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.ajax.AJAXCallback;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.BaseCharacter;
import privabex.engine.client.domain.map.Size;
import privabex.engine.client.domain.message.command.AccountRegisterConfirmedRequest;
import privabex.engine.client.domain.message.command.AccountRegisterConfirmedResponse;
import privabex.engine.client.domain.message.command.AccountRegisterRequest;
import privabex.engine.client.domain.message.command.AccountRegisterResponse;
import privabex.engine.client.domain.message.command.LoginRequest;
import privabex.engine.client.domain.message.command.LoginResponse;
import privabex.engine.client.ui.dialog.QuickMessageDialog;
import privabex.engine.client.ui.dialog.WaitDialogManager;
import privabex.engine.client.ui.dialog.button.ButtonV2;
import privabex.engine.client.ui.dialog.generic.GenericDialog;
import privabex.engine.client.ui.dialog2.Dialog;
import privabex.engine.client.ui.dialog2.TextInputNative;
import privabex.engine.client.ui.dialog2.layout.Element;
import privabex.engine.client.ui.dialog2.layout.HorizontalContainer;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.ui.dialog2.layout.VerticalContainer;
import privabex.engine.client.util.Logger2;
import privabex.engine.client.util.StringUtil;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Stats.StatsResource;
import privabex.engine.client.util.VoidCallback;

/**
 * Implementing both keyboard interfaces routes Enter and Escape to registerAction and
 * cancelAction, so keyboard use and button clicks share one code path.
 */
public class RegistrationDialog extends GenericDialog implements Dialog.DialogKeyboardCancelable, Dialog.DialogKeyboardConfirmable {

	/**
	 * These input fields outlive the constructor: the nested response callbacks read them again
	 * after the server answers, so those callbacks see any edits made while a request is pending.
	 */
	private TextInputNative emailInput;
	private TextInputNative passwordInput;
	private TextInputNative passwordRepeatInput;
	
	private VerticalContainer content;

	/**
	 * Held as a field so onKeyboardConfirm can run exactly the same validation and request as the
	 * Register button.
	 */
	private VoidCallback registerAction;
	
	private VoidCallback cancelAction;

	/**
	 * Each of the three rows has the same shape: a 140-wide label, a 10-wide spacer and a 210x30
	 * input frame. The rows are separated by 15-high spacers, with 25 before the button row.
	 */
	public RegistrationDialog() {

		super("Register new account");
		setModalWithDarkness();
		
		content = new VerticalContainer();
		content.add(new Element.SpacerElement(1, 15));
		
		Element.ElementContainer row;
		row = new HorizontalContainer();
		content.add(row);
		
		TextElement textElement = new TextElement("Email address");
		HorizontalContainer rowLabel = new HorizontalContainer(new Size(140, 1), textElement);
		rowLabel.setOverflowY(10);
		row.add(rowLabel);
		
		row.add(new Element.SpacerElement(10, 1));
		
		VerticalContainer frameContainer = new VerticalContainer(new Size(210, 30));		

		// The email field is capped at 60 characters; the two password fields below use
		// GameConstants.PASSWORD_MAX_LENGTH and pass the extra true argument.
		emailInput = createTextInput(frameContainer, 60);
		row.add(frameContainer);		

		content.add(new Element.SpacerElement(1, 15));
		
		row = new HorizontalContainer();
		content.add(row);
		
		textElement = new TextElement("Password");
		rowLabel = new HorizontalContainer(new Size(140, 1), textElement);
		rowLabel.setOverflowY(10);
		row.add(rowLabel);
		
		row.add(new Element.SpacerElement(10, 1));
		
		frameContainer = new VerticalContainer(new Size(210, 30));		

		passwordInput = createTextInput(frameContainer, GameConstants.PASSWORD_MAX_LENGTH, true);
		row.add(frameContainer);		

		content.add(new Element.SpacerElement(1, 15));
		
		row = new HorizontalContainer();
		content.add(row);
		
		textElement = new TextElement("Password repeat");
		rowLabel = new HorizontalContainer(new Size(140, 1), textElement);
		rowLabel.setOverflowY(10);
		row.add(rowLabel);
		
		row.add(new Element.SpacerElement(10, 1));
		
		frameContainer = new VerticalContainer(new Size(210, 30));		

		passwordRepeatInput = createTextInput(frameContainer, GameConstants.PASSWORD_MAX_LENGTH, true);
		row.add(frameContainer);		

		content.add(new Element.SpacerElement(1, 25));
		
		HorizontalContainer rowButtons = new HorizontalContainer();
		rowButtons.setAlignmentHorizontal(110);
		
        registerAction = new VoidCallback() {
        	
        	@Override
        	public void perform() {
        		// The checks run in a fixed order: both passwords present, passwords equal, email
        		// present, then email shape. Each failure records a stats event with its message,
        		// shows that message and returns before any request is sent.
        		if (StringUtil.isEmpty(passwordInput.getValue()) || StringUtil.isEmpty(passwordRepeatInput.getValue())) {
        			String message = "Please enter your password in both password fields.";
        			Stats.trackWithDetail(StatsResource.REGISTRATION_VALIDATION_FAILED, " - " + message);
        			PrivabexEngineCore.getPlatform().showMessage(message);
        			return;
        		}
        		
        		if (!passwordInput.getValue().equals(passwordRepeatInput.getValue())) {
        			String message = "The passwords do not match. Please enter the same password in both password fields.";
        			Stats.trackWithDetail(StatsResource.REGISTRATION_VALIDATION_FAILED, " - " + message);
        			PrivabexEngineCore.getPlatform().showMessage(message);
        			return;
        		}
        		
        		if (StringUtil.isEmpty(emailInput.getValue())) {
        			String message = "Please enter email-address.";
        			Stats.trackWithDetail(StatsResource.REGISTRATION_VALIDATION_FAILED, " - " + message);
        			PrivabexEngineCore.getPlatform().showMessage(message);
        			return;
        		}
        	
        		// Normalizing before the shape check means the check, the field shown to the user
        		// and the value sent to the server all use the same lowercased, space-free text.
        		normalizeEmailField();//make sure this is normalized
        		
        		if (emailInput.getValue().indexOf(".") <= 0 || emailInput.getValue().indexOf("@") <= 0) {
        			String message = "The email-address is not valid, please correct.";
					Stats.trackWithDetail(StatsResource.REGISTRATION_VALIDATION_FAILED, " - " + message);
	    			PrivabexEngineCore.getPlatform().showMessage(message);
        			return;
        		}
        		
        		// The normalized email fills both of the first two constructor arguments.
        		AccountRegisterRequest command = new AccountRegisterRequest(emailInput.getValue(),
        				emailInput.getValue(), passwordInput.getValue());

				AJAXCallback<AccountRegisterResponse, AccountRegisterRequest> callback = new AJAXCallback<AccountRegisterResponse, AccountRegisterRequest>(
						command) {

			
					public String processResult(AccountRegisterResponse response) {

						// When registration fails, the passwordMatched flag picks the branch.
						// False shows the in-use message and reselects the email field. True falls
						// through to a login attempt with the same credentials.
						if (!response.isSuccess()) {
							if (!response.isPasswordMatched()) {
	        					Stats.trackWithDetail(StatsResource.REGISTRATION_VALIDATION_FAILED, " - Email already in use");
		        				PrivabexEngineCore.getPlatform().showMessage("This email-address is either invalid or already in use.");
		        				emailInput.focusAndSelectAll();
		        				return "Email already in use.";
							}
							//existing account with a matching password, so log in instead
								
							hideDialog();

							LoginRequest command = new LoginRequest(emailInput.getValue(),
									passwordInput.getValue());

							AJAXCallback<LoginResponse, LoginRequest> callback = new AJAXCallback<LoginResponse, LoginRequest>(
									command) {

								@Override
								public String processResult(LoginResponse response) {

									if (response.isSuccess()) {
										// After a successful login the wait dialog stays up until
										// LoginDialog.handleLoginResponse runs the callback that
										// hides it.
										WaitDialogManager.getInstance().show();
										
										LoginDialog.handleLoginResponse(response, emailInput.getValue(), passwordInput.getValue(),
												new VoidCallback() {
													@Override
													public void perform() {
														WaitDialogManager.getInstance()
																.hide();
													}
												});

										PrivabexEngineCore.sendRemoteLog("Auto-logged '" + emailInput.getValue() + "' in after registration attempt with existing credentials");
										return "Auto-logged in after registration attempt with confirmed existing credentials";
									} else {
			        					Stats.trackWithDetail(StatsResource.REGISTRATION_VALIDATION_FAILED, " - Email already in use");
				        				PrivabexEngineCore.getPlatform().showMessage("This email-address is either invalid or already in use.");
				        				emailInput.focusAndSelectAll();
										return "Email already in use.";
			        				}
								}
							};
							// This returns at once while the login is still pending; its outcome
							// is handled in the callback above.
							PrivabexEngineCore.getAjaxClient().invoke(command, callback, true);
		        			return "Email already in use but password matched, attempting login.";
		        		}
						
						// Reaching this line means the registration request succeeded and a
						// confirmation email is expected.
						Stats.track(StatsResource.REGISTRATION_EMAILCONFIRMATION_SENT);
						
	        			//show confirmation dialog
	    				new GenericDialog("Enter confirmation code") {
	    					// The instance initializer below fills codeContent, and this anonymous
	    					// dialog returns it from getElementContainer.
	    					VerticalContainer codeContent;
	    					
    	    		        {
    	    		        	setModalWithDarkness();
    	    		        	
    	    		        	codeContent = new VerticalContainer(new Size(200, 1));
    	    		        	codeContent.setPadding(10);
    	    		        	
    	    		            TextElement item = new TextElement("A confirmation code was sent to " + emailInput.getValue()+ ".<br><br>Please enter the confirmation code.<br><br>");
    	    		            codeContent.add(item);

    	    		            VerticalContainer frameContainer = new VerticalContainer(new Size(210, 30));		

    	    		    		// The confirmation code field is capped at 10 characters.
    	    		    		final TextInputNative codeField = createTextInput(frameContainer, 10);
    	    		    		codeContent.add(frameContainer);		

    	    		    		codeContent.add(new Element.SpacerElement(15, 1));
    	    		    		
    	    		    		HorizontalContainer buttonContainer = new HorizontalContainer();
									buttonContainer.setAlignmentHorizontal(110);

    	    		    		ButtonV2 button = new ButtonV2("Confirm", 120,
    	    		    				new VoidCallback() {

    	    		    					// Set only after a correct code is entered. A blank or
    	    		    					// wrong entry can be retried, but once a match has
    	    		    					// started confirmRegistration, further clicks return
    	    		    					// at once.
    	    		    					private boolean processing;
    	    		    					
											@Override
											public void perform() {
												if (processing) return;
												
												if (StringUtil.isEmpty(codeField.getValue())) {
													Stats.trackWithDetail(StatsResource.REGISTRATION_EMAILCONFIRMATION_FAILED, " - blank entry");
													PrivabexEngineCore.getPlatform().showMessage("Please enter the confirmation code you have received by email.");
													return;
												}

												// The trimmed entry must equal the code in the
												// registration response. For example, " AB12 "
												// matches "AB12", while "ab12" does not, because the
												// comparison is case-sensitive.
												if (!response.getConfirmationCode().equals(codeField.getValue().trim())) {
													Stats.trackWithDetail(StatsResource.REGISTRATION_EMAILCONFIRMATION_FAILED, " - wrong entry");
	    											PrivabexEngineCore.getPlatform().showMessage(
	    													"The confirmation code does not match, please correct it.");
	    											return;
	    										}
												
												Stats.track(StatsResource.REGISTRATION_EMAILCONFIRMATION_COMPLETED);
												processing = true;
												
	    										//yay we get to create the account
	    										confirmRegistration(
	    												emailInput.getValue(),
	    												passwordInput.getValue(),
	    												new VoidCallback() {

	    													@Override
	    													public void perform() {
	    														
	    														// The qualified call closes the outer registration
	    														// dialog, and the plain hideDialog closes this code
	    														// dialog. Both close before the completion message
	    														// appears.
	    														RegistrationDialog.this.hideDialog();
	    														hideDialog();
	    														
															new QuickMessageDialog(
																	"Registration complete!", true).show();
	    													}
	    												});
											}
    	    		    			});
    	    		    			
    	    		    		buttonContainer
    	    		    				.add(new Element.ButtonElement(button));
    	    		    		
    	    		    		buttonContainer.add(new Element.SpacerElement(15, 1));

    	    		    		ButtonV2 cancelButton = new ButtonV2("Cancel", 120,
    	    		    				new VoidCallback() {
												@Override
												public void perform() {
													
													// Closes only the code dialog, so the registration
													// dialog, still open on this path, is shown again
													// and can be resubmitted.
													hideDialog();
												}
    	    		    			});
    	    		    			
    	    		    		buttonContainer.add(new Element.ButtonElement(
    	    		    				cancelButton));
    	    		            
    	    		            codeContent.add(new Element.SpacerElement(1, 10));
    	    		            codeContent.add(buttonContainer);
    	    		            setElementLayout(codeContent);
    	    		        }
    	    		        
    	    		        public Element.ElementContainer getElementContainer() {
    	    		    		return codeContent;
    	    		    	}
    	    		}.show();
    				
    	    		// This returns as soon as the code dialog is shown; confirmation happens later
    	    		// through the Confirm button.
    	    		return "Prompting for registration confirmation code.";
            	}
			};

			PrivabexEngineCore.getAjaxClient().invoke(command, callback, true);
        	}
        };
        
		// Clicking the button and pressing Enter both run the same registerAction instance.
		ButtonV2 button = new ButtonV2("Register", 120, registerAction);
		rowButtons.add(new Element.ButtonElement(button));
		
		rowButtons.add(new Element.SpacerElement(15, 1));
		
		// This callback is shared by the Cancel button and onKeyboardCancel.
		cancelAction = new VoidCallback() {
			@Override
			public void perform() {
				
				hideDialog();
			}
		};
		
		button = new ButtonV2("Cancel", 120, cancelAction);
		rowButtons.add(new Element.ButtonElement(button));
        
        content.add(rowButtons);
        
        setElementLayout(content);
	}

	/**
	 * Sends the confirmed registration with the email as both the first and third argument. When
	 * the response arrives, it starts a session with the returned account id and the given
	 * credentials; only after that session callback does it check the profile and call the
	 * caller's callback.
	 */
	public static void confirmRegistration(String email, String password, final VoidCallback callback) {
		AccountRegisterConfirmedRequest command = new AccountRegisterConfirmedRequest(email, password, email);
		AJAXCallback<AccountRegisterConfirmedResponse, AccountRegisterConfirmedRequest> callback2 = new AJAXCallback<AccountRegisterConfirmedResponse, AccountRegisterConfirmedRequest>(
				command) {

			@Override
			public String processResult(AccountRegisterConfirmedResponse response) {
				PrivabexEngineCoreLoader.getInstance().startSession(response.getAccountId(), email, password, null, null, new VoidCallback() {
					@Override
					public void perform() {
						
						//a profile that has moved away from the map's start position is saved for the new account
						BaseCharacter profile = PrivabexEngineCore.getInstance().getProfile();
						// The profile is kept only when a profile and a map both exist and the
						// profile's position differs from the map's start position. The null
						// checks come first so that getPosition and getStartPosition are never
						// called on null.
						if (profile != null && PrivabexEngineCore.getInstance().getMap() != null && !(profile.getPosition().equals(PrivabexEngineCore.getInstance().getMap().getStartPosition()))) {
							Logger2.log("Player seems to have an active profile, saving this for the new account");
							
							PrivabexEngineCore.getInstance().reinitialize();
						}
						
						// A null callback is allowed; the session is still started and the profile
						// check still runs.
						if (callback != null) callback.perform();
					}
				});
				return "Registration complete.";
			}
		};
		
		PrivabexEngineCore.getAjaxClient().invoke(command, callback2, true);
	}
	
	private String normalizeEmail(String email) {
		
		
		email = email.trim();
		StringBuffer sb = new StringBuffer();
		
		//to lower case, dropping spaces
		for (int i = 0; i < email.length(); i++) {
			// The loop lowercases one single-character substring at a time so that spaces can be
			// compared and skipped as it goes.
			String c = email.substring(i, i + 1).toLowerCase(Locale.ENGLISH);
			if (!c.equals(" "))sb.append(c);
		}
		
		email = sb.toString();
		
		return email;
	}
	
	/**
	 * Skips an empty field and writes back only when normalization changed the text, so the field
	 * is left untouched when it is already normalized.
	 */
	private void normalizeEmailField() {
		if (!StringUtil.isEmpty(emailInput.getValue())) {
			String before = emailInput.getValue();
			
			String after = normalizeEmail(before);
			
			if (!before.equals(after)) {
				emailInput.setValue(after);
			}
		}
	}

	@Override
	public Element.ElementContainer getElementContainer() {
		return content;
	}

	@Override
	public void onShow() {
		// Puts the cursor in the email field when the dialog opens, so typing can begin at once.
		emailInput.focusAndSelectAll();
	}
	
	@Override
	public void onKeyboardCancel() {
		// Escape behaves exactly like the Cancel button.
		cancelAction.perform();
	}
	
	@Override
	public void onKeyboardConfirm() {
		// Enter runs the same validation and request flow as the Register button.
		registerAction.perform();
	}
}
