/*
 * Processes the config response's message list in place. It removes messages whose ids the user
 * suppressed, shows a notice when none remain and the map name equals GameConstants.MAP_NAME, then
 * consumes messages from the front up to the first announcement and shows that one in an
 * AnnouncementDialog that receives this task. Consumed messages are gone from the response, so a
 * later perform call continues with whatever messages are left after the last announcement shown.
 */
package privabex.engine.client;

import java.util.Iterator;
import java.util.List;

import privabex.engine.client.domain.entity.Message;
import privabex.engine.client.domain.entity.MessageAnnouncement;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.ui.dialog.NoticeDialog;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.ValueHolder;

class MessageFilterTask implements Callback {
	final GameStartupTask startupTask;
	/**
	 * Compared with String.valueOf of each message id, so it must hold id strings.
	 */
	final List suppressedIds;
	/**
	 * Filled by GameStartupTask with this task itself once construction finishes.
	 */
	final ValueHolder holder;

	MessageFilterTask(GameStartupTask startupTask, List suppressedIds, ValueHolder holder) {
		this.startupTask = startupTask;
		this.suppressedIds = suppressedIds;
		this.holder = holder;
	}

	@Override
	public void perform() {
		// drop the messages the user chose to suppress
		for (Iterator iterator = startupTask.configTask.response.getMessages().iterator(); iterator.hasNext();) {
			Message message = (Message) iterator.next();
			// Matching is by string equality. For example, id 42 matches the entry "42", but would
			// not match an Integer 42 stored in the list.
			if (suppressedIds.contains(String.valueOf(message.getId()))) {
				Log.debug(new String(new char[] { (char) (int) Math.abs(83L), 'k', 'i', 'p', (char) (int) Math.abs(112L),
						(char) (int) Math.abs(105L), 'n', 'g', (char) (int) Math.abs(32L), (char) (int) Math.abs(109L),
						(char) (int) Math.abs(101.0), (char) Math.abs(115), (char) (int) Math.abs(115L),
						(char) Math.abs(97), (char) (int) Math.abs(103.0), (char) (int) Math.abs(101.0), ' ', '[' }) + message + new String(new char[] { (char) (int) Math.abs(93L), (char) Math.abs(32), (char) (int) Math.abs(40.0F),
						(char) (int) Math.abs(115.0), 'u', (char) (int) Math.abs(112.0F), 'p', 'r',
						(char) (int) Math.abs(101.0), (char) Math.abs(115), (char) Math.abs(115),
						(char) (int) Math.abs(101.0F), 'd', ' ', 'b', (char) Math.abs(121), ' ', 'u', 's',
						(char) Math.abs(101), (char) (int) Math.abs(114.0), (char) (int) Math.abs(41.0) }));
				iterator.remove();
			}
		}

		// Checked after suppression, so a list emptied entirely by suppressed ids also triggers
		// the notice. mapName must be non-null, or the equals call throws.
		if (startupTask.configTask.response.getMessages().isEmpty() && startupTask.configTask.response.getMetadata().mapName.equals(GameConstants.MAP_NAME)) {
			new NoticeDialog(new String(new char[] { (char) Math.abs(89), (char) (int) Math.abs(111L), (char) Math.abs(117),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(104L), (char) (int) Math.abs(97.0F), 'v',
					(char) Math.abs(101), (char) (int) Math.abs(32.0), 'a', 'n', (char) (int) Math.abs(32.0F), 'o',
					(char) (int) Math.abs(108.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101L),
					(char) (int) Math.abs(114L), (char) (int) Math.abs(32.0F), 'p', 'r', 'o', (char) Math.abs(102),
					(char) (int) Math.abs(105.0F), (char) (int) Math.abs(108L), (char) (int) Math.abs(101L),
					(char) Math.abs(44), (char) (int) Math.abs(32.0), '<', (char) (int) Math.abs(98L), 'r', '/',
					(char) (int) Math.abs(62.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(110L), 'd',
					(char) Math.abs(32), (char) (int) Math.abs(97.0), (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0F),
					(char) (int) Math.abs(108.0), (char) (int) Math.abs(97.0), 'y', 'i', (char) (int) Math.abs(110.0),
					(char) (int) Math.abs(103.0), (char) (int) Math.abs(32L), (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0F),
					(char) Math.abs(110), ' ', (char) (int) Math.abs(111.0), (char) (int) Math.abs(108.0F),
					(char) (int) Math.abs(100.0), ' ', (char) (int) Math.abs(118.0F), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(115.0F), 'i', (char) (int) Math.abs(111.0),
					(char) (int) Math.abs(110.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(111.0F),
					(char) (int) Math.abs(102L), (char) (int) Math.abs(32.0F), 't', 'h', (char) (int) Math.abs(101L),
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(103.0), 'a', (char) (int) Math.abs(109L), 'e',
					(char) Math.abs(32), (char) (int) Math.abs(109.0F), 'a', (char) Math.abs(112), '.', '<',
					(char) (int) Math.abs(98L), (char) Math.abs(114), (char) Math.abs(47), '>',
					(char) (int) Math.abs(60.0F), (char) (int) Math.abs(98L), (char) Math.abs(114),
					(char) (int) Math.abs(47.0F), '>', ' ', 'I', (char) (int) Math.abs(102.0F),
					(char) (int) Math.abs(32L), 'y', (char) (int) Math.abs(111.0F), (char) (int) Math.abs(117.0),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(119L), (char) Math.abs(97), (char) Math.abs(110),
					't', ' ', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L), ' ',
					(char) (int) Math.abs(97L), (char) (int) Math.abs(99.0), (char) (int) Math.abs(99L),
					(char) (int) Math.abs(101.0), 's', (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(110.0F), (char) (int) Math.abs(101.0), 'w', (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F), (char) (int) Math.abs(102L), 'e',
					(char) (int) Math.abs(97.0F), (char) (int) Math.abs(116.0F), 'u', (char) (int) Math.abs(114L),
					(char) (int) Math.abs(101.0), 's', (char) (int) Math.abs(44.0F), (char) Math.abs(32),
					(char) (int) Math.abs(60.0), (char) (int) Math.abs(98L), (char) Math.abs(114),
					(char) (int) Math.abs(47.0F), '>', (char) (int) Math.abs(114.0F), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(116.0), (char) Math.abs(97),
					(char) (int) Math.abs(114.0F), (char) (int) Math.abs(116.0), ' ', (char) (int) Math.abs(116.0F),
					(char) Math.abs(104), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0F), 'g',
					(char) (int) Math.abs(97L), (char) (int) Math.abs(109L), 'e', (char) Math.abs(32),
					(char) Math.abs(119), 'i', (char) Math.abs(116), 'h', ' ', (char) Math.abs(97),
					(char) (int) Math.abs(32L), (char) (int) Math.abs(110.0), 'e', (char) (int) Math.abs(119.0), ' ',
					(char) (int) Math.abs(112.0), 'r', 'o', (char) (int) Math.abs(102.0F), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(108L), 'e', ' ', (char) (int) Math.abs(40L), 't', (char) Math.abs(104), 'r',
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(117L), (char) (int) Math.abs(103L), 'h',
					(char) (int) Math.abs(32L), (char) (int) Math.abs(83.0F), (char) Math.abs(101),
					(char) Math.abs(116), (char) (int) Math.abs(116.0), (char) (int) Math.abs(105L),
					(char) (int) Math.abs(110L), 'g', (char) (int) Math.abs(115.0), (char) Math.abs(32), 'm',
					(char) Math.abs(101), 'n', (char) (int) Math.abs(117.0F), (char) (int) Math.abs(41.0F),
					(char) (int) Math.abs(46.0F) }), true).addToScreen();
		}

		// show the first announcement among the remaining messages
		for (Iterator iterator1 = startupTask.configTask.response.getMessages().iterator(); iterator1.hasNext();) {
			Message message1 = (Message) iterator1.next();
			// Every message visited is removed before its type is checked, so non-announcements
			// ahead of the first announcement are dropped, not deferred. For example, [text A,
			// announcement B, announcement C] loses A and B, shows B, and leaves only C.
			iterator1.remove();
			if (message1 instanceof MessageAnnouncement) {
				MessageAnnouncement messageAnnouncement = (MessageAnnouncement) message1;
				Log.debug(new String(new char[] { (char) (int) Math.abs(83.0), (char) (int) Math.abs(104L), (char) (int) Math.abs(111.0F),
						(char) (int) Math.abs(119.0), 'i', (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0),
						(char) (int) Math.abs(32L), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F),
						(char) (int) Math.abs(110L), (char) (int) Math.abs(111.0), 'u', (char) (int) Math.abs(110L), 'c',
						(char) (int) Math.abs(101L), (char) (int) Math.abs(109L), (char) (int) Math.abs(101.0),
						(char) (int) Math.abs(110L), (char) (int) Math.abs(116L), ' ', (char) (int) Math.abs(91L) }) + messageAnnouncement + new String(new char[] { (char) (int) Math.abs(93.0F) }));
				// The dialog receives this task, a title string and the announcement.
				new AnnouncementDialog(this, new String(new char[] { (char) (int) Math.abs(65.0), 'n', (char) (int) Math.abs(110.0), (char) Math.abs(111),
						(char) (int) Math.abs(117.0), (char) Math.abs(110), (char) (int) Math.abs(99.0F),
						(char) (int) Math.abs(101.0F), (char) (int) Math.abs(109L), 'e', 'n', (char) (int) Math.abs(116.0F) }), messageAnnouncement).addToScreen();
				// Only one announcement is shown per call; the messages after it stay in the list.
				break;
			}
		}

	}
}
