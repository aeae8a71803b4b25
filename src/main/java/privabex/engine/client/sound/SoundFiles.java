package privabex.engine.client.sound;

/**
 * Sound files played when shots hit the ground. Both use the bullet impact sound the props'
 * steel parts play (PropType).
 */
public class SoundFiles {

	public static final String METAL_IMPACT = "sound/fx/bullet_snd1_16.mp3";

	public static final String CEMENT_IMPACT = "sound/fx/bullet_snd1_16.mp3";

}
