/*
 * Starts the mission request from the confirmed dialog. It collects the ids of the checked
 * enemies, builds a mission create request and sends it over the map screen's connection. A
 * MissionCreateHandler is attached to process the reply, and that handler keeps this action so it
 * can later reach the same confirm action, dialog and character.
 */
package privabex.engine.client.ui.dialog.mission;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.message.command.MissionCreateRequest;
import privabex.engine.client.util.Callback;

class SendMissionCreateAction implements Callback {

    /**
     * The confirm action holding the mission, target, dialog and selected deal that the request is
     * built from.
     */
    final ConfirmAction confirm;

    SendMissionCreateAction(ConfirmAction confirm){
        this.confirm = confirm;
    }

    @Override
    public void perform() {
		// One boxed id per checked row, in row order; if no row is checked the list stays empty
		// and is still sent.
		List<Long> enemyIds = new ArrayList<Long>();
		try {
            for (MissionDialog.EnemyRow row : confirm.dialog.enemyRows){
				if (row.control.isChecked()) {
					enemyIds.add(Long.valueOf(row.enemy.getEnemy().getId()));
				}
			}
		} catch (RuntimeException ex) {
			// A runtime failure while reading the rows is replaced by a new exception with a fixed
			// message, and the original is not attached as its cause.
			throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(69.0), (char) Math.abs(114),
                    (char) (int) Math.abs(114.0), 'o', (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(105L), (char) Math.abs(110), (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(109L), (char) (int) Math.abs(105.0), 's', (char) Math.abs(115),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(111.0), (char) (int) Math.abs(110L), ' ',
                    (char) (int) Math.abs(99.0), (char) (int) Math.abs(111L), 'n', 'f', 'i',
                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(109L), ' ', (char) (int) Math.abs(104.0F),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(110L), 'd', (char) (int) Math.abs(108.0),
                    (char) Math.abs(101), (char) (int) Math.abs(114.0), ',', ' ', (char) Math.abs(97),
                    (char) (int) Math.abs(100.0), (char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F),
                    (char) Math.abs(110), (char) (int) Math.abs(103.0F), ' ', (char) Math.abs(115),
                    (char) Math.abs(101), 'l', (char) (int) Math.abs(101.0), (char) Math.abs(99), (char) Math.abs(116),
                    'e', 'd', ' ', (char) (int) Math.abs(115.0), 'o', (char) (int) Math.abs(108.0F),
                    (char) (int) Math.abs(100.0F), (char) Math.abs(105), 'e', (char) (int) Math.abs(114.0), 's'}));
		}
        // a character that already has an id is not sent along
        MissionCreateRequest request = new MissionCreateRequest(
				confirm.mission.getCharacter().getId() > 0L ? null : confirm.mission.getCharacter(),
                confirm.target.getTargetId(),
				confirm.dialog.selectedDeal.getDealId(),
                enemyIds,
            MapScreen.getInstance().getMap().getMapState());
		// The request also carries the current map state, and the handler is given the same
		// request instance that is sent.
		MapScreen.getInstance().getConnection().send(request, new MissionCreateHandler(this, request), true);
    }
}
