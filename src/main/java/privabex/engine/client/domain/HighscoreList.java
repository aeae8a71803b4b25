/*
 * Serializable wrapper around a list of Highscore entries. Each entry holds a profile id, name,
 * respect, cars, home property, country and name-change history. Equality of two lists delegates
 * to List.equals, which compares entries in order through Highscore.equals. So two lists match
 * only when they have the same length and each pair of entries matches.
 */
package privabex.engine.client.domain;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.entity.ProfileNameChange;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.VehicleType;

public class HighscoreList implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Highscore> scores;

	public HighscoreList() {
	}

	public HighscoreList(List<Highscore> scores) {
		this.scores = scores;
	}

	public List<Highscore> getScores() {
		return scores;
	}

	public boolean equals(Object obj) {
		return ((obj instanceof HighscoreList)) && ((HighscoreList)obj).scores.equals(this.scores);
	}

	/**
	 * The hash is the entry count, so equal lists, which always have equal sizes, share a hash.
	 * For example, any two three-entry lists both hash to 3.
	 */
	public int hashCode() {
		return this.scores.size();
	}

	public static class Highscore implements Serializable {

		private static final long serialVersionUID = 1L;

		private long profileId;
		private String name;
		private int respect;
		private List<VehicleType> cars;
		private Property home;
		private String countryCode;
		private String countryName;
		private String city;
		private List<ProfileNameChange> nameChanges;

		public Highscore() {
		}

		public Highscore(long profileId, String name, int respect,
				List<VehicleType> cars, Property home, String countryCode,
				String countryName, List<ProfileNameChange> nameChanges) {
			this.profileId = profileId;
			this.name = name;
			this.respect = respect;
			this.cars = cars;
			this.home = home;
			this.countryCode = countryCode;
			this.countryName = countryName;
			this.nameChanges = nameChanges;
		}

		public List<VehicleType> getCars() {
			return this.cars;
		}

		public String getCountryCode() {
			return this.countryCode;
		}

		public Property getHome() {
			return this.home;
		}

		public List<ProfileNameChange> getNameChanges() {
			return this.nameChanges;
		}

		public long getProfileId() {
			return this.profileId;
		}

		/**
		 * Only profile id, respect and name take part; cars, home, country and name changes are
		 * ignored. A null name on the other entry throws NullPointerException here.
		 */
		public boolean equals(Object o) {
			if ((o instanceof Highscore)) {
				Highscore highScore = (Highscore) o;
				return (highScore.getProfileId() == this.profileId)
						&& (highScore.getRespect() == this.respect)
						&& (highScore.getName().equals(this.name));
			}

			return false;
		}

		public int getRespect() {
			return this.respect;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Casting the long id to int keeps its low 32 bits, so 4294967297 hashes to 1. Entries
		 * that are equal share a profile id and therefore share a hash.
		 */
		public int hashCode() {
			return (int) this.profileId;
		}
	}
}
