package privabex.engine.client.platform;

import java.io.Serializable;

/**
 * Serializable bag of runtime flags read directly by engine code. For example, isDevelopment
 * enables first-error dialogs and the Save & Exit offer. whitelabel is a Boolean, false unless a launcher sets it.
 * The launcher fills in the platform's fields (platformTag, title, userAgent); the client sets
 * the start-up state (productionServer, launched, ...).
 */
public class EngineConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	public String userAgent;
	
	public boolean isDevelopment;
	public boolean isCocoonJS;
	public boolean isProductionLike;
	public boolean isLiveSite;
	
	public boolean isHTTPS;
	public Boolean whitelabel = Boolean.FALSE;
	
	public boolean nopause;
	public boolean noSound;
	
	public boolean debugLogging;
	public boolean debugPathfinder;
	
	public boolean touchScreenIOS;
	public boolean touchScreenAndroid;

	public boolean joypadEnabled;
	public String touchScreenEnvironment;
	
	public boolean usePlaceholderAssets;
	
	public boolean teleport;
	public boolean skipMainMenu;
	public boolean immortal;
	public boolean oneShot;
	
	public boolean nobattlemusic;
	public boolean morePolice;
	public boolean facebook;
	
	public boolean noIncomingMissions;
	public boolean propertiesForSale;
	public boolean alwaysBuy;
	public boolean initialVehiclesUnlocked;
	public boolean noAggro;

	public boolean noMapRestrictions;
	public boolean manyPedestrians;
	public boolean manyVehicles;

	public boolean noTutorial;
	public boolean immortalAll;

	public boolean noWorker;
	public boolean hardToKill;

	// ---- set by the launcher ----
	public String platformTag;
	public String title;
	public String clientInfo;
	public String container;
	public String baseUrl;
	public String id;
	public boolean mobile;
	public boolean embedded;
	public boolean release;
	public boolean headless;
	public boolean httpsEnabled;
	public boolean externalHomeScreen;
	public boolean promoMode;
	public boolean colorKeyPalette;
	public boolean loadOptionalImages;
	public boolean errorDialogsEnabled;
	/** Whether a player who has not logged in may buy; such a purchase is kept locally. */
	public boolean guestPurchases;
	public boolean solidBackground;
	public boolean quitDisabled;

	// ---- start-up state ----
	public boolean productionServer;
	public boolean launched;
	public boolean loaderStarted;
	public boolean overrideSetting;
	public boolean defaultMode;
	public boolean alternateMode;
	public boolean recording;
	public boolean busy;
	public boolean enabled;
	public boolean sessionActive;
	public boolean touchMode;

	// ---- features and test switches ----
	/** Non-null when the game runs with offline access. */
	public String offlineAccess;
	public boolean featureEnabled;
	public boolean facebookEnabled;
	public boolean openGraphEnabled;
	public boolean missionsDisabled;
	public boolean tradingDisabled;
	public boolean skipTutorial;
	public boolean skipLoadCheck;
	public boolean inactivityPauseDisabled;
	public boolean debugMode;
	public boolean debugEnabled;
	public boolean muted;
	public boolean flag;
	public boolean instantKills;
	public boolean denseTraffic;
	public boolean debug;
	public boolean debugVerbose;
	public boolean developmentMode;
	public boolean testMode;
	/** Sample players stand in for an empty target list. */
	public boolean testData;
	public boolean autoStart;
	public boolean fastForward;
	public boolean soundsDisabled;
	public boolean rewriteUrls;
	public boolean godMode;
	public boolean noDamage;
	public boolean reducedDamage;
	public boolean fightsDisabled;
	public boolean cameraLocked;
	public boolean driver;
	/** Draws the map without clipping it to the visible area. */
	public boolean mapUnclipped;

	/** Enemy strength the server assists the player with; 0 for none. */
	public int assistedStrength;
	/** The area a tutorial map is restricted to, centred on the player's start. */
	public int tutorialMapWidth = 2000;
	public int tutorialMapHeight = 1500;

	public boolean isMapUnclipped() {
		return mapUnclipped;
	}

	public boolean allowsGuestPurchases() {
		return guestPurchases;
	}

	public int getAssistedStrength() {
		return assistedStrength;
	}

	public int getTutorialMapWidth() {
		return tutorialMapWidth;
	}

	public int getTutorialMapHeight() {
		return tutorialMapHeight;
	}

}
