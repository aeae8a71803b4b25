/*
 * Declares a Police unit that adds no behaviour of its own. The constructor passes every argument
 * to Police unchanged. A static helper builds a themed sprite sheet from a path and scale, then
 * wraps it in a crouch decorator that carries the given alpha.
 */
package privabex.engine.client.player.policeunits;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.Police;
import privabex.engine.client.resource.EngineHolder;
import privabex.engine.client.resource.SpriteFactory;
import privabex.engine.client.resource.SpriteSheet;

public class PoliceUnitA extends Police {

    /**
     * Display name: Police.label with one character appended, that character built from a numeric
     * code.
     */
    public static String unitName = Police.label + new String(new char[]{(char) (int) Math.abs(49L)});

    public PoliceUnitA(DealerSpot spawn, Route route, WeaponType weaponType, int level, String variant, MapInstanceAbstract m) {
        super(spawn, route, weaponType, level, variant, m);
    }

    public static SpriteSheet createResource(String pathname, float scaleIn, float alphaIn) {
        SpriteSheet dSprites = SpriteFactory.createThemeSprites(pathname, scaleIn);
        return new EngineHolder.CrouchSpriteDecorator(dSprites, alphaIn);
    }
}
