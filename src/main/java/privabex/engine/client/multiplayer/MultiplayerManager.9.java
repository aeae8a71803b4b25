package privabex.engine.client.multiplayer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.ProductType;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.TargetInfo;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.Orientation;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealAbort;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealAbortBusy;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealBuyFinalize;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealBuyRequestFromBuyer;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealCompletedUpdateTradeBalances;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealParticipantMessage;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealSellResponseFromSeller;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealStartAcceptFromSeller;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealStartPositionReached;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealStartRejectFromSeller;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer.DealStartRequestFromBuyer;
import privabex.engine.client.domain2.PlayerRouteState;
import privabex.engine.client.tasks.FramedWindow;
import privabex.engine.client.tasks.Widget;
import privabex.engine.client.tasks.WindowManager;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.comet.CometMessageSender;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.HumanPlayer;
import privabex.engine.client.player.MultiplayerRemotePlayer;
import privabex.engine.client.ui.dialog.AcceptDeclineDialog;
import privabex.engine.client.ui.dialog.ConfirmDialog;
import privabex.engine.client.ui.dialog.MessageDialog;
import privabex.engine.client.ui.dialog.TimedDialog;
import privabex.engine.client.ui.dialog.mission.MissionCountdown;
import privabex.engine.client.ui.dialog.mission.choice.ActionPanel;
import privabex.engine.client.ui.dialog.mission.choice.ChoiceDialog;
import privabex.engine.client.ui.dialog2.layout.TextElement;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.Stats;

public class MultiplayerManager
{
	/**
	 * Single shared instance, created when the class loads.
	 */
	private static MultiplayerManager instance = new MultiplayerManager();

	volatile private DealKey dealWatcher;
	volatile private String sessionId;
	
	volatile private boolean ready;
	volatile private FramedWindow connection;
	/**
	 * The deal in progress, or null when none is open. Deal callbacks check it for null before
	 * acting because they can run after a cancel.
	 */
	volatile private PlayerRouteState activeDeal;
	volatile private MultiplayerMission activeGame;
	volatile private MultiplayerMission pendingSession;
		
	volatile private MissionCountdown dialog;
	private MapInstanceAbstract.MapQueryAbstract mapQuery3;

	private long lastUpdateTime;
	private Set<Long> assistIds=new HashSet<Long>();
	Set<Long> killedIds = new HashSet<Long>();
	private MapInstanceAbstract.MapQueryAbstract mapQuery4;

	private AcceptDeclineDialog confirmDialog;
	private MessageDialog waitDialog;	
	private MessageDialog alertDialog;	
	private ChoiceDialog statusDialog;
	private ConfirmDialog dialog2;
	private ActionPanel notificationDialog;
	private String localName;
	private Set<MultiplayerMission> sessions;
	
	
	// Handles one incoming message from the other party of a player-to-player deal.
	private void handleDealMessage(final DealParticipantMessage message)
	{	
		Log.debug(new String(new char[]{(char) (int) Math.abs(72L), (char) (int) Math.abs(97.0F),
                (char) (int) Math.abs(110.0), (char) Math.abs(100), 'l', (char) Math.abs(105), (char) Math.abs(110),
                (char) Math.abs(103), (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0), (char) Math.abs(101),
                (char) Math.abs(97), (char) Math.abs(108), ' ', (char) (int) Math.abs(114.0F),
                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97.0F), 't', 'e',
                'd', (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0F), (char) Math.abs(101),
                (char) (int) Math.abs(115L), (char) Math.abs(115), 'a', 'g', 'e', (char) Math.abs(58),
                (char) Math.abs(32), (char) (int) Math.abs(91.0F)}) + message
                + new String(new char[]{(char) (int) Math.abs(93.0)}));
		
		
		HumanPlayer player = MapScreen.getInstance().getPlayer();
		MapInstanceAbstract mapInstance = MapScreen.getInstance().getMap();

		
		// Messages naming a different other party than the local player are dropped without reply.
		if(message.getOtherPartyId() != player.getEntityId())
		{
			return;
		}
		
		
		// With no open deal, only DealStartRequestFromBuyer can open one. Any other deal message
		// is logged and dropped.
		if(activeDeal == null && !(message instanceof DealStartRequestFromBuyer))
		{
			Log.debug(new String(new char[]{'G', (char) (int) Math.abs(111.0), 't', (char) Math.abs(32), 'd', 'e',
                    (char) Math.abs(97), 'l', (char) (int) Math.abs(32L), (char) Math.abs(114), 'e',
                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F), 'e', 'd',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(109.0F), 'e', (char) Math.abs(115),
                    (char) (int) Math.abs(115L), 'a', (char) (int) Math.abs(103.0F), (char) (int) Math.abs(101L), ' ',
                    (char) (int) Math.abs(98.0), (char) Math.abs(117), (char) (int) Math.abs(116.0F), ' ',
                    (char) (int) Math.abs(110L), (char) Math.abs(111), ' ', (char) Math.abs(100),
                    (char) (int) Math.abs(101L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(32L), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(32.0F), 'p', (char) (int) Math.abs(114L), (char) (int) Math.abs(111L),
                    (char) (int) Math.abs(103L), (char) (int) Math.abs(114L), 'e', (char) Math.abs(115),
                    (char) (int) Math.abs(115L), (char) Math.abs(44), (char) (int) Math.abs(32.0), (char) Math.abs(105),
                    (char) (int) Math.abs(103L), 'n', (char) (int) Math.abs(111L), 'r', 'i',
                    (char) (int) Math.abs(110.0F), 'g'}));
			return;
		}
		else if(activeDeal != null && message.getDealId() != activeDeal.getCreatedTime())
		{
			// A message for a different deal arrived while one is open. If its sender matches the
			// open deal's getExpiryTime() value, the open deal is cancelled and the new message is
			// handled as a fresh start. Any other sender gets a DealAbortBusy for its own deal id,
			// and the open deal is left untouched.
			if(activeDeal.getExpiryTime() == ((CometMessagePlayer) message).getMultiplayerId())
			{
				cancelDeal(true);
			}
			else
			{
				CometMessageSender.getInstance().sendMessage(new DealAbortBusy(((CometMessagePlayer) message).getMultiplayerId(),message.getDealId()));
				return;
			}
		}else
		{
			// This branch covers a start request with no open deal and every message of the open
			// deal. Each time, the deal ends if the local player is drawing or armed. If the map
			// is idle, the sender is told this side is busy.
			if(player.isDrawing() || player.isArmed())
			{
				abortDeal();
				return;
			}
			if(PrivabexEngineCoreLoader.getInstance().isMapIdle())
			{
				CometMessageSender.getInstance().sendMessage(new DealAbortBusy(((CometMessagePlayer) message).getMultiplayerId(),message.getDealId()));
				return;				
			}
		}
		
