package privabex.engine.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.RemotePedestrianInfo;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.Enemy;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Police;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.player.RemoteEnemyPolice;
import privabex.engine.client.player.RemotePedestrian;
import privabex.engine.client.player.RemotePlayerAbstract;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianA;
import privabex.engine.client.player.pedestrian.LowerClassPedestrianC;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.collection.RandomPicker;

/**
 * Keeps remote placeholders for server-sent pedestrians, enemies and police in step with each
 * update batch.
 */
public class MultiplayerManager
{
	private long									lastUpdateTime;
	private ConfirmDialog							dialog2;
	private MapInstanceAbstract.MapQueryAbstract	mapQuery;

	/**
	 * Creates the remote placeholders for new pedestrians and updates the position, state and route of known ones.
	 * 
	 * @param pedestrians_st
	 * @param first
	 * @param mapScreen
	 */
	private void updateRemotePedestrians(Set<RemotePedestrianInfo> pedestrians_st, boolean first, MapScreen mapScreen)
	{
		MapInstanceAbstract mapInstance_st = mapScreen.getMapInstance();
		Rectangle screenRect = PrivabexEngineCoreLoader.getInstance().getViewportRectangle();
		AbstractPlayer player = mapScreen.getPlayer();
		// The map query is taken once from the first map instance seen. This method never replaces
		// it afterwards.
		if (mapQuery == null)
		{
			mapQuery = mapInstance_st.getMapQuery();
		}
		// Only the first batch of an update can set this flag. It is set when the gap to
		// lastUpdateTime is over 2000 ms in either direction, or when the local player is moving
		// or in a vehicle. While it is set, stationary placeholders are not snapped, and on-screen
		// placeholders that already have a route keep it.
		boolean longTimeWarning = first && (Math.abs(lastUpdateTime - System.currentTimeMillis()) > 2000L || player.isMoving() || player.isInVehicle());
		//make/reset placeholder remote players and/or update movements
		for (RemotePedestrianInfo pedestrian : pedestrians_st)
		{
			// A rounded position of 0/0 counts as no position, so a value such as (0.4, 0.3) is
			// also skipped. The pedestrian gets no creation, move or route in this pass, only a
			// warning.
			if (pedestrian.getCharacter().getPosition().getRoundedX() == 0 && pedestrian.getCharacter().getPosition().getRoundedY() == 0)
			{
				char[] skipPrefixChars = {(char) Math.abs(83), (char) Math.abs(107), (char) Math.abs(105), 'p', (char) Math.abs(112),
						'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0), ' ', 'p',
						(char) (int) Math.abs(101.0), 'd', 'e', (char) Math.abs(115), (char) (int) Math.abs(116L),
						(char) (int) Math.abs(114L), 'i', (char) Math.abs(97), (char) Math.abs(110),
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), 'd', 'd', '/',
						(char) (int) Math.abs(117L), (char) (int) Math.abs(112.0), (char) Math.abs(100),
						(char) (int) Math.abs(97.0), (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L), 'r',
						(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F), (char) Math.abs(101),
						(char) Math.abs(100), 'e', (char) Math.abs(115), (char) (int) Math.abs(116L),
						(char) Math.abs(114), 'i', 'a', (char) (int) Math.abs(110.0), ' ', '['};
				char[] skipSuffixChars = {(char) (int) Math.abs(93L), (char) Math.abs(32), (char) (int) Math.abs(98L), 'e', 'c',
						(char) Math.abs(97), (char) (int) Math.abs(117.0F), (char) Math.abs(115), 'e', ' ',
						(char) (int) Math.abs(112.0), (char) (int) Math.abs(111L), 's', (char) (int) Math.abs(105.0),
						(char) (int) Math.abs(116L), 'i', 'o', 'n', (char) (int) Math.abs(32.0F),
						(char) (int) Math.abs(105.0F), 's', ' ', (char) Math.abs(48), (char) (int) Math.abs(47.0F), '0'};
				Log.warn(new String(skipPrefixChars) + String.valueOf(pedestrian.getCharacter()) + new String(skipSuffixChars));
				continue;
			}
			RemotePlayerAbstract remotePlayerAbstract = (RemotePlayerAbstract) mapInstance_st.getRemotePlayers().get(pedestrian.getId());
			// This uses the placeholder's bounds from before this pass moves it. A pedestrian seen
			// for the first time always counts as off screen.
			boolean onScreen = remotePlayerAbstract != null && screenRect.intersectsRectangle(remotePlayerAbstract.getBounds());
			boolean added = false;
			if (remotePlayerAbstract == null)
			{
				try
				{
					char[] markerChars = {(char) (int) Math.abs(112.0F), (char) (int) Math.abs(101.0F), 'd',
							(char) (int) Math.abs(101.0), 's', (char) Math.abs(116), (char) Math.abs(114),
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F)};
					// A skin containing this marker makes a RemotePedestrian. Every other skin
					// goes to the enemy or police branch below.
					if (pedestrian.getCharacter().getSkin().indexOf(new String(markerChars)) >= 0)
					{
						// With offline access, a skin outside its skin group's list is swapped for
						// a random member of that list. A skin group without an entry in the map
						// fails on the contains call and ends up in the catch below.
						if (MapScreen.hasOfflineAccess() && pedestrian.getSkinGroup() != null)
						{
							List<String> lowerClassSkins = (List<String>) mapInstance_st.getPedestrianSkins().get(pedestrian.getSkinGroup());
							if (!lowerClassSkins.contains(pedestrian.getCharacter().getSkin()))
							{
								pedestrian.getCharacter().setSkin((new RandomPicker<String>().randomItem(lowerClassSkins)));
							}
						}
						// This check runs after the swap. A skin still equal to
						// LowerClassPedestrianA's type is reported along with its group data and
						// then replaced by LowerClassPedestrianC's type.
						if (MapScreen.hasOfflineAccess() && pedestrian.getCharacter().getSkin().equals(LowerClassPedestrianA.typeName))
						{
							StringBuilder builder = new StringBuilder();
							char[] introChars = {'T', 'r', (char) (int) Math.abs(121.0), 'i', 'n',
									(char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
									(char) (int) Math.abs(116L), (char) Math.abs(111), (char) (int) Math.abs(32L),
									(char) (int) Math.abs(117L), (char) (int) Math.abs(115.0),
									(char) (int) Math.abs(101.0), ' ', 'p', (char) Math.abs(101), (char) Math.abs(100),
									'e', 's', (char) (int) Math.abs(116.0), 'r', 'i', 'a', (char) (int) Math.abs(110.0),
									(char) Math.abs(49), (char) (int) Math.abs(32L), (char) Math.abs(115), 'p',
									(char) Math.abs(114), (char) Math.abs(105), 't', (char) (int) Math.abs(101.0F), ' ',
									(char) (int) Math.abs(111.0), 'n', ' ', (char) (int) Math.abs(109L),
									(char) (int) Math.abs(111L), (char) Math.abs(98), (char) Math.abs(105), 'l',
									(char) Math.abs(101), (char) (int) Math.abs(44.0F), (char) Math.abs(32),
									(char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L), (char) Math.abs(118),
									(char) (int) Math.abs(101.0F), (char) (int) Math.abs(108L), ' ', '=', ' '};
							builder.append(new String(introChars)).append(pedestrian.getSkinGroup());
							char[] middleChars = new char[32];
							middleChars[0] = ',';
							middleChars[1] = (char) Math.abs(32);
							middleChars[2] = (char) (int) Math.abs(108L);
							middleChars[3] = (char) (int) Math.abs(111L);
							middleChars[4] = (char) (int) Math.abs(97L);
							middleChars[5] = (char) (int) Math.abs(100L);
							middleChars[6] = (char) (int) Math.abs(101.0F);
							middleChars[7] = (char) (int) Math.abs(100.0F);
							middleChars[8] = (char) Math.abs(32);
							middleChars[9] = (char) (int) Math.abs(99.0);
							middleChars[10] = (char) (int) Math.abs(111L);
							middleChars[11] = (char) Math.abs(110);
							middleChars[12] = 't';
							middleChars[13] = 'a';
							middleChars[14] = (char) (int) Math.abs(105.0F);
							middleChars[15] = (char) (int) Math.abs(110.0F);
							middleChars[16] = (char) (int) Math.abs(115.0F);
							middleChars[17] = ' ';
							middleChars[18] = (char) (int) Math.abs(112.0);
							middleChars[19] = (char) (int) Math.abs(101.0);
							middleChars[20] = (char) (int) Math.abs(100L);
							middleChars[21] = 'e';
							middleChars[22] = 's';
							middleChars[23] = (char) Math.abs(116);
							middleChars[24] = 'r';
							middleChars[25] = 'i';
							middleChars[26] = (char) (int) Math.abs(97.0);
							middleChars[27] = (char) (int) Math.abs(110L);
							middleChars[28] = (char) (int) Math.abs(49L);
							middleChars[29] = (char) (int) Math.abs(32.0F);
							middleChars[30] = '=';
							middleChars[31] = ' ';
							builder.append(new String(middleChars));
							Object containsValue;
							// With no skin group there is nothing to look up, so a fixed
							// placeholder is written into the report instead.
							if (pedestrian.getSkinGroup() != null)
							{
								containsValue = ((List<String>) mapInstance_st.getPedestrianSkins().get(pedestrian.getSkinGroup())).contains(LowerClassPedestrianA.typeName);
							}
							else
							{
								char[] dashChars = {(char) Math.abs(45)};
								containsValue = new String(dashChars);
							}
							builder.append(containsValue);
							char[] tailChars = new char[11];
							tailChars[0] = (char) (int) Math.abs(44L);
							tailChars[1] = ' ';
							tailChars[2] = 'l';
							tailChars[3] = (char) Math.abs(111);
							tailChars[4] = 'a';
							tailChars[5] = (char) Math.abs(100);
							tailChars[6] = 'e';
							tailChars[7] = (char) (int) Math.abs(100L);
							tailChars[8] = ' ';
							tailChars[9] = (char) (int) Math.abs(61.0F);
							tailChars[10] = ' ';
							builder.append(new String(tailChars));
							Object skinsValue;
							if (pedestrian.getSkinGroup() != null)
							{
								skinsValue = mapInstance_st.getPedestrianSkins().get(pedestrian.getSkinGroup());
							}
							else
							{
								char[] dashChars = {(char) Math.abs(45)};
								skinsValue = new String(dashChars);
							}
							String message = builder.append(skinsValue).toString();
							MapScreen.logException(new RuntimeException(message));
							pedestrian.getCharacter().setSkin(LowerClassPedestrianC.typeName);
						}
						remotePlayerAbstract = new RemotePedestrian(pedestrian.getCharacter(), pedestrian.getDirection(), pedestrian.getSpeed(), pedestrian.getSkinGroup(), mapInstance_st);
					}
					else
					{
						char[] otherMarkerChars = {(char) (int) Math.abs(112.0), (char) (int) Math.abs(111.0), 'l',
								(char) Math.abs(105), (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101L),
								(char) (int) Math.abs(111.0F), (char) (int) Math.abs(102L), 'f', 'i', 'c',
								(char) (int) Math.abs(101.0F), 'r'};
						// Every non-pedestrian character must be an Enemy, because both
						// constructors below cast to it. This flag picks between the police and
						// plain enemy placeholder.
						boolean createPolice = pedestrian.getCharacter().getSkin().indexOf(new String(otherMarkerChars)) >= 0;
						if (createPolice && MapScreen.hasOfflineAccess())
						{
							Map<WeaponType, ArrayList<String>> policeModelToUse = mapInstance_st.getPoliceSkins();
							// With offline access, a police skin missing from the list for its
							// weapon type is logged with the number of known weapon types. It is
							// then replaced by a random skin from that weapon type's list.
							if (policeModelToUse.get(pedestrian.getCharacter().getWeaponType()) == null || !policeModelToUse.get(pedestrian.getCharacter().getWeaponType()).contains(pedestrian.getCharacter().getSkin()))
							{
								char[] introChars = {(char) (int) Math.abs(67.0F), (char) (int) Math.abs(108.0),
										(char) (int) Math.abs(105L), (char) (int) Math.abs(101.0),
										(char) (int) Math.abs(110.0F), (char) (int) Math.abs(116L), (char) Math.abs(32),
										(char) Math.abs(100), (char) (int) Math.abs(111.0F), 'e', 's', ' ',
										(char) (int) Math.abs(110.0F), (char) (int) Math.abs(111L),
										(char) (int) Math.abs(116L), (char) Math.abs(32), (char) Math.abs(104), 'a',
										'v', 'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L),
										(char) Math.abs(111), (char) (int) Math.abs(108.0), 'i', (char) Math.abs(99),
										(char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), 's', 'p', 'r',
										(char) (int) Math.abs(105.0), (char) (int) Math.abs(116.0F), 'e',
										(char) (int) Math.abs(32.0), '('};
								String skin = pedestrian.getCharacter().getSkin();
								char[] separatorChars = {(char) (int) Math.abs(47.0F)};
								String weaponType = String.valueOf(pedestrian.getCharacter().getWeaponType());
								char[] middleChars = {')', (char) Math.abs(32), (char) (int) Math.abs(102L),
										(char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(109.0), ' ',
										(char) Math.abs(114), (char) (int) Math.abs(101L), (char) Math.abs(109),
										(char) (int) Math.abs(111L), (char) Math.abs(116), 'e', ' ', 'p',
										(char) (int) Math.abs(108L), (char) (int) Math.abs(97.0),
										(char) (int) Math.abs(121.0F), (char) Math.abs(101), 'r',
										(char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F), 's',
										(char) (int) Math.abs(119.0F), (char) (int) Math.abs(97L), 'p',
										(char) Math.abs(112), (char) (int) Math.abs(105L), (char) Math.abs(110),
										(char) Math.abs(103), (char) (int) Math.abs(32.0F), 'f',
										(char) (int) Math.abs(111.0F), 'r', ' ', (char) (int) Math.abs(111L),
										(char) (int) Math.abs(110L), 'e', (char) (int) Math.abs(32.0F), 'o',
										(char) (int) Math.abs(102L), (char) (int) Math.abs(32.0F), (char) Math.abs(116),
										(char) (int) Math.abs(104.0F), (char) (int) Math.abs(101L), (char) Math.abs(32),
										(char) (int) Math.abs(108.0), (char) (int) Math.abs(111L), 'a',
										(char) (int) Math.abs(100L), (char) (int) Math.abs(101.0), (char) Math.abs(100),
										(char) (int) Math.abs(32L), (char) Math.abs(111), (char) (int) Math.abs(110L),
										(char) (int) Math.abs(101.0F), (char) Math.abs(115),
										(char) (int) Math.abs(32.0F), (char) (int) Math.abs(40L)};
								int size = policeModelToUse.size();
								char[] closingChars = {(char) (int) Math.abs(41.0F)};
								Log.error(new String(introChars) + skin + new String(separatorChars) + weaponType + new String(middleChars) + size + new String(closingChars));
								pedestrian.getCharacter().setSkin((new RandomPicker<String>().randomItem(policeModelToUse.get(pedestrian.getCharacter().getWeaponType()))));
							}
						}
						if (!createPolice)
							remotePlayerAbstract = new RemoteEnemy(mapInstance_st, (Enemy) pedestrian.getCharacter(), pedestrian.getDirection(), pedestrian.getSpeed(), ((Enemy) pedestrian.getCharacter()).getHome(), ((Enemy) pedestrian.getCharacter()).getHomeDirection());
						else
							remotePlayerAbstract = new RemoteEnemyPolice(mapInstance_st, (Enemy) pedestrian.getCharacter(), pedestrian.getDirection(), pedestrian.getSpeed(), ((Enemy) pedestrian.getCharacter()).getHome(), ((Enemy) pedestrian.getCharacter()).getHomeDirection());
					}
					mapInstance_st.addRemotePlayer(remotePlayerAbstract);
					// A newly added placeholder skips the vehicle seating step below for this
					// pass.
					added = true;
				}
				catch (Exception e)
				{
					char[] prefixChars = {'E', (char) (int) Math.abs(114L), 'r', 'o', 'r', (char) Math.abs(32),
							(char) (int) Math.abs(97.0F), 'd', (char) (int) Math.abs(100.0F), 'i',
							(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), (char) (int) Math.abs(32L),
							'p', (char) Math.abs(101), (char) Math.abs(100), 'e', 's', 't',
							(char) (int) Math.abs(114.0), 'i', (char) Math.abs(97), (char) (int) Math.abs(110.0F), ' ',
							'['};
					char[] middleChars = {']', ',', ' ', (char) (int) Math.abs(98L), (char) (int) Math.abs(97.0F),
							(char) (int) Math.abs(115.0F), 'e', (char) (int) Math.abs(32.0F), 'c', 'h',
							(char) (int) Math.abs(97L), (char) Math.abs(114), (char) (int) Math.abs(97.0), 'c',
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0), (char) Math.abs(114),
							(char) (int) Math.abs(32.0), '=', (char) (int) Math.abs(32.0)};
					char[] suffixChars = new char[0];
					// Any creation failure, including a failed Enemy cast, is rethrown with the
					// pedestrian and character attached. This ends the whole call, so the
					// remaining pedestrians in the set are not processed.
					throw new RuntimeException(new String(prefixChars) + String.valueOf(pedestrian) + new String(middleChars) + String.valueOf(pedestrian.getCharacter()) + new String(suffixChars), e);
				}
			}
			else if (pedestrian.getCharacter().getVehicle() == null) //if place holder in car - no manual movement
			{
				try
				{
					if (remotePlayerAbstract instanceof RemoteEnemy)
					{
						Position enemyHome = ((Enemy) pedestrian.getCharacter()).getHome();
						((Enemy) pedestrian.getCharacter()).setHome(enemyHome);
						Position homeBecauseNewInfoReceivedPos = ((Enemy) pedestrian.getCharacter()).getHome();
						//pretty much means if they're AT home.
						if (homeBecauseNewInfoReceivedPos.equals(new Position(remotePlayerAbstract.getX(), remotePlayerAbstract.getY())))
						{
							remotePlayerAbstract.turnTo(pedestrian.getCharacter().getDirection());
						}
						remotePlayerAbstract.getAttributes().update((pedestrian.getCharacter()).getAttributes());
					}
					char[] prefixChars = {'p', 'o', (char) (int) Math.abs(108.0), 'i', (char) (int) Math.abs(99L),
							(char) (int) Math.abs(101L), (char) (int) Math.abs(111L), 'f',
							(char) (int) Math.abs(102.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(101L), (char) Math.abs(114)};
					// A police-skinned placeholder with no targets, not finishing an arrest, and
					// more than 250 away from the reported position jumps straight there. This
					// only happens while the local player is not arrested. Otherwise it would have
					// to walk that distance.
					if (remotePlayerAbstract.getSkin().startsWith(new String(prefixChars)) && remotePlayerAbstract.getTargets().isEmpty() && !(remotePlayerAbstract.getCurrentRoute() instanceof Police.RouteArrestCompleting) && !player.isArrested() && remotePlayerAbstract.distanceTo(pedestrian.getCharacter().getPosition()) > 250)
					{
						remotePlayerAbstract.setX(pedestrian.getCharacter().getPosition().getRoundedX());
						remotePlayerAbstract.setY(pedestrian.getCharacter().getPosition().getRoundedY());
					}
					//off screen and the new position is off screen as well: jump there directly
					else if (!onScreen && !screenRect.intersectsRectangle(new Rectangle(pedestrian.getCharacter().getPosition().getRoundedX(), pedestrian.getCharacter().getPosition().getRoundedY(), remotePlayerAbstract.getWidth(), remotePlayerAbstract.getHeight())))
					{
						remotePlayerAbstract.setX(pedestrian.getCharacter().getPosition().getRoundedX());
						remotePlayerAbstract.setY(pedestrian.getCharacter().getPosition().getRoundedY());
					}
					else if (!longTimeWarning && !remotePlayerAbstract.isMoving())
					{
						remotePlayerAbstract.setX(pedestrian.getCharacter().getPosition().getRoundedX());
						remotePlayerAbstract.setY(pedestrian.getCharacter().getPosition().getRoundedY());
					}
					// Manual control is always the opposite of the AI flag, so it is set again on
					// every update.
					remotePlayerAbstract.setManualControl(!pedestrian.isAiControlled());
				}
				catch (Exception e)
				{
					char[] prefixChars = {(char) (int) Math.abs(69.0), 'r', (char) (int) Math.abs(114L),
							(char) Math.abs(111), 'r', (char) (int) Math.abs(32.0F), 'u', 'p',
							(char) (int) Math.abs(100.0), (char) (int) Math.abs(97L), 't',
							(char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0), (char) Math.abs(103), ' ',
							(char) (int) Math.abs(112L), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F), 's',
							(char) (int) Math.abs(116.0F), (char) (int) Math.abs(114.0),
							(char) (int) Math.abs(105.0F), (char) (int) Math.abs(97.0), 'n', (char) Math.abs(32),
							'['};
					char[] suffixChars = {(char) (int) Math.abs(93.0F)};
					throw new RuntimeException(new String(prefixChars) + String.valueOf(remotePlayerAbstract) + new String(suffixChars), e);
				}
			}
			// These fields are copied on every pass, including the one that creates the
			// placeholder.
			if (remotePlayerAbstract instanceof RemotePedestrian)
			{
				((RemotePedestrian) remotePlayerAbstract).setKills(pedestrian.getKills());
				((RemotePedestrian) remotePlayerAbstract).setHidden(pedestrian.isHidden());
				((RemotePedestrian) remotePlayerAbstract).setWantsDrive(pedestrian.wantsDrive());
				((RemotePedestrian) remotePlayerAbstract).setTargetId(pedestrian.getTargetId());
				((RemotePedestrian) remotePlayerAbstract).setFinished(pedestrian.isFinished());
			}
			if (!added)
			{
				// Seating is only synced for placeholders that already existed. 0L is passed when
				// the pedestrian has no vehicle.
				seatPlayerInVehicle(pedestrian.getCharacter().getVehicle() != null ? pedestrian.getCharacter().getVehicle().getId() : 0L, null, pedestrian.getId(), pedestrian.getCharacter().getSeatPosition(), new ValueHolder<>(remotePlayerAbstract));
			}
			// Routes are only applied to placeholders on foot. A placeholder completing an arrest
			// keeps its current route.
			if (pedestrian.getCharacter().getVehicle() == null && !(remotePlayerAbstract.getCurrentRoute() instanceof Police.RouteArrestCompleting))
			{
				//server sent a route to follow
				if (pedestrian.getRouteId() != null && pedestrian.getRouteProgress() > 0)
				{
					try
					{
						// A route is skipped only when the placeholder is on screen, this is a
						// long-gap first batch and it already has a route. In every other case the
						// server route is applied.
						if (!onScreen || !longTimeWarning || remotePlayerAbstract.getCurrentRoute() == null)
						{
							List<Route.WayPoint> waypoints = mapScreen.getMapInstance().getRoute(pedestrian.getRouteId()).getWaypoints();
							Route curRoute = new Route(waypoints);
							if (pedestrian.isRouteReversed())
								Collections.reverse(curRoute.getWaypoints());
							// The viewport is passed only after a long gap, and null otherwise. A
							// null result leaves the current route in place.
							Route modifiedRoute = adjustRoute(remotePlayerAbstract, curRoute, pedestrian.getRouteId(), pedestrian.getCharacter().getPosition().getRoundedX(), pedestrian.getCharacter().getPosition().getRoundedY(),
									pedestrian.getRouteProgress(), longTimeWarning ? screenRect : null);
							if (modifiedRoute != null)
								remotePlayerAbstract.setRouteTarget(modifiedRoute);
						}
					}
					catch (Exception e)
					{
						char[] prefixChars = {(char) (int) Math.abs(69L), 'r', 'r', (char) (int) Math.abs(111L), 'r',
								(char) Math.abs(32), (char) Math.abs(117), (char) (int) Math.abs(112.0F),
								(char) Math.abs(100), (char) (int) Math.abs(97.0), (char) Math.abs(116), 'i',
								(char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F),
								(char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F), 'e',
								(char) (int) Math.abs(100L), (char) (int) Math.abs(101L), 's', 't',
								(char) (int) Math.abs(114L), (char) (int) Math.abs(105.0), 'a', 'n',
								(char) Math.abs(32), 'r', 'o', (char) (int) Math.abs(117L),
								(char) (int) Math.abs(116.0), (char) (int) Math.abs(101.0F), ' ',
								(char) (int) Math.abs(102.0), (char) (int) Math.abs(111L),
								(char) (int) Math.abs(114.0F), ' ', (char) Math.abs(91)};
						char[] suffixChars = {(char) (int) Math.abs(93L)};
						// Like the creation errors, a failed route lookup or adjustment ends the
						// whole call for the rest of the set.
						throw new RuntimeException(new String(prefixChars) + String.valueOf(remotePlayerAbstract) + new String(suffixChars), e);
					}
				}
				else if (pedestrian.getRoute2() != null)
				{
					remotePlayerAbstract.setRoute2(pedestrian.getRoute2());
				}
				else if (!remotePlayerAbstract.isFollowingRoute())
				{
					// Only RouteFollower placeholders can pick their own route. Others are
					// reported without throwing, so the loop continues.
					if (remotePlayerAbstract instanceof RemotePlayerAbstract.RouteFollower)
					{
						((RemotePlayerAbstract.RouteFollower) remotePlayerAbstract).followRoute();
					}
					else
					{
						char[] prefixChars = {(char) (int) Math.abs(112L), (char) Math.abs(101), (char) (int) Math.abs(100.0F),
								(char) (int) Math.abs(101L), (char) (int) Math.abs(115L), (char) Math.abs(116), 'r',
								'i', (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0),
								(char) (int) Math.abs(32.0), (char) Math.abs(117), 'p', 'd', 'a', (char) Math.abs(116),
								'e', (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L),
								(char) (int) Math.abs(115.0F), ' ', (char) (int) Math.abs(110.0F), 'o', 't',
								(char) (int) Math.abs(32.0), (char) (int) Math.abs(102L), (char) Math.abs(111), 'r',
								(char) (int) Math.abs(32.0), 'a', ' ', (char) (int) Math.abs(114.0F),
								(char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L),
								(char) (int) Math.abs(116.0F), (char) Math.abs(101), (char) (int) Math.abs(32.0F),
								(char) (int) Math.abs(119.0F), 'a', (char) (int) Math.abs(108.0F), 'k', 'e', 'r',
								(char) Math.abs(32), (char) (int) Math.abs(91.0F)};
						char[] suffixChars = {(char) (int) Math.abs(93L)};
						MapScreen.logException(new RuntimeException(new String(prefixChars) + String.valueOf(remotePlayerAbstract) + new String(suffixChars)));
					}
				}
			}
		}
	}
}
