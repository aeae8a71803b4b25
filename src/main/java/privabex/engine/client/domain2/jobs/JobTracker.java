/*
 * Holds one Job together with the objective, distance marker and position supplier that
 * same-package code assigns. It reports whether the job may be aborted and whether every objective
 * is achieved.
 */
package privabex.engine.client.domain2.jobs;

import privabex.engine.client.domain.entity.Job;
import privabex.engine.client.domain.entity.Objective;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.sprite.DistanceMarker;
import privabex.engine.client.util.Supplier;

public class JobTracker {
	Objective objective;
	DistanceMarker sprite;
	Supplier<Position> path;
	private Job job;
	
	JobTracker(Job job) {
		this.job = job;
	}

	public boolean isAbortable() {
		return job.getType().isAbortable();
	}

	
	
	public Job getJob() {
		return job;
	}

	public DistanceMarker getSprite() {
		return sprite;
	}

	public Objective getObjective() {
		return objective;
	}
	
	/**
	 * Returns true for a job with no objectives and stops scanning at the first objective that is
	 * not achieved.
	 */
	public boolean allObjectivesDone(){
		boolean allDone = true;
		for (Objective objective : job.getObjectives()) {
			if (!objective.isAchieved()){
				allDone = false;
				break;
			}
		}
		return allDone;
	}
}