		// The remote player is looked up by the sender's multiplayer id, and the handler cannot
		// continue without it.
		final MultiplayerRemotePlayer remotePlayer = (MultiplayerRemotePlayer) mapInstance.getPlayersById().get(((CometMessagePlayer) message).getMultiplayerId());
				
		if(remotePlayer == null)
		{
			throw new IllegalStateException(new String(new char[]{'O', (char) Math.abs(116),
                    (char) (int) Math.abs(104.0F), (char) Math.abs(101), (char) (int) Math.abs(114L), ' ',
                    (char) Math.abs(112), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(114.0), 't',
                    (char) (int) Math.abs(121L), (char) (int) Math.abs(32L), 'i', (char) (int) Math.abs(110.0F),
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(100.0), 'e', 'a', 'l',
                    (char) (int) Math.abs(32.0F), (char) Math.abs(110), (char) (int) Math.abs(111.0),
                    (char) (int) Math.abs(116.0F), ' ', (char) Math.abs(102), 'o', (char) (int) Math.abs(117L),
                    (char) (int) Math.abs(110.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32.0), 'a', 'm',
                    (char) (int) Math.abs(111L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0F), ' ',
                    (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0), 'm', 'o', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101L), ' ', 'p', (char) (int) Math.abs(108.0F), 'a', (char) Math.abs(121),
                    (char) (int) Math.abs(101.0), (char) Math.abs(114), 's', (char) Math.abs(32),
                    (char) (int) Math.abs(40.0)}) + activeDeal.getExpiryTime() + new String(new char[]{(char) (int) Math.abs(41L)})); 
		}
		
		TargetInfo target;
		// The profile link points at the current session's end target only when that target is
		// this remote player. Otherwise it points at the remote player's own mission start target.
		if(getCurrentSession() == null || getCurrentSession().getEndTarget().getPlayerId() != remotePlayer.getEntityId())
		{
			target = remotePlayer.getMission().getStartTarget();
		}
		else
		{
			target = getCurrentSession().getEndTarget();
		}
		
		final TextElement.TextProfileLink profileLink = new TextElement.TextProfileLink(target);
		
		if(activeDeal != null)
		{
			// Each message of an open deal stamps the deal's departure time with the current time.
			activeDeal.setDepartureTime(System.currentTimeMillis());
		}
		
		if(message instanceof DealStartRequestFromBuyer)
		{
		    final long dealId = ((DealStartRequestFromBuyer) message).getDealId();

		    final Position requestedPosition = ((DealStartRequestFromBuyer) message).getRequestedSellerPosition();
		    
		    if(player.getProfile().getCash() < 100)
		    {
	            Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(101.0F),
                        (char) (int) Math.abs(108.0F), (char) Math.abs(108), (char) (int) Math.abs(101.0F), 'r',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(111L),
                        (char) (int) Math.abs(101.0), (char) Math.abs(115), (char) (int) Math.abs(32L), 'n',
                        (char) Math.abs(111), (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(104.0F),
                        (char) Math.abs(97), (char) (int) Math.abs(118.0), 'e', (char) (int) Math.abs(32.0), 'e',
                        (char) (int) Math.abs(110.0F), (char) Math.abs(111), (char) (int) Math.abs(117.0F), 'g',
                        (char) (int) Math.abs(104.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(112.0F),
                        (char) (int) Math.abs(114.0), (char) (int) Math.abs(111L), (char) (int) Math.abs(100.0F),
                        (char) (int) Math.abs(117L), 'c', 't', (char) (int) Math.abs(32.0),
                        (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111L), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(112L), 'e', (char) (int) Math.abs(114.0F),
                        (char) (int) Math.abs(102.0), (char) (int) Math.abs(111.0), (char) Math.abs(114), 'm', 'i',
                        (char) (int) Math.abs(110.0F), (char) (int) Math.abs(103.0F), ' ',
                        (char) (int) Math.abs(100.0F), (char) Math.abs(114), 'u', (char) (int) Math.abs(103.0), ' ',
                        (char) (int) Math.abs(100.0), (char) (int) Math.abs(101L), 'a', (char) (int) Math.abs(108.0F),
                        (char) (int) Math.abs(44.0F), ' ', (char) (int) Math.abs(114.0), (char) Math.abs(101),
                        (char) (int) Math.abs(106L), (char) (int) Math.abs(101.0F), 'c', (char) Math.abs(116),
                        (char) Math.abs(105), (char) Math.abs(110), (char) (int) Math.abs(103L)}));
			    CometMessageSender.getInstance().sendMessage(new DealStartRejectFromSeller(remotePlayer.getEntityId(), dealId, 200));
			    new TimedDialog(new TextElement(profileLink,
                        TextElement.text(new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(105L), 's',
                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115L),
                        (char) (int) Math.abs(107L), (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0F), 'g',
                        ' ', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(114L),
                        (char) (int) Math.abs(32.0), 'a', ' ', (char) Math.abs(100), (char) Math.abs(101),
                        (char) (int) Math.abs(97.0), 'l', (char) (int) Math.abs(32.0F), 'b', 'u', 't',
                        (char) (int) Math.abs(32L), 'y', (char) Math.abs(111), (char) (int) Math.abs(117.0),
                        (char) (int) Math.abs(32.0), (char) (int) Math.abs(100.0F), 'o', (char) Math.abs(32),
                        (char) Math.abs(110), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(116.0),
                        (char) (int) Math.abs(32L), (char) (int) Math.abs(104.0), (char) (int) Math.abs(97.0F),
                        (char) (int) Math.abs(118L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0), 'e',
                        'n', 'o', (char) Math.abs(117), (char) Math.abs(103), 'h', (char) (int) Math.abs(32.0), 'p',
                        'r', (char) (int) Math.abs(111.0F), 'd', 'u', (char) Math.abs(99), 't',
                        (char) (int) Math.abs(46.0)}))), true).addToScreen();
		    }
		    else if(GeometryUtil.distance(player.getX(), player.getY(), requestedPosition.getRoundedX(), requestedPosition.getRoundedY()) > 300)
		    {
		        // Requests farther than 300 units from the seller's current position are rejected
		        // with code 200.
		        Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(101),
                            (char) (int) Math.abs(108.0), 'l', (char) (int) Math.abs(101.0F), 'r', (char) Math.abs(32),
                            (char) Math.abs(105), (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(116.0F), 'o', (char) (int) Math.abs(111.0),
                            (char) (int) Math.abs(32L), 'f', 'a', (char) (int) Math.abs(114.0F), ' ', 'f',
                            (char) Math.abs(114), 'o', (char) (int) Math.abs(109L), ' ', (char) (int) Math.abs(116.0),
                            (char) (int) Math.abs(104.0), (char) Math.abs(101), (char) (int) Math.abs(32L),
                            (char) Math.abs(112), (char) (int) Math.abs(111L), 's', 'i', 't',
                            (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0F), 'n', ' ',
                            (char) (int) Math.abs(116.0F), 'h', (char) (int) Math.abs(101L), ' ',
                            (char) (int) Math.abs(98L), 'u', 'y', (char) Math.abs(101), 'r', (char) (int) Math.abs(32L),
                            (char) (int) Math.abs(116L), (char) (int) Math.abs(104L), (char) Math.abs(105),
                            (char) (int) Math.abs(110L), 'k', (char) (int) Math.abs(115L), (char) Math.abs(32), 'h',
                            'e', ' ', (char) (int) Math.abs(104L), (char) (int) Math.abs(97.0),
                            (char) (int) Math.abs(115.0), (char) (int) Math.abs(32L), 'f', 'o', 'r',
                            (char) (int) Math.abs(32.0F), 'p', (char) (int) Math.abs(101L), (char) (int) Math.abs(114L),
                            'f', 'o', (char) (int) Math.abs(114L), (char) (int) Math.abs(109.0),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(110.0), (char) (int) Math.abs(103.0),
                            (char) (int) Math.abs(32.0F), 'd', (char) (int) Math.abs(114.0F),
                            (char) (int) Math.abs(117L), (char) (int) Math.abs(103.0), (char) Math.abs(32),
                            (char) Math.abs(100), (char) (int) Math.abs(101.0), 'a', (char) (int) Math.abs(108.0F),
                            (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0), (char) Math.abs(114),
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(106.0F), 'e',
                            (char) (int) Math.abs(99.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(105.0),
                            'n', (char) (int) Math.abs(103L)}));
    	        CometMessageSender.getInstance().sendMessage(new DealStartRejectFromSeller(remotePlayer.getEntityId(), dealId, 200));
		    }
            else if(!MapScreen.getInstance().getMap().getMapQuery().isPathBlocked(requestedPosition.getRoundedX()+player.getBoundingBox().getOffsetX(), requestedPosition.getRoundedY()+player.getBoundingBox().getOffsetY(), player.getBoundingBox().getWidth(), player.getBoundingBox().getHeight(), true, player, null)
                    && !mapInstance.isAreaBlocked(requestedPosition.getRoundedX()+player.getBoundingBox().getOffsetX(), requestedPosition.getRoundedY()+player.getBoundingBox().getOffsetY(), player.getBoundingBox().getWidth(), player.getBoundingBox().getHeight()))
		    {
	            // Reached only when the requested spot is neither path-blocked nor area-blocked
	            // for the player's bounding box. The deal opens in the unpaused state.
	            activeDeal = new PlayerRouteState(dealId, ((DealStartRequestFromBuyer) message).getMultiplayerId(), false);
	            	            
			    notificationDialog = new ActionPanel(profileLink, new Callback(){

					@Override
					public void perform()
					{
						// The panel can be answered after the deal was cancelled elsewhere. A null
						// activeDeal means there is nothing left to accept.
						if(activeDeal == null)
						{
							return;
						}
						Log.debug(new String(new char[]{(char) (int) Math.abs(66.0), (char) (int) Math.abs(117.0F),
                                    (char) (int) Math.abs(121.0), 'e', 'r', ' ', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(113.0F),
                                    (char) (int) Math.abs(117.0), 'e', (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(116L), 'e', (char) (int) Math.abs(100.0F), ' ',
                                    (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0), 'l',
                                    (char) (int) Math.abs(108.0F), (char) Math.abs(101), (char) Math.abs(114), ' ',
                                    (char) Math.abs(116), (char) (int) Math.abs(111.0), ' ', 'm',
                                    (char) (int) Math.abs(111L), (char) Math.abs(118), 'e', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(116L), (char) (int) Math.abs(111.0), (char) Math.abs(32), 'p',
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(105L), 't', (char) Math.abs(105),
                                    (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F), (char) Math.abs(32),
                                    '['}) + String.valueOf(requestedPosition) + new String(new char[]{']', (char) (int) Math.abs(44.0F),
                                    ' ', (char) (int) Math.abs(99.0F), 'u', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(114L), 'e', 'n', (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(32.0), 'p', (char) Math.abs(111),
                                    (char) (int) Math.abs(115.0), (char) (int) Math.abs(105.0), 't',
                                    (char) (int) Math.abs(105L), (char) Math.abs(111), 'n', (char) Math.abs(32),
                                    (char) (int) Math.abs(61.0F), (char) (int) Math.abs(32.0),
                                    (char) (int) Math.abs(91L)}) + MapScreen.getInstance().getPlayer().getX()
                                    + new String(new char[]{(char) (int) Math.abs(47.0)})
                                    + MapScreen.getInstance().getPlayer().getY()
                                    + new String(new char[]{(char) (int) Math.abs(93.0F)}));
		                // Walking starts only when both coordinates differ from the requested
		                // position. If either coordinate already matches, the player turns in
		                // place and reports the position at once.
		                if(MapScreen.getInstance().getPlayer().getX() != requestedPosition.getRoundedX() && MapScreen.getInstance().getPlayer().getY() != requestedPosition.getRoundedY())
		                {
	                        // The waypoint is the requested position offset by the player's center
	                        // values. Obstacles are ignored because the spot was already checked
	                        // as reachable when the request arrived.
	                        final Route route = new Route(Arrays.asList(new WayPoint(requestedPosition.getRoundedX() + MapScreen.getInstance().getPlayer().getCenterX3(), requestedPosition.getRoundedY() + MapScreen.getInstance().getPlayer().getCenterY())));
	                        route.setIgnoreObstacles(true);
	                        route.setCompletionCallback(new Callback(){
								@Override
								public void perform()
								{
									// The walk can finish after the deal was cancelled. In that
									// case no arrival is reported.
									if(activeDeal != null)
									{ 
										MapScreen.getInstance().getPlayer().turnTo(((DealStartRequestFromBuyer) message).getRequestedSellerOrientation());
										
										// Paused marks this side as standing at its deal spot. The
										// buyer's DealStartPositionReached handler reads this flag
										// to decide whether both sides are ready.
										activeDeal.setPaused(true);
										CometMessageSender.getInstance().sendMessage(new DealStartPositionReached(remotePlayer.getEntityId(), dealId));
						               
							        }
								}});
	                        MapScreen.getInstance().getPlayer().setRoute2(route);
		                }
		                else
		                {
							MapScreen.getInstance().getPlayer().turnTo(((DealStartRequestFromBuyer) message).getRequestedSellerOrientation());
							
		                    
		                    activeDeal.setPaused(true);
		                    
							CometMessageSender.getInstance().sendMessage(new DealStartPositionReached(remotePlayer.getEntityId(), dealId));
		               
		                }
						
						
						// Item counts come from the seller's cash at the moment of accepting,
						// using integer division. For example, cash 2,350 offers 23 of
						// productBonus and 2 of productKiloBonus. Cash of 100 to 999 offers 0 of
						// productKiloBonus.
						Map<String,Integer> counts=new HashMap<String,Integer>();
		                counts.put(ProductType.productBonus.getName(), MapScreen.getInstance().getPlayer().getProfile().getCash() / 100);
		                counts.put(ProductType.productKiloBonus.getName(), MapScreen.getInstance().getPlayer().getProfile().getCash() / 1000);
		                // In the walking branch this accept is sent right after the route starts,
		                // before arrival. In the turn-in-place branch it follows
		                // DealStartPositionReached.
		                CometMessageSender.getInstance().sendMessage(new DealStartAcceptFromSeller(remotePlayer.getEntityId(), dealId, counts));
		                
					}
	        	
	            }, new Callback(){

					@Override
					public void perform()
					{

				        // Code 100 tells the buyer the seller declined. The local deal ends right
				        // after.
				        CometMessageSender.getInstance().sendMessage(new DealStartRejectFromSeller(remotePlayer.getEntityId(), dealId, 100));
						cancelDeal(true);
					}
	            	
	            });
		        notificationDialog.addToScreen();
		    }
		    else
		    {
                Log.debug(new String(new char[]{(char) (int) Math.abs(84L), (char) (int) Math.abs(104L), 'e',
                            (char) Math.abs(32), (char) Math.abs(98), (char) (int) Math.abs(117L), 'y',
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F), ' ',
                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(113L),
                            (char) Math.abs(117), (char) Math.abs(101), (char) (int) Math.abs(115L),
                            (char) (int) Math.abs(116.0), 'e', (char) Math.abs(100), ' ', (char) Math.abs(100),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0), 'l', (char) Math.abs(32), 'w',
                            (char) Math.abs(105), (char) Math.abs(116), (char) (int) Math.abs(104L), ' ',
                            (char) (int) Math.abs(115L), (char) (int) Math.abs(101L), (char) (int) Math.abs(108L),
                            (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101L), (char) Math.abs(114),
                            (char) Math.abs(32), 'i', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F),
                            (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0), ' ', 'i',
                            (char) (int) Math.abs(110L), (char) (int) Math.abs(118.0F), 'a',
                            (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(100.0F),
                            ' ', (char) (int) Math.abs(112L), (char) Math.abs(111), (char) (int) Math.abs(115.0F),
                            (char) (int) Math.abs(105L), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0), 'o',
                            (char) Math.abs(110), (char) (int) Math.abs(44.0), ' ', (char) (int) Math.abs(114.0),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(106.0), 'e', 'c',
                            (char) (int) Math.abs(116.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0F),
                            (char) (int) Math.abs(103.0)}));
                // A blocked requested spot is rejected with code 200, like the cash and distance
                // cases.
                CometMessageSender.getInstance().sendMessage(new DealStartRejectFromSeller(remotePlayer.getEntityId(), dealId, 200));
            }
		}
		else if(message instanceof DealStartAcceptFromSeller)
		{
			waitDialog.removeFromScreen();
		    // The seller's offered counts are kept on the deal for the dialog that opens once both
		    // sides are in position.
		    activeDeal.setCounts(((DealStartAcceptFromSeller) message).getAvailableItems());
		    Log.debug(new String(new char[]{'S', 'e', 'l', (char) Math.abs(108), (char) Math.abs(101), 'r',
                    (char) Math.abs(32), 'a', (char) (int) Math.abs(99L), 'c', (char) (int) Math.abs(101.0),
                    (char) (int) Math.abs(112.0F), 't', (char) Math.abs(101), 'd', (char) (int) Math.abs(32.0F),
                    (char) Math.abs(100), 'e', (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L), ',', ' ',
                    (char) (int) Math.abs(109L), 'o', 'v', 'i', (char) (int) Math.abs(110.0), 'g',
                    (char) (int) Math.abs(32L), 'i', 'n', (char) (int) Math.abs(116.0), 'o', (char) (int) Math.abs(32L),
                    (char) Math.abs(112), (char) (int) Math.abs(111.0), 's', 'i', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L),
                    (char) Math.abs(44), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(99.0), 'u',
                    (char) (int) Math.abs(114.0), 'r', 'e', (char) (int) Math.abs(110.0), 't',
                    (char) (int) Math.abs(32L), (char) (int) Math.abs(61L), ' ', (char) (int) Math.abs(91L)})
                    + player.getX() + new String(new char[]{(char) Math.abs(47)}) + player.getY()
                    + new String(new char[]{(char) (int) Math.abs(93.0F), (char) (int) Math.abs(44L), ' ',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(111L), 'u', (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L), ' ', '['})
                    + activeDeal.getRoute() + new String(new char[]{(char) (int) Math.abs(93L)}));
		    activeDeal.getRoute().setCompletionCallback(new Callback(){
				@Override
				public void perform()
				{
					if(activeDeal == null)
					{
						return;
					}
			        // The buyer turns from its own position toward the deal's stored position
			        // before reporting arrival.
			        MapScreen.getInstance().getPlayer().turnTo(Orientation.between(MapScreen.getInstance().getPlayer().getX(), MapScreen.getInstance().getPlayer().getY(), activeDeal.getPosition().getRoundedX(), activeDeal.getPosition().getRoundedY(),MapScreen.getInstance().getPlayer().getOrientation()));
			        CometMessageSender.getInstance().sendMessage(new DealStartPositionReached(remotePlayer.getEntityId(), activeDeal.getCreatedTime()));
			        activeDeal.setPaused(true);
			        
		        	// the other party already reported reaching its position
		        	if(activeDeal.isEngaged())
			        {
			        	showDealDialog(activeDeal.getCreatedTime(), remotePlayer, profileLink, activeDeal.getCounts());
			        }
		        	
				}});
	        player.setRoute2(activeDeal.getRoute());
		   				    
		}
		else if(message instanceof DealStartRejectFromSeller)
		{
		    // Code 200 is sent by the seller when the deal cannot start: too little cash, too far
		    // away, or a blocked spot. Code 100 is sent when the seller declines. Any other code
		    // throws.
		    final int rejectCode = ((DealStartRejectFromSeller) message).getReason();
		    Widget widget;
		    if(rejectCode==200)
		    {
		        widget = new TimedDialog(new TextElement(profileLink,
                            TextElement.text(new String(new char[]{(char) Math.abs(32), (char) (int) Math.abs(119.0F), 'a',
                            (char) (int) Math.abs(115.0), ' ', (char) (int) Math.abs(110.0),
                            (char) (int) Math.abs(111.0), (char) (int) Math.abs(116L), ' ', 'r',
                            (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0F),
                            (char) (int) Math.abs(121L), (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0),
                            (char) Math.abs(119), (char) Math.abs(97), 'i', (char) Math.abs(116), ' ',
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98.0F),
                            (char) (int) Math.abs(105.0F), (char) Math.abs(116), '.'}))),true, new Callback(){

					@Override
					public void perform()
					{
						// The deal is cancelled only when the timed dialog closes, so activeDeal
						// stays set while it is on screen.
						cancelDeal(true);			
					}});
		    }
		    else if(rejectCode==100)
		    {
		        widget=new TimedDialog(new TextElement(TextElement.text(new String(new char[]{'D', 'e',
                            (char) (int) Math.abs(97L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(114.0F), 'e', (char) (int) Math.abs(106L),
                            (char) (int) Math.abs(101.0F), (char) Math.abs(99), 't', 'e', (char) (int) Math.abs(100.0),
                            (char) (int) Math.abs(32.0F), (char) (int) Math.abs(98L), (char) Math.abs(121), ' '})),
                            profileLink, TextElement.text(new String(new char[]{(char) Math.abs(33)}))),true, new Callback(){

					@Override
					public void perform()
					{
						cancelDeal(true);			
					}});
		    }
		    else
		    {
		        throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(85.0),
                                (char) (int) Math.abs(110.0), 'r', 'e', (char) (int) Math.abs(99L),
                                (char) (int) Math.abs(111.0), (char) Math.abs(103), 'n', (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(122.0F), 'e', (char) (int) Math.abs(100.0), (char) Math.abs(32),
                                (char) (int) Math.abs(114.0), 'e', (char) (int) Math.abs(97.0F),
                                (char) (int) Math.abs(115.0), (char) (int) Math.abs(111L), 'n', ' ',
                                (char) (int) Math.abs(102.0F), 'o', 'r', (char) (int) Math.abs(32L),
                                (char) Math.abs(115), 'e', (char) (int) Math.abs(108.0F), (char) Math.abs(108),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(114.0), (char) Math.abs(32), 'r',
                                (char) (int) Math.abs(101L), 'j', (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(99L), (char) (int) Math.abs(116L), 'i', 'o',
                                (char) (int) Math.abs(110.0), ' ', (char) (int) Math.abs(91L)}) + rejectCode
                                + new String(new char[]{(char) Math.abs(93)}));
		    }
	        widget.addToScreen();
		    
		}
		else if(message instanceof DealStartPositionReached)
		{
			activeDeal.setEngaged(true);
			// this side has already reached its own position
			if(activeDeal.isPaused())
			{
				showDealDialog(activeDeal.getCreatedTime(), remotePlayer, profileLink, activeDeal.getCounts());
			}
		}
		else if(message instanceof DealBuyRequestFromBuyer)
		{
		    String itemName = ((DealBuyRequestFromBuyer)message).getItemName();
		    ProductType.Product product;
		    // Only productBonus and productKiloBonus can be bought. Any other item name throws.
		    if(itemName.equals(ProductType.productBonus.getName()))
		    {
		        product = ProductType.productBonus;
		    }
		    else if(itemName.equals(ProductType.productKiloBonus.getName()))
		    {
		        product = ProductType.productKiloBonus;
		    }
		    else
		    {
		        throw new UnsupportedOperationException(new String(new char[]{(char) (int) Math.abs(85.0F),
                                    (char) (int) Math.abs(110.0), 'r', 'e', (char) (int) Math.abs(99.0F), 'o',
                                    (char) (int) Math.abs(103.0), 'n', (char) (int) Math.abs(105.0F), 'z',
                                    (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L), ' ',
                                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0),
                                    (char) (int) Math.abs(101.0F), 'm', (char) (int) Math.abs(32.0), 'n', 'a',
                                    (char) (int) Math.abs(109.0), (char) (int) Math.abs(101L), ' ', (char) Math.abs(91)})
                                    + itemName + new String(new char[]{(char) Math.abs(93)}));
		    }
		    final int units = ((DealBuyRequestFromBuyer)message).getUnits();
		    // Units must be positive, and units times the product amount must fit in an int. The
		    // product is computed in long so the test cannot overflow itself. For example, an
		    // amount of 1,000 with 3,000,000 units gives 3,000,000,000, which is above
		    // Integer.MAX_VALUE and is rejected. Later products of index and amount for this deal
		    // rely on this bound.
		    if(units <= 0 || (long) units * product.getAmount() > Integer.MAX_VALUE)
		    {
		        throw new IllegalArgumentException("Invalid unit count [" + units + "]");
		    }
		    // The deal state keeps the product in state, the unit count in index, and the buyer's
		    // requested seller spot in position. The accept callback and DealBuyFinalize read them
		    // back from there.
		    activeDeal.setState(product);
		    activeDeal.setIndex(units);
		    activeDeal.setPosition(((DealBuyRequestFromBuyer)message).getRequestedSellerPosition());
			// alertDialog is registered here and shown once the seller accepts. It is removed when
			// DealBuyFinalize arrives.
			WindowManager.getInstance().addWindow( alertDialog);
			dialog2=new ConfirmDialog(target, null, product, units, product.getTypeId(), product.getName()){

				@Override
				protected void onAccept()
				{
					settleTransfer(activeDeal, remotePlayer, false);
					Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) Math.abs(101), 'l',
                                    (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(97L), 'c',
                                    (char) (int) Math.abs(99.0), 'e', 'p', (char) (int) Math.abs(116L), 'i', 'n', 'g',
                                    (char) (int) Math.abs(32.0F), 'd', 'e', (char) (int) Math.abs(97.0F), 'l', ',',
                                    (char) Math.abs(32), (char) (int) Math.abs(115.0), (char) Math.abs(101), 'n',
                                    (char) (int) Math.abs(100.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0F),
                                    (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(101L),
                                    (char) (int) Math.abs(115.0F), 'p', 'o', 'n', (char) (int) Math.abs(115L),
                                    (char) (int) Math.abs(101.0)}));
					removeFromScreen();
					alertDialog.addToScreen();

			        // Response code 100 means accepted and 200 means declined. Both carry the unit
			        // count and units times product amount; for example, 3 units of amount 100
			        // send 300.
			        CometMessageSender.getInstance().sendMessage(new DealSellResponseFromSeller(remotePlayer.getEntityId(), activeDeal.getCreatedTime(), 100, units, activeDeal.getState().getAmount() * units));
				}
				
				@Override
				protected void onDecline()
				{
					// The decline still carries units and amount so both responses share one
					// message shape.
					CometMessageSender.getInstance().sendMessage(new DealSellResponseFromSeller(remotePlayer.getEntityId(), activeDeal.getCreatedTime(), 200, units, activeDeal.getState().getAmount() * units));
					removeFromScreen();
					cancelDeal(true);
				}
					
			};
			dialog2.enableFullScreen();
			// The confirm dialog covers the screen but does not block.
			dialog2.setBlocking(false);
			dialog2.addToScreen();			
		}
		else if(message instanceof DealSellResponseFromSeller)
		{
		    int action = ((DealSellResponseFromSeller)message).getResponse();
		    if(action==100)
		    {
		        Log.debug(new String(new char[]{(char) Math.abs(68), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(97.0F), 'l', ' ', (char) (int) Math.abs(97.0F),
                                (char) Math.abs(99), 'c', (char) (int) Math.abs(101.0F), (char) (int) Math.abs(112.0),
                                (char) (int) Math.abs(116.0), (char) (int) Math.abs(101L),
                                (char) (int) Math.abs(100.0F), (char) (int) Math.abs(32L), (char) Math.abs(98),
                                (char) (int) Math.abs(121L), (char) (int) Math.abs(32L), 's', 'e',
                                (char) (int) Math.abs(108.0F), (char) (int) Math.abs(108.0F), (char) Math.abs(101), 'r',
                                ',', (char) (int) Math.abs(32L), (char) (int) Math.abs(98.0F),
                                (char) (int) Math.abs(117.0F), 'y', (char) (int) Math.abs(101.0F), (char) Math.abs(114),
                                ' ', 'f', (char) Math.abs(105), (char) (int) Math.abs(110L), 'a', (char) Math.abs(108),
                                (char) (int) Math.abs(105.0), 'z', 'i', (char) (int) Math.abs(110L),
                                (char) (int) Math.abs(103L), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100L),
                                (char) Math.abs(101), 'a', (char) (int) Math.abs(108L)}));
		        // Later steps in this branch read the deal from this local reference, captured
		        // before settlement, rather than from activeDeal.
		        final PlayerRouteState completedDeal = activeDeal;
		        settleTransfer(activeDeal, remotePlayer, true);
		        settleTransferAmount(activeDeal, remotePlayer, 0);
		        if(completedDeal.getState().isConsumable())
		        {
		            CometMessageSender.getInstance().sendMessage(new DealCompletedUpdateTradeBalances(completedDeal.getIndex() * completedDeal.getState().getAmount(), true));
		        }
		        
		        CometMessageSender.getInstance().sendMessage(new DealBuyFinalize(remotePlayer.getEntityId(), completedDeal.getCreatedTime()));
		        
				waitDialog.removeFromScreen();
				
				// The game is paused while the one-second confirmation shows. TradeTask runs when
				// that dialog closes.
				MapScreen.getInstance().applyPause(true, true);
		        
				TimedDialog timedDialog = new TimedDialog(new String(new char[]{'A', (char) Math.abs(99), (char) (int) Math.abs(99.0),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(112.0F), 't', 'e',
                                (char) (int) Math.abs(100.0), (char) (int) Math.abs(33.0F)}), true, new TradeTask(this,completedDeal,remotePlayer));
				timedDialog.setDisplayDuration(1000);
				timedDialog.addToScreen();
		    }
		    else if(action==200)
		    {
				// Code 200 from the seller means declined. The deal ends when the dialog closes.
				Widget widget = new TimedDialog(new TextElement(TextElement.text(new String(new char[]{'D', (char) (int) Math.abs(101.0),
                            'a', (char) (int) Math.abs(108.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0),
                            'e', (char) (int) Math.abs(106.0F), 'e', (char) (int) Math.abs(99L), (char) Math.abs(116),
                            (char) (int) Math.abs(101.0F), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0),
                            'b', 'y', ' '})), profileLink, TextElement.text(new String(new char[]{(char) (int) Math.abs(33L)}))),true, new Callback(){

						@Override
						public void perform()
				    	{
					    	cancelDeal(true);
				    	}});
				
		        widget.addToScreen();
		    }
		    else
		    {
		        throw new UnsupportedOperationException(new String(new char[]{(char) Math.abs(85), 'n', 'r',
                                'e', (char) (int) Math.abs(99.0F), 'o', (char) (int) Math.abs(103.0),
                                (char) (int) Math.abs(110L), (char) Math.abs(105), (char) (int) Math.abs(122.0F), 'e',
                                'd', ' ', (char) (int) Math.abs(114L), (char) (int) Math.abs(101.0F), 's',
                                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0F), (char) Math.abs(110),
                                (char) Math.abs(115), 'e', (char) Math.abs(32), (char) (int) Math.abs(99.0),
                                (char) (int) Math.abs(111.0), (char) (int) Math.abs(100.0F), 'e', ' ',
                                (char) (int) Math.abs(91L)}) + action + new String(new char[]{(char) (int) Math.abs(93L),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0), (char) (int) Math.abs(110.0),
                                (char) (int) Math.abs(32.0), 's', (char) (int) Math.abs(101.0), 'l', 'l', 'e',
                                (char) (int) Math.abs(114.0), (char) Math.abs(39), 's', (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(100L), 'e', 'a', (char) Math.abs(108), (char) Math.abs(32),
                                (char) Math.abs(114), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(115.0F), 'p',
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110.0F),
                                (char) (int) Math.abs(115.0F), (char) (int) Math.abs(101.0F)}));
		    }
		}
		else if(message instanceof DealBuyFinalize)
		{
		    Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(101.0F), 'l',
                                (char) (int) Math.abs(108.0), 'e', (char) (int) Math.abs(114L), (char) Math.abs(32),
                                (char) Math.abs(102), 'i', (char) (int) Math.abs(110.0), (char) (int) Math.abs(97.0F),
                                'l', (char) (int) Math.abs(105L), (char) (int) Math.abs(122.0),
                                (char) (int) Math.abs(105L), 'n', 'g', (char) Math.abs(32), (char) (int) Math.abs(100L),
                                (char) Math.abs(101), (char) (int) Math.abs(97.0), 'l'}));
		    alertDialog.removeFromScreen();
		    // DealBuyFinalize with no open deal is logged as an exception and otherwise ignored.
		    if(activeDeal ==null)
		    {
		        MapScreen.logException(new RuntimeException(new String(new char[]{(char) Math.abs(68),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(97.0F),
                                    (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(110L), (char) Math.abs(32), 'p', (char) Math.abs(114), 'o',
                                    (char) (int) Math.abs(103L), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(115.0), (char) Math.abs(115),
                                    (char) Math.abs(32), (char) (int) Math.abs(119L), (char) (int) Math.abs(97L), 's',
                                    (char) (int) Math.abs(32L), (char) Math.abs(110), (char) (int) Math.abs(117.0F),
                                    'l', 'l', ' ', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0),
                                    (char) Math.abs(32), (char) (int) Math.abs(97.0F), 'c', (char) (int) Math.abs(99.0),
                                    (char) (int) Math.abs(101L), 'p', 't', ' ', (char) (int) Math.abs(104L), 'a', 'n',
                                    (char) (int) Math.abs(100L), (char) Math.abs(108), (char) (int) Math.abs(101L), 'r'})));
		        return;
		    }
	        Stats.logResourceDetail(Stats.StatsResource.MULTIPLAYER_DEAL_COMPLETED, activeDeal.getState().getName());

		    int predictedPaymentAmount;
		    int dealAmount = activeDeal.getIndex();
		    if(activeDeal.getState().isConsumable())
		    {
		        // For consumable products the payment is getLevel() divided by the product amount,
		        // using integer division. For example, a level of 550 with amount 100 gives 5.
		        // Non-consumable products pay the unit count.
		        predictedPaymentAmount = activeDeal.getLevel() / activeDeal.getState().getAmount();
		        Log.debug(new String(new char[]{'S', (char) (int) Math.abs(111L), 'l', (char) Math.abs(100),
                                    (char) (int) Math.abs(32L)}) + dealAmount
                                    + new String(new char[]{(char) (int) Math.abs(32L), (char) Math.abs(117),
                                    (char) (int) Math.abs(110.0), (char) Math.abs(105), 't', 's',
                                    (char) (int) Math.abs(32L), (char) Math.abs(111), 'f', ' ',
                                    (char) (int) Math.abs(112.0), 'r', (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(100.0), 'u', 'c', (char) (int) Math.abs(116L), ' '})
                                    + activeDeal.getState().getName() + new String(new char[]{(char) (int) Math.abs(44L),
                                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(98L),
                                    (char) (int) Math.abs(111.0F), 'n', 'u', 's', (char) (int) Math.abs(32.0F),
                                    (char) (int) Math.abs(101.0F), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(105.0), (char) Math.abs(103), (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(98L), (char) (int) Math.abs(108.0F),
                                    (char) (int) Math.abs(101.0F), (char) Math.abs(32), (char) (int) Math.abs(112.0),
                                    (char) (int) Math.abs(114L), (char) (int) Math.abs(111.0), 'd',
                                    (char) (int) Math.abs(117.0F), (char) Math.abs(99), (char) Math.abs(116), ' ',
                                    (char) (int) Math.abs(97.0F), (char) (int) Math.abs(109L),
                                    (char) (int) Math.abs(111.0), 'u', 'n', 't', (char) (int) Math.abs(32.0),
                                    (char) Math.abs(61), (char) (int) Math.abs(32.0F)}) + activeDeal.getLevel()
                                    + new String(new char[]{(char) (int) Math.abs(44.0F), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(117.0F), (char) (int) Math.abs(110L), (char) Math.abs(105),
                                    (char) Math.abs(116), 's', (char) Math.abs(32), (char) (int) Math.abs(103.0),
                                    (char) Math.abs(114), (char) (int) Math.abs(97.0F), 'n', 't', 'i',
                                    (char) (int) Math.abs(110.0), 'g', (char) (int) Math.abs(32.0), 'b',
                                    (char) (int) Math.abs(111.0), 'n', 'u', (char) (int) Math.abs(115L),
                                    (char) Math.abs(32), (char) Math.abs(61), ' '}) + predictedPaymentAmount);
		    }
		    else
		    {
		        predictedPaymentAmount=(int) (dealAmount);
		    }
		    final PlayerRouteState dealState = activeDeal;
		    settleTransferAmount(activeDeal, remotePlayer, predictedPaymentAmount);
		    if(dealState.getState().isConsumable())
		    {
		        CometMessageSender.getInstance().sendMessage(new DealCompletedUpdateTradeBalances(dealAmount * dealState.getState().getAmount(), false));
		    }
		    // typeScore is typeId times units and totalValue is units times amount. For example,
		    // typeId 2, 3 units and amount 100 give 6 and 300. totalValue stays within int range
		    // because of the unit check made when the buy request arrived.
		    final int typeScore = dealState.getState().getTypeId() * dealState.getIndex();
		    final int totalValue = dealState.getIndex() * dealState.getState().getAmount();
		    // If either performTransaction call throws NotValidStateForTransaction, the branch
		    // ends quietly. Stats, the payment settlement and the trade balance message have
		    // already been done by then.
		    try
            {
                MapScreen.getInstance().getPlayer().performTransaction(remotePlayer, null, new Callback(){

                    @Override
                    public void perform()
                    {
                        Log.debug(new String(new char[]{(char) (int) Math.abs(83L), (char) (int) Math.abs(101L),
                                            (char) (int) Math.abs(116L), (char) (int) Math.abs(116.0F),
                                            (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L),
                                            (char) (int) Math.abs(103L), (char) Math.abs(32),
                                            (char) (int) Math.abs(102.0F), (char) (int) Math.abs(108.0F), 'a', 'g',
                                            (char) (int) Math.abs(32.0F), 'f', (char) (int) Math.abs(111.0F),
                                            (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
                                            (char) (int) Math.abs(112.0F), 'e', 'r', 'f', (char) Math.abs(111),
                                            (char) (int) Math.abs(114.0F), (char) Math.abs(109), 'i',
                                            (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0),
                                            (char) (int) Math.abs(32.0), 'd', (char) Math.abs(114),
                                            (char) (int) Math.abs(117L), 'g', (char) (int) Math.abs(32.0),
                                            (char) Math.abs(115), 'a', 'l', (char) (int) Math.abs(101.0F),
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0), 'n',
                                            (char) Math.abs(32), (char) (int) Math.abs(112.0F),
                                            (char) (int) Math.abs(108L), (char) Math.abs(97),
                                            (char) (int) Math.abs(121L), (char) Math.abs(101),
                                            (char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), '=',
                                            (char) (int) Math.abs(32.0)}) + MapScreen.getInstance().getPlayer()
                                            + new String(new char[]{(char) Math.abs(44), ' ', 'r', 'e',
                                            (char) (int) Math.abs(109.0F), 'o', (char) (int) Math.abs(116.0F), 'e', ' ',
                                            (char) Math.abs(61), (char) (int) Math.abs(32.0)}) + String.valueOf(remotePlayer)
                                            + new String(new char[0]));
                        
                        MapScreen.getInstance().getPlayer().assign(true, MapScreen.getInstance().getPlayer(), remotePlayer, typeScore, totalValue);
                        remotePlayer.setSeating(true, MapScreen.getInstance().getPlayer(), remotePlayer, typeScore, totalValue);
                    }}, new Callback(){

                    @Override
                    public void perform()
                    {
                        Log.debug(new String(new char[]{'U', (char) (int) Math.abs(110L), 's',
                                            (char) (int) Math.abs(101.0F), 't', (char) (int) Math.abs(116L),
                                            (char) (int) Math.abs(105L), (char) Math.abs(110), (char) Math.abs(103),
                                            ' ', 'f', (char) Math.abs(108), (char) (int) Math.abs(97L), 'g',
                                            (char) Math.abs(32), (char) (int) Math.abs(102.0F),
                                            (char) (int) Math.abs(111L), (char) (int) Math.abs(114.0F),
                                            (char) (int) Math.abs(32.0F), (char) Math.abs(112), 'e',
                                            (char) (int) Math.abs(114.0F), (char) Math.abs(102), 'o', 'r',
                                            (char) (int) Math.abs(109L), (char) (int) Math.abs(105L),
                                            (char) (int) Math.abs(110L), (char) (int) Math.abs(103L),
                                            (char) Math.abs(32), (char) (int) Math.abs(100L), 'r',
                                            (char) (int) Math.abs(117L), (char) (int) Math.abs(103.0),
                                            (char) (int) Math.abs(32L), (char) (int) Math.abs(115L), 'a',
                                            (char) (int) Math.abs(108.0F), (char) (int) Math.abs(101.0F), ' ',
                                            (char) Math.abs(111), (char) (int) Math.abs(110L),
                                            (char) (int) Math.abs(32L), (char) Math.abs(112), 'l', (char) Math.abs(97),
                                            (char) (int) Math.abs(121.0F), (char) Math.abs(101),
                                            (char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) Math.abs(61),
                                            (char) Math.abs(32)}) + MapScreen.getInstance().getPlayer()
                                            + new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0F),
                                            'r', (char) Math.abs(101), 'm', (char) (int) Math.abs(111.0), 't',
                                            (char) (int) Math.abs(101.0F), ' ', (char) (int) Math.abs(61.0), ' '})
                                            + String.valueOf(remotePlayer) + new String(new char[0]));

						MapScreen.getInstance().getPlayer().assign(false, null, null, 0, 0);
						remotePlayer.setSeating(false, null, null, 0, 0);
					}
				}, true, dealState);
								
                // The remote player's transaction starts only after the local one has been set up
                // without throwing.
                remotePlayer.performTransaction(MapScreen.getInstance().getPlayer(), null, null, null, false, null);
            }
            catch (AbstractPlayer.NotValidStateForTransaction e)
            {
            }
		}
		else if(message instanceof DealAbort)
		{
			// The other party ended the deal, so it is closed locally as well.
			abortDeal();
		}
		else if(message instanceof DealAbortBusy)
		{
		    // The other party is in another deal or idle. The local deal is cancelled when the
		    // dialog closes.
		    Widget widget = new TimedDialog(new TextElement(profileLink,
                            TextElement.text(new String(new char[]{' ', (char) Math.abs(105), 's', ' ',
                            (char) (int) Math.abs(98.0), 'u', (char) (int) Math.abs(115L), (char) Math.abs(121),
                            (char) Math.abs(44), ' ', 'w', 'a', (char) (int) Math.abs(105L), 't',
                            (char) (int) Math.abs(32L), (char) (int) Math.abs(97.0), (char) (int) Math.abs(32.0), 'b',
                            'i', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(46L)}))),true, new Callback(){

				@Override
				public void perform()
				{
					cancelDeal(true);
				}});
		    widget.addToScreen();
		    
		}
		else
		{
		    // Unknown message types are logged as errors and not thrown.
		    Log.error(new String(new char[]{'M', (char) (int) Math.abs(101.0), (char) Math.abs(115), 's', 'a',
                                'g', (char) Math.abs(101), (char) (int) Math.abs(32L)}) + message + new String(new char[]{',',
                                ' ', 'a', (char) Math.abs(99), (char) (int) Math.abs(116.0F), 'i', (char) Math.abs(111),
                                (char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0)}) + message
                                + new String(new char[]{(char) (int) Math.abs(44L), (char) (int) Math.abs(32.0F),
                                (char) (int) Math.abs(110.0F), 'o', 't', ' ', (char) Math.abs(114),
                                (char) (int) Math.abs(101.0), 'c', (char) (int) Math.abs(111.0), 'g',
                                (char) (int) Math.abs(110.0), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(122.0), (char) (int) Math.abs(101.0F),
                                (char) (int) Math.abs(100.0F)}));
		}
	}
}
