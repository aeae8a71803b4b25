/*
 * Runs the visible part of vehicle entry: it plays the garage sound, turns the player towards the
 * vehicle's centre, and logs the new orientation and the player. The actual entry is left to
 * VehicleEntryCheck, scheduled 300 units later.
 */
package privabex.engine.client.player;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.platform.SoundManager;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;

class VehicleEntryTask implements Callback {
	
	final VehicleEntryAction action;
	
	VehicleEntryTask(VehicleEntryAction action) {
		this.action = action;
	}

	@Override
	public void perform() {
		// The sound plays at once, even when the later check refuses the entry.
		PrivabexEngineCoreLoader.getPlatform().getSoundManager().playSound(SoundManager.garageTrack);
		
		// Turning happens before the debug line, so the logged orientation is the one that faces
		// the vehicle's centre.
		action.self.faceTowards(new Position(action.vehicle.getCenterX(), action.vehicle.getCenterY()));
		Log.debug(new String(new char[]{(char) (int) Math.abs(69L), (char) (int) Math.abs(110L),
				(char) Math.abs(116), 'e', 'r', 'i', (char) (int) Math.abs(110.0), 'g', ' ', 'v',
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(104.0F), 'i', (char) (int) Math.abs(99L), 'l', 'e',
				',', (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(116.0F), (char) Math.abs(32), 'o', (char) (int) Math.abs(114.0), 'i',
				(char) (int) Math.abs(101.0F), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(116.0), 'a', 't',
				(char) Math.abs(105), 'o', 'n', ' ', (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(32.0F)})
				+ action.self.getOrientation()
				+ new String(new char[]{' ', (char) Math.abs(102), (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(114L), (char) Math.abs(32), 'c', (char) (int) Math.abs(104L),
				(char) (int) Math.abs(97.0), (char) (int) Math.abs(114L), (char) (int) Math.abs(97.0F),
				(char) Math.abs(99), 't', (char) Math.abs(101), 'r', (char) (int) Math.abs(32.0F), '['})
				+ action.self + new String(new char[]{(char) (int) Math.abs(93.0)}));
		
		// All entry conditions are checked again only when the check ticks, so a player who moves,
		// arms or gets a route in the meantime does not enter, and nothing reports it.
		new VehicleEntryCheck(this).scheduleIn(300);
	}
}
