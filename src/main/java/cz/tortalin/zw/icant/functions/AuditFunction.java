/*
 * Appends one taudit row per user action, with the enum fixing the numeric kinds. The tests count
 * these rows by Typ_Id, for example three of kind 5 after three exchange calls.
 */
package cz.tortalin.zw.icant.functions;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Writes the audit trail of users' actions into taudit.
 */
public class AuditFunction extends JdbcDaoSupport {

	/**
	 * The kind of action, stored in taudit.Typ_Id.
	 */
	public enum AuditType {
		MAKE(1),
		PLUS(2),
		MINUS(3),
		DELETE(4),
		BURZA(5),
		VYDEJNA(6);

		private int typeId;

		private AuditType(int typeId) {
			this.typeId = typeId;
		}

		public int getTypeId() {
			return typeId;
		}
	}

	/**
	 * Records one action of a user, stamped with the current time.
	 * @param stravnikId User ID
	 * @param typeId {@link AuditType} id
	 * @param text what was done
	 */
	public void audit(Integer stravnikId, int typeId, String text) {
		// NOW() takes the time from the database clock, not the JVM's.
		getJdbcTemplate().update("INSERT INTO taudit (Stravnik_Id, Typ_Id, Text, DatumCas) VALUES (?, ?, ?, NOW())",
				stravnikId, typeId, text);
	}
}
