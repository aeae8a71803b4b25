/*
 * Lists two fixed story character identifiers; the enum carries no data beyond its constants.
 */
package privabex.engine.client.domain.entity;

public enum StoryCharacter {
	PLAYERSBOSS, PLAYERSBOSSRIGHTHAND, 
}
