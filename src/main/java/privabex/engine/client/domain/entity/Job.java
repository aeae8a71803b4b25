/*
 * Describes a job as a type, a description and a list of objectives, plus callback slots for
 * assignment, success and failure. Jackson identity info numbers each instance from an integer
 * sequence, so after the first full copy, later references to the same job serialize as that
 * number. The callbacks are transient, so Java serialization drops them and a deserialized job has
 * them null until they are set again.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public class Job extends Persistable implements Serializable {
	private static final long serialVersionUID = 1L;

	private String description;
	private List<Objective> objectives = new ArrayList<>();
	private JobType type;

	private transient CallbackParam<Callback> onAssigned;
	private transient CallbackParam<Callback> onFailure;
	private transient CallbackParam<Callback> onSuccess;

	@Deprecated
	public Job() {
	}

	/**
	 * The id is written before the check, so PendingRegistry.assignTemporaryId receives a job
	 * whose id is already zero or negative. The objectives list passed in replaces the default
	 * empty list.
	 */
	public Job(long id, JobType type, String description, List<Objective> objectives) {
		super();
		this.id = id;
		if(id <= 0) {
			PendingRegistry.assignTemporaryId(this);
		}
		this.type = type;
		this.description = description;
		this.objectives = objectives;
	}

	public String getDescription() {
		return description;
	}

	public List<Objective> getObjectives() {
		return objectives;
	}

	public CallbackParam<Callback> getOnAssigned() {
		return onAssigned;
	}

	public CallbackParam<Callback> getOnSuccess() {
		return onSuccess;
	}

	public JobType getType() {
		return type;
	}

	public void setOnAssigned(CallbackParam<Callback> onAssigned) {
		this.onAssigned = onAssigned;
	}

	public void setOnFailure(CallbackParam<Callback> onFailure) {
		this.onFailure = onFailure;
	}

	public void setOnSuccess(CallbackParam<Callback> onSuccess) {
		this.onSuccess = onSuccess;
	}
}
