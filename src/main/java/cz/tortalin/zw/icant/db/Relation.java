/*
 * Immutable value for one meal relation as the DAO reports it for a user and day.
 */
package cz.tortalin.zw.icant.db;

/**
 * A relation between a main meal and a dependent meal, with the user's pieces of the partner meal.
 */
public class Relation {

	private final Integer hlavniChodId;
	private final Integer zavislyChodId;
	private final boolean automat;
	/**
	 * In CanteenDaoTest the relation row's last column, 2, comes back here.
	 */
	private final int chodyCnt;
	/**
	 * The user's pieces of the other meal of the pair. This is 1 for main meal 10 when meal 20 is
	 * held, and 0 seen from meal 20 when meal 10 is not held.
	 */
	private final Integer relationMealCount;

	public Relation(Integer hlavniChodId, Integer zavislyChodId, boolean automat, int chodyCnt, Integer relationMealCount) {
		this.hlavniChodId = hlavniChodId;
		this.zavislyChodId = zavislyChodId;
		this.automat = automat;
		this.chodyCnt = chodyCnt;
		this.relationMealCount = relationMealCount;
	}

	public Integer getHlavniChodId() {
		return hlavniChodId;
	}

	public Integer getZavislyChodId() {
		return zavislyChodId;
	}

	public boolean isAutomat() {
		return automat;
	}

	public int getChodyCnt() {
		return chodyCnt;
	}

	public Integer getRelationMealCount() {
		return relationMealCount;
	}
}
