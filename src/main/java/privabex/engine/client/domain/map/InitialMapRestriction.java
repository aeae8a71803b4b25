/*
 * Serializable pairing of a restriction number with the Shape it covers and its StoryEvent list.
 * The list is stored and returned as the same object the constructor received, so changes made
 * through either reference show up in both.
 */
package privabex.engine.client.domain.map;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.entity.StoryEvent;
import privabex.engine.client.domain.geometry.Shape;

public class InitialMapRestriction implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int number;
    private Shape area;
    
    private List<StoryEvent> storyEvents;
    
    @Deprecated
    public InitialMapRestriction() {
    }
    
    public InitialMapRestriction(int number, final Shape area, final List<StoryEvent> storyEvents) {
        this.number = number;
        this.area = area;
        this.storyEvents = storyEvents;
    }

	public Shape getArea() {
		return area;
	}

	public int getNumber() {
		return number;
	}

	public List<StoryEvent> getStoryEvents() {
		return storyEvents;
	}

    

}
