package privabex.engine.client;
import java.util.HashMap;
import java.util.Map;
import privabex.engine.client.ambush.AmbushSession;
import privabex.engine.client.ambush.NamedTask;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.PropertyOwnership;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.drawer.MiniMap;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.platform.ICanvas;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.vehicle.VehicleInstance;
import privabex.engine.client.sprite.RotatingSprite;
import privabex.engine.client.ui.dialog.ChatInputDialog;
import privabex.engine.client.ui.dialog.ingamemenu.InGameMenuDialog;
import privabex.engine.client.ui.fontgraphic.FontDrawable;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Log;

public class MapScreen implements
		InGameMenuDialog.InGameMenuHost {
	
	private Map<Orientation,RotatingSprite> orientationSprites = new HashMap<Orientation, RotatingSprite>();
	private Position cameraPosition2 = new Position(0,0);
	private Position lastScroll = new Position(0,0);

	/**
	 * Returns a sprite placed ahead of the vehicle in the given direction, or null when the
	 * vehicle cannot turn that way and the direction is neither its current one nor that one
	 * rotated by 4 steps.
	 */
	private RotatingSprite getVehicleSprite(VehicleInstance vehicle, Orientation orientation){
		boolean sameDirection = vehicle.getOrientation().equals(orientation);
		boolean isClose = sameDirection || vehicle.getOrientation().rotate(4).equals(orientation);
		
		if(!vehicle.canTurnTo(orientation) && !isClose)
			return null;
		
		// One sprite is kept per orientation, and its angle is set only when it is first created,
		// so later calls reuse it and only move it.
		RotatingSprite sprite = orientationSprites.get(orientation);
		
		if(sprite == null){
			sprite = new RotatingSprite();
			sprite.setAngle(orientation.getAngle());
			orientationSprites.put(orientation, sprite);
		}
		
		// the anchor is only computed while the stored center offset is still zero
		if(lastScroll.getX() == 0 && lastScroll.getY() == 0){
			// If the stored center comes back as (0,0), this block runs again on every call.
			Position position = vehicle.getDefinition().vehicleCenters.get(vehicle.getOrientation());
			lastScroll.set(position.getX(),position.getY());
			// Both axes subtract half the sprite's width, the height is not used.
			cameraPosition2.set(
					vehicle.getX() + lastScroll.getX()-sprite.getWidth()/2, 
					vehicle.getBaseY() + lastScroll.getY() - sprite.getWidth()/2
					);
		}
		
		// Only the four cardinal orientations get an offset; any other orientation leaves the
		// sprite on the anchor. The distance is 75 + 20 = 95 normally and 75 + 40 = 115 when
		// isClose.
		int newX = 0;
		int newY = 0;

		if(orientation.equals(Orientation.NORTH)){
			newY -= (75 + (isClose?2:1)*20);
		}else if(orientation.equals(Orientation.SOUTH)){
			newY += (75 + (isClose?2:1)*20);
		}else if(orientation.equals(Orientation.WEST)){
			newX -= (75 + (isClose?2:1)*20);
		}else if(orientation.equals(Orientation.EAST)){
			newX += (75 + (isClose?2:1)*20);
		}

		sprite.setPosition(
				cameraPosition2.getX() + newX,
				cameraPosition2.getY() + newY
		);
		
		return sprite;
	}
	
	
	
	
	/**
	 * Returns a task that starts an ambush for the first gang that passes every check, or null
	 * when any global condition rules ambushes out or no gang qualifies.
	 */
	private CallbackParam<CallbackParam<AmbushSession>> createAmbushCallback(final boolean mustBeEnemy){
		
		// The query is fetched lazily and kept, even if a later check returns null.
		if(mapQuery == null)
			mapQuery = getMap().getQuery();
		
		if(MultiplayerManager.getInstance().getActiveGame() != null)
			return null;
		
		if(!getPlayer().getCompanions().isEmpty())
			return null;
		
		
		if(getPlayer().getVehicle2() != null)
			return null;
		
		
		if(PrivabexEngineCoreLoader.getInstance().hasSplash())
			return null;
		

		if(drawableText != null && !drawableText.isFinished())
			return null;

		
		// Blocks ambushes for 5000 ms after the last click in the chat dialog.
		if(currentDialog2 != null && (System.currentTimeMillis() - currentDialog2.getLastClickTime()) < 5000)
			return null;
		
		if(mapQuery.isBlocked())
			return null;
		
		// Locked on the query itself while iterating other gangsters.
		synchronized (mapQuery) {
			for(Gangster otheruk : mapQuery.getOtherGangsters(getPlayer())){
				if(!otheruk.getCompanions().isEmpty())
					return null;
			}
		}
		
		final Map<EnemyGangInstance,AmbushSession> enemyGangs = PrivabexEngineCoreLoader.getInstance().enemyGangs;
		
		synchronized (enemyGangs) {
			
			for(Map.Entry<EnemyGangInstance, AmbushSession> entry : enemyGangs.entrySet()) {
				
				final EnemyGangInstance gang = entry.getKey();
					
				AmbushSession ambushSession = entry.getValue();
				
				if(ambushSession.isEnemy() != mustBeEnemy)
					continue;
					
				if(ambushSession.isReady() == false)
					continue;

				if(!gang.getGang().isActive())
					continue;

				if(ambushSession.isPending())
					continue;
				
				float distance = distanceToGang(gang);
				// Gangs farther than twice the minimap panel width are ignored.
				if(distance > 2 * MiniMap.PANEL_WIDTH)
					continue;
				
				Log.debug(new String(new char[]{'T', (char) (int) Math.abs(105.0), (char) (int) Math.abs(109.0F),
						(char) Math.abs(101), (char) (int) Math.abs(32L), (char) (int) Math.abs(116L),
						(char) Math.abs(111), ' ', 'a', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(100L), ' ',
						(char) Math.abs(97), (char) (int) Math.abs(109L), 'b', (char) (int) Math.abs(117L),
						(char) (int) Math.abs(115.0), (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(114.0), ' ',
						(char) (int) Math.abs(101L), (char) Math.abs(110), (char) (int) Math.abs(101.0F), 'm',
						(char) Math.abs(121), ' ', 'g', 'a', (char) (int) Math.abs(110.0), 'g', (char) Math.abs(32)})
						+ gang + new String(new char[]{' ', 'h', (char) (int) Math.abs(97L), 's',
						(char) (int) Math.abs(32L), (char) Math.abs(98), 'e', 'e', (char) Math.abs(110),
						(char) Math.abs(32), 'r', 'e', (char) (int) Math.abs(97L), 'c', 'h',
						(char) (int) Math.abs(101.0), (char) (int) Math.abs(100.0)}));
							
				return new CallbackParam<CallbackParam<AmbushSession>>() {
					@Override
					public void perform(CallbackParam<AmbushSession> callback) {
						// State may change between building this task and running it, so pending
						// sessions are checked again under the same lock.
						boolean hasAnyRetreating = false;
						
						synchronized (enemyGangs) {
							for(Map.Entry<EnemyGangInstance, AmbushSession> entry : enemyGangs.entrySet()) {
								
								AmbushSession ambushSession = entry.getValue();
								if(ambushSession.isPending()){
									hasAnyRetreating = true;
									break;
								}
							}

							if(hasAnyRetreating){
								Log.info(new String(new char[]{'A', (char) (int) Math.abs(110.0F),
										(char) (int) Math.abs(111.0F), (char) (int) Math.abs(116L),
										(char) Math.abs(104), (char) Math.abs(101), (char) (int) Math.abs(114L),
										(char) (int) Math.abs(32.0), 'a', 'm', 'b', (char) (int) Math.abs(117.0), 's',
										(char) (int) Math.abs(104.0), (char) (int) Math.abs(32.0F),
										(char) (int) Math.abs(119.0), (char) (int) Math.abs(97.0F),
										(char) (int) Math.abs(115L), (char) (int) Math.abs(32.0F),
										(char) (int) Math.abs(115.0), 't', 'a', (char) (int) Math.abs(114.0F),
										(char) Math.abs(116), 'e', (char) (int) Math.abs(100.0),
										(char) (int) Math.abs(32L), (char) (int) Math.abs(119.0),
										(char) (int) Math.abs(104L), 'e', (char) (int) Math.abs(110.0F), ' ',
										(char) (int) Math.abs(116L), (char) Math.abs(114), (char) Math.abs(121),
										(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
										(char) (int) Math.abs(103.0), ' ', (char) (int) Math.abs(116L),
										(char) Math.abs(111), ' ', 's', (char) (int) Math.abs(116L),
										(char) (int) Math.abs(97L), (char) (int) Math.abs(114.0F),
										(char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(97L), 'm',
										(char) Math.abs(98), (char) (int) Math.abs(117.0), (char) (int) Math.abs(115.0),
										(char) (int) Math.abs(104L), (char) Math.abs(44), ' ', 's',
										(char) (int) Math.abs(107.0F), (char) Math.abs(105), 'p',
										(char) (int) Math.abs(112L), (char) (int) Math.abs(105.0F),
										(char) (int) Math.abs(110.0F), 'g'}));
								return;
							}
							
							// This starts the session captured from the outer loop, not one from
							// the loop above. Start happens before the callback, and the callback
							// runs while the enemyGangs lock is held.
							ambushSession.start();
							callback.perform(ambushSession);

							Stats.logResourceDetail(Stats.StatsResource.ENEMYGANG_AMBUSH_STARTED, new StringBuilder(ambushSession.isArmed()
									? new String(new char[]{(char) (int) Math.abs(109.0F), (char) (int) Math.abs(117.0F),
									(char) (int) Math.abs(114.0F), (char) Math.abs(100),
									(char) (int) Math.abs(101L), (char) (int) Math.abs(114L)})
									: new String(new char[]{(char) (int) Math.abs(106.0F), 'a',
									(char) (int) Math.abs(99L), (char) (int) Math.abs(107.0),
									(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
									(char) Math.abs(103)}))
									.append(new String(new char[]{',', (char) Math.abs(32), (char) (int) Math.abs(98L),
									(char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0)}))
									.append(ambushSession.isEnemy()
									? new String(new char[]{(char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L),
									(char) (int) Math.abs(104.0F), (char) (int) Math.abs(105.0F), 'c',
									(char) (int) Math.abs(108L), (char) (int) Math.abs(101.0)})
									: new String(new char[]{(char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0),
									(char) (int) Math.abs(111L), (char) (int) Math.abs(116.0F)})).toString());
						}
						
					}
				};
			}
		}
		
		return null;
	}	

	
	/**
	 * Each run hands inputHandle to the engine's input manager.
	 */
	private NamedTask createVehicleDriveTask() {
		return new NamedTask(new String(new char[]{'D', 'r', (char) Math.abs(105),
				(char) (int) Math.abs(118.0F), (char) (int) Math.abs(101L), (char) Math.abs(32),
				(char) (int) Math.abs(118.0), (char) (int) Math.abs(101L), (char) (int) Math.abs(104.0),
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(99.0), (char) Math.abs(108), 'e', ' ',
				(char) (int) Math.abs(117.0), (char) (int) Math.abs(112.0), (char) (int) Math.abs(100L),
				(char) Math.abs(97), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(115L)})) {
			@Override
			public void run() {
				PrivabexEngineCoreLoader.getEngineRoot().getInputManager().process(inputHandle);
			}
		};
	}

	/**
	 * Moves every collection time so the latest one becomes now while keeping the gaps between
	 * them. Example: times 10000 and 4000 give offsets 0 and 6000, so the new times are now and
	 * now - 6000.
	 */
	private void shiftPropertyOwnership(Profile profile) {
		// With no properties, or none with a positive collection time, this stays at or below 0
		// and nothing is changed.
		long maxHistory = -1;
		
		for (PropertyOwnership property : profile.getProperties())
			maxHistory = Math.max(maxHistory,property.getCollectionTime());
		
		if(maxHistory > 0){

			for (PropertyOwnership property : profile.getProperties()){
				int oldPercentage = property.getPercentage();
				long offset = maxHistory-property.getCollectionTime();
				property.setCollectionTime(System.currentTimeMillis()-offset);
				// The rate is refreshed from the property's current rate on every shift.
				property.setRate(property.getProperty().getRate());		
				
				Log.debug(new String(new char[]{(char) (int) Math.abs(70.0), 'o', (char) (int) Math.abs(114L),
						(char) (int) Math.abs(119.0), (char) (int) Math.abs(97.0F), 'r', (char) (int) Math.abs(100.0),
						'e', (char) Math.abs(100), (char) (int) Math.abs(32L), 'c', (char) Math.abs(111),
						(char) (int) Math.abs(108.0F), (char) Math.abs(108), (char) (int) Math.abs(101.0F),
						(char) (int) Math.abs(99.0), 't', (char) Math.abs(105), 'o', (char) (int) Math.abs(110.0),
						(char) (int) Math.abs(32.0), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
						(char) (int) Math.abs(109.0), (char) Math.abs(101), (char) Math.abs(114),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0F), (char) (int) Math.abs(121.0),
						(char) (int) Math.abs(32L)}) + offset / 1000L + new String(new char[]{(char) (int) Math.abs(32L),
						(char) Math.abs(115), 'e', (char) (int) Math.abs(99.0F), (char) (int) Math.abs(111.0F),
						(char) Math.abs(110), (char) (int) Math.abs(100.0), (char) Math.abs(40),
						(char) (int) Math.abs(115L), (char) (int) Math.abs(41L), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(102.0), 'o', (char) Math.abs(114), (char) (int) Math.abs(32L),
						(char) (int) Math.abs(112L), (char) Math.abs(114), 'o', (char) (int) Math.abs(112L),
						(char) Math.abs(101), (char) (int) Math.abs(114.0F), (char) Math.abs(116),
						(char) (int) Math.abs(121.0), ' ', (char) (int) Math.abs(91.0)}) + property.getProperty()
						+ new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(44.0), ' ',
						(char) Math.abs(115), (char) (int) Math.abs(97.0F), 'v', (char) (int) Math.abs(101L), 'd',
						(char) Math.abs(32), (char) Math.abs(112), (char) Math.abs(114), (char) (int) Math.abs(111L),
						(char) (int) Math.abs(103.0), 'r', (char) Math.abs(101), (char) (int) Math.abs(115.0),
						(char) Math.abs(115), (char) Math.abs(32), (char) Math.abs(119), 'a',
						(char) (int) Math.abs(115L), (char) (int) Math.abs(32.0)}) + oldPercentage
						+ new String(new char[]{(char) Math.abs(37), (char) Math.abs(44), ' ', 'n',
						(char) (int) Math.abs(101L), (char) (int) Math.abs(119.0F), ' ', (char) Math.abs(61),
						(char) (int) Math.abs(32.0F)}) + property.getPercentage() + new String(new char[]{(char) Math.abs(37)}));
			}
			
		}
	}
	
	/**
	 * Both bounds are strict, so angles exactly on an end are outside. playerAngle is not
	 * normalized and must already lie in [0, 360) to match.
	 */
	private boolean isAngleInRange(double playerAngle, float centerAngle, float arcWidth) {
	    float startAngle = centerAngle - arcWidth / 2;
	    float endAngle = centerAngle + arcWidth / 2;
	    
	    // normalize both ends into [0, 360)
	    startAngle = (startAngle % 360 + 360) % 360;
	    endAngle = (endAngle % 360 + 360) % 360;
	    
	    // Example: center 350 with width 40 gives start 330 and end 10, so the wrapping branch is
	    // taken.
	    if (startAngle < endAngle) {
	        return (playerAngle > startAngle && playerAngle < endAngle);
	    } else {
	        // the arc wraps past 0 degrees
	        return playerAngle > startAngle || playerAngle < endAngle;
	    }
	}
	
	public static boolean isFlagSet(){
		return getAudioManager().flag;
	}

	/**
	 * Requires the player to have a vehicle. With setIt it blocks the orientation and returns the
	 * setter's result; otherwise it only clears the block if it matches and always returns false.
	 */
	private boolean updateBlockedOrientation(Orientation orientation, boolean setIt)  {
		boolean isClose = orientation.equals(getPlayer().getVehicle2().getOrientation()) || orientation.equals(getPlayer().getVehicle2().getOrientation().rotate(4));

		boolean result = false;
		
		// For diagonal vehicle orientations the default isClose test is replaced by the two
		// cardinal directions listed.
		if(getPlayer().getVehicle2().getOrientation().equals(Orientation.NORTHEAST)){
			isClose = orientation.equals(Orientation.SOUTH) || orientation.equals(Orientation.WEST);
		}else if(getPlayer().getVehicle2().getOrientation().equals(Orientation.NORTHWEST)){
			isClose = orientation.equals(Orientation.SOUTH) || orientation.equals(Orientation.EAST);
		}else if(getPlayer().getVehicle2().getOrientation().equals(Orientation.SOUTHEAST)){
			isClose = orientation.equals(Orientation.NORTH) || orientation.equals(Orientation.WEST);
		}else if(getPlayer().getVehicle2().getOrientation().equals(Orientation.SOUTHWEST)){
			isClose = orientation.equals(Orientation.NORTH) || orientation.equals(Orientation.EAST);
		}
		
		if(isClose || getPlayer().getVehicle2().canTurnTo(orientation)){
			if(setIt){
				// Setting the same orientation again is skipped, so result stays false.
				if(!orientation.equals(getPlayer().getBlockedOrientation()))
					result = getPlayer().setBlockedOrientation(orientation);
			}else{
				if(orientation.equals(getPlayer().getBlockedOrientation()))
					getPlayer().setBlockedOrientation(null);
			}
		}
		
		return result;
	}
	
	private ICanvas canvas;
	
	private FontDrawable drawableText;

	private privabex.engine.client.drawer.BannerPanel banner;
	private MapInstanceAbstract.MapQueryAbstract mapQuery;
	
	private long lastTime;

	private ChatInputDialog currentDialog2;
	privabex.engine.client.drawer.BottomToggleBar bottomBar;
	private NamedTask[] entities;
	private Position lastPosition;
	private boolean dirty;
}
