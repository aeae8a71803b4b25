/*
 * Models mission goals: an abstract base holds a description, timing fields, an achieved flag and
 * success and failure callbacks, and nested subclasses expose a map position through HasPosition.
 * Delivery, KillCharacter and Pickup take the position straight from their character,
 * NavigateToPosition returns a stored fixed position, and MeetCharacter returns one reused
 * Position offset from its character. The callbacks are transient, so they are null after Java
 * deserialization and have to be set again.
 */
package privabex.engine.client.domain.entity;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serializable;

import privabex.engine.client.domain.map.Position;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;

@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
public abstract class Objective extends Persistable implements Serializable {
	/**
	 * Has no constructor that sets character, and getPosition delegates to it, so character has to
	 * be non-null before the position is read.
	 */
	public static class Delivery extends Objective implements HasPosition {
		private static final long serialVersionUID = 1L;
		private BaseCharacter character;
		
		@Override
		public Position getPosition() {
			return character.getPosition();
		}
	}	

	public static class KillCharacter extends Objective implements HasPosition {
		private static final long serialVersionUID = 1L;
		private BaseCharacter character;
		
		@Override
		public Position getPosition() {
			return character.getPosition();
		}
	}	
	
	public interface HasPosition {
		Position getPosition();
	}
	
	public static class MeetCharacter extends Objective implements HasPosition {
		private static final long serialVersionUID = 1L;
		private BaseCharacter character;
		
		/**
		 * One Position object shared by every getPosition call on this instance; it is not
		 * transient, so it is serialized with the objective.
		 */
		Position cachedPosition = new Position(0, 0);
        
		@Deprecated
		public MeetCharacter() {
		}

		/**
		 * Passes id 0, so the base constructor always requests a temporary id for a new
		 * MeetCharacter.
		 */
		public MeetCharacter(String description, BaseCharacter character) {
			super(0, description);
			this.character = character;
		}

		/**
		 * Overwrites the cached Position with the character's rounded coordinates, then translates
		 * it by 50 on each axis, so rounded (11, 20) becomes (61, 70). The same object is returned
		 * on every call, so a result kept from an earlier call changes when getPosition runs
		 * again.
		 */
		@Override
		public Position getPosition() {
			Position pos = this.cachedPosition;
			pos.setIntegerCoordinates(character.getPosition().getRoundedX(), character.getPosition().getRoundedY());
			pos.translate(50, 50);
			return pos;
		}

		public BaseCharacter getCharacter() {
			return character;
		}		
	}	

	public static class NavigateToPosition extends Objective implements HasPosition {
		private static final long serialVersionUID = 1L;
		private Position position;
		
		@Deprecated
		public NavigateToPosition() {
		}

		/**
		 * Passes id 0, so a temporary id is always requested; the given Position is stored as is
		 * and returned by getPosition.
		 */
		public NavigateToPosition(String description, Position position) {
			super(0, description);
			this.position = position;
		}

		@Override
		public Position getPosition() {
			return position;
		}
	}

	public static class Pickup extends Objective implements HasPosition {
		private static final long serialVersionUID = 1L;
		private BaseCharacter character;
		
		@Override
		public Position getPosition() {
			return character.getPosition();
		}
	}

	private String description;
	private long startTimeMS;
	private long timeLimitMS;
	private boolean achieved;
	/**
	 * Transient, like onSuccess: Java serialization skips both callbacks.
	 */
	private transient CallbackParam<Callback> onFailure;

	private transient CallbackParam<Callback> onSuccess;

	@Deprecated
	public Objective() {		
	}
	
	/**
	 * Subclass constructors pass id 0 here, so a non-positive id routes the object to
	 * PendingRegistry.assignTemporaryId.
	 */
	public Objective(long id, String description) {
		super();
		this.id = id;
		if (id <= 0) {
			PendingRegistry.assignTemporaryId(this);
		}
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public CallbackParam<Callback> getOnSuccess() {
		return onSuccess;
	}

	public boolean isAchieved() {
		return achieved;
	}

	/**
	 * Only sets the flag; it does not invoke onSuccess or any other callback.
	 */
	public void markAchieved() {
		achieved = true;
	}

	public void setOnFailure(CallbackParam<Callback> onFailure) {
		this.onFailure = onFailure;
	}

	public void setOnSuccess(CallbackParam<Callback> onSuccess) {
		this.onSuccess = onSuccess;
	}
}
