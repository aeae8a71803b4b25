package privabex.engine.client.multiplayer;
import privabex.engine.client.MapScreen;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.util.Log;

public class MultiplayerManager
{
    private volatile String sessionId;
    private long lastUpdateTime;
    
    // looks the id up among the remote players, then the local player, then the AIs
    private AbstractPlayer findPlayer(long id)
    {
        // Remote players are checked first, so a remote entry shadows a local player or AI that
        // shares the same id.
        AbstractPlayer player = MapScreen.getInstance().getMap().getRemotePlayers().get(id);
        
        // This debug line runs on every call and appends the id and the lookup result, which is
        // null when no remote player matched.
        Log.debug(new String(new char[]{'L', 'o', (char) Math.abs(111), (char) Math.abs(107), (char) (int) Math.abs(101L),
                'd', (char) (int) Math.abs(32.0), (char) Math.abs(117), (char) (int) Math.abs(112L),
                (char) (int) Math.abs(32.0F), 'r', (char) (int) Math.abs(101.0F), 'm', 'o', 't', (char) Math.abs(101),
                ' ', (char) (int) Math.abs(112L), 'l', (char) Math.abs(97), (char) (int) Math.abs(121.0F),
                (char) Math.abs(101), (char) Math.abs(114), (char) (int) Math.abs(32L), (char) Math.abs(119),
                (char) Math.abs(105), (char) (int) Math.abs(116L), (char) (int) Math.abs(104.0F),
                (char) (int) Math.abs(32.0), (char) (int) Math.abs(105L), 'd', ' ', (char) (int) Math.abs(39.0F)}) + id
                + new String(new char[]{(char) Math.abs(39), (char) Math.abs(58), (char) (int) Math.abs(32.0F)})
                + player);
        
        // The local player matches on either its primary or its secondary profile id, and only
        // when the remote lookup found nothing.
        if (player == null && ( MapScreen.getInstance().getPlayer().getProfile().getId() == id || MapScreen.getInstance().getPlayer().getProfile().getSecondaryId() == id))
        {
            player = MapScreen.getInstance().getPlayer();
            
            Log.debug(new String(new char[]{(char) (int) Math.abs(82.0F), 'e', (char) Math.abs(109), 'o', 't',
                    (char) (int) Math.abs(101.0), (char) Math.abs(32), (char) Math.abs(112),
                    (char) (int) Math.abs(108.0F), (char) (int) Math.abs(97L), (char) Math.abs(121), 'e',
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F), 'w', (char) (int) Math.abs(105.0F),
                    (char) Math.abs(116), (char) (int) Math.abs(104.0), ' ', (char) Math.abs(105), 'd', ' ', '\''}) + id
                    + new String(new char[]{'\'', (char) (int) Math.abs(32.0F), 'i', (char) (int) Math.abs(115.0), ' ',
                    (char) (int) Math.abs(104.0), 'u', (char) Math.abs(109), 'a', (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(32.0), 'p', 'l', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(121.0F),
                    'e', (char) Math.abs(114), (char) (int) Math.abs(58L), (char) (int) Math.abs(32.0)}) + player);
        }
        
        if (player == null)
        {
            // This scan runs only when neither the remote map nor the local player matched. Like
            // the local player, an AI matches on its primary or secondary identity id.
            for (AI ai : MapScreen.getInstance().getMap().getAIs())
            {
                if (ai.getIdentity().getId() == id || ai.getIdentity().getSecondaryId() == id)
                {
                    Log.debug(new String(new char[]{'L', (char) (int) Math.abs(111.0), 'o', (char) (int) Math.abs(107L),
                            (char) (int) Math.abs(101L), (char) (int) Math.abs(100.0), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(117L), (char) (int) Math.abs(112.0F), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(65.0), (char) (int) Math.abs(73.0), ' ', 'w', 'i',
                            (char) (int) Math.abs(116.0), (char) Math.abs(104), (char) (int) Math.abs(32.0),
                            (char) (int) Math.abs(105.0), 'd', ' ', (char) (int) Math.abs(39.0)}) + id
                            + new String(new char[]{(char) (int) Math.abs(39.0F), (char) (int) Math.abs(58.0F),
                            (char) (int) Math.abs(32.0)}) + ai);
                    
                    player = ai;
                    
                    // Stopping here means the first AI in iteration order wins if two AIs share an
                    // id.
                    break;
                }
            }            
        }
        
        // A miss only logs a warning and still returns null, so every caller must handle a null
        // player.
        if (player == null)
        {
            Log.warn(new String(new char[]{'K', (char) Math.abs(105), 'l', (char) (int) Math.abs(108L),
                    (char) (int) Math.abs(101.0), 'd', (char) Math.abs(32), (char) (int) Math.abs(112.0),
                    (char) Math.abs(108), (char) Math.abs(97), (char) (int) Math.abs(121L),
                    (char) (int) Math.abs(101.0F), 'r', (char) (int) Math.abs(32.0), (char) (int) Math.abs(119.0F), 'i',
                    (char) (int) Math.abs(116.0), 'h', (char) (int) Math.abs(32.0), 'i', (char) Math.abs(100),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(39L)}) + id
                    + new String(new char[]{(char) (int) Math.abs(39L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(110.0F), 'o', (char) (int) Math.abs(116L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(102.0F), 'o', (char) (int) Math.abs(117.0), (char) Math.abs(110), 'd'}));
        }
        
        return player;
    }

}
