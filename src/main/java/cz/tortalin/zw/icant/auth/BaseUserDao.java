/*
 * Inserts one payment as a new tplatby row, dated with the database's current date and time, so
 * every credit to a diner's account is a separate row.
 */
package cz.tortalin.zw.icant.auth;

import java.math.BigDecimal;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * JDBC implementation of UserDao.
 */
public class BaseUserDao extends JdbcDaoSupport implements UserDao {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addMoneyToUser(Integer stravnikId, BigDecimal castka, int druhPlatbyId, int pokladnaId) {
		getJdbcTemplate().update("INSERT INTO tplatby (Stravnik_Id, Castka, DruhPlatby_Id, Pokladna_Id, DatumPlatby, CasPlatby) "
				+ "VALUES (?, ?, ?, ?, CURDATE(), CURTIME())", stravnikId, castka, druhPlatbyId, pokladnaId);
	}
}
