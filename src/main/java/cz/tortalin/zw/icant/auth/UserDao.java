package cz.tortalin.zw.icant.auth;

import java.math.BigDecimal;

/**
 * Data access for diners' accounts.
 */
public interface UserDao {

	/**
	 * Credits the user's account with one payment.
	 * @param stravnikId User ID
	 * @param castka amount
	 * @param druhPlatbyId payment type
	 * @param pokladnaId cash desk
	 */
	void addMoneyToUser(Integer stravnikId, BigDecimal castka, int druhPlatbyId, int pokladnaId);
}
