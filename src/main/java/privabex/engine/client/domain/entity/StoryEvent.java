/*
 * serializeEvents and parseEvents turn a list of steps into the stored string and back, keeping
 * order and repeats; a null list gives null, while null or an empty string parses to an empty
 * list.
 */
package privabex.engine.client.domain.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps of the story; stored as a comma-separated list of their names.
 */
public enum StoryEvent {
	FIRST_JOB_RECEIVED,
	SECOND_AREA_UNLOCKED,
	THIRD_AREA_UNLOCKED,
	FOURTH_AREA_UNLOCKED,
	FIFTH_AREA_UNLOCKED;

	public static String serializeEvents(List<StoryEvent> events) {
		if (events == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (StoryEvent event : events) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(event.name());
		}
		return sb.toString();
	}

	public static List<StoryEvent> parseEvents(String events) {
		List<StoryEvent> list = new ArrayList<StoryEvent>();
		if (events != null) {
			for (String name : events.split(",")) {
				// Empty pieces are skipped, and an unknown name makes valueOf throw
				// IllegalArgumentException.
				if (!name.isEmpty()) {
					list.add(StoryEvent.valueOf(name));
				}
			}
		}
		return list;
	}
}
