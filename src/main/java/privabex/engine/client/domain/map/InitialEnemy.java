/*
 * Serializable description of an enemy placed when a map starts: its position and facing, weapon
 * and accuracy, sprite, group, gang and map restriction id. All values come from the
 * eight-argument constructor except storyCharacterType, which only setStoryCharacterType fills and
 * which stays null until then.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;

import privabex.engine.client.domain.entity.StoryCharacter;
import privabex.engine.client.domain.entity.WeaponType;

public class InitialEnemy implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private Position position;

    private WeaponType weapon;
    
    /**
     * Stored as given; the constructor checks no range.
     */
    private int accuracyPercent;
    
    private Orientation orientation;
    
    private StoryCharacter storyCharacterType;
    
    private String spriteName;
    
    private String group;
    
    private String gang;
    
    private int mapRestrictionId;
    
    /**
     * Leaves every field null or zero, so each getter returns those defaults.
     */
    @Deprecated
    public InitialEnemy() {
    }
    
    /**
     * Parameter order differs from field order: gang comes last, after mapRestrictionId.
     */
    public InitialEnemy(final Position p, final String spriteName, final WeaponType weapon, final int accuracyPercent, final Orientation orientation, final String group, 
            final int mapRestrictionId, final String gang) {
        this.position = p;
        this.spriteName = spriteName;
        this.weapon = weapon;
        this.accuracyPercent = accuracyPercent;
        this.orientation = orientation;
        this.group = group;
        this.mapRestrictionId = mapRestrictionId;
        this.gang = gang;
    }

    public int getAccuracyPercent() {
        return accuracyPercent;
    }
    
    public String getGang() {
        return gang;
    }

    public String getGroup() {
        return group;
    }

    public int getMapRestrictionId() {
        return mapRestrictionId;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public Position getPosition() {
        return position;
    }

    public String getSpriteName() {
        return spriteName;
    }

    public StoryCharacter getStoryCharacterType() {
        return storyCharacterType;
    }

    public WeaponType getWeapon() {
        return weapon;
    }

    /**
     * The only mutator; it sets the one field the constructor leaves null.
     */
    public void setStoryCharacterType(final StoryCharacter storyCharacterType) {
        this.storyCharacterType = storyCharacterType;
    }
    
}
