package privabex.engine.client.platform;

import java.io.Serializable;

/**
 * Serializable bag of runtime flags read directly by engine code. For example, isDevelopment
 * enables first-error dialogs and the Save & Exit offer. whitelabel is a Boolean and may be null.
 */
public class Parameters implements Serializable {

	private static final long serialVersionUID = 1L;

	public String userAgent;
	
	public boolean isDevelopment;
	public boolean isCocoonJS;
	public boolean isProductionLike;
	public boolean isLiveSite;
	
	public boolean isHTTPS;
	public Boolean whitelabel;
	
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

}
