/*
 * Holds one diner's identity, rules and money figures as plain mutable fields with no checks. The
 * service reads the rule flags when ordering and writes the balance and monthly spending back into
 * the same instance. A caller that keeps one instance across calls therefore sees each order's
 * effect on the balance without reloading it.
 */
package cz.tortalin.zw.icant.auth;

/**
 * The logged-in diner. The login fills it; the service reads its rules and keeps its credit balance
 * and monthly spending up to date.
 */
public class CanteenUser {

	/**
	 * Used as Stravnik_Id in every query and audit row, so it must be set before any service call.
	 */
	private Integer id;
	private Integer kategorie;
	private Integer vydejna;
	private Integer velikostPorce;
	private Integer vlastnostChodu;
	private int specialniPravidlo;
	/**
	 * Starts at 0.0 until actualizeZustatekKreditu loads it. The credit checks read this field
	 * rather than the database: the tests raise it to 500 to let a purchase through.
	 */
	private double zustatekKreditu;
	private double maxKredit;
	/**
	 * Spending in the current month, written by actualizeMesicniSpotreba.
	 */
	private double mesicniSpotreba;
	private boolean kontrolovatKredit;
	private boolean fixVydejna;
	private boolean hromadny;
	/**
	 * When true, a diner who already holds a meal is refused another piece of it from the
	 * exchange, and pricing counts the held piece as the one being priced.
	 */
	private boolean onlyOneMessPerMeal;
	/**
	 * When true, cancelling one order cancels all of the user's orders for that day at the
	 * servery.
	 */
	private boolean specCelyDen;
	private boolean specPevneObjednavky;
	/**
	 * When true, a second meal of a meal type already ordered for the day is refused.
	 */
	private boolean specJenJednoJidloDenne;
	private boolean specNemoznostOdhlasek;

	/**
	 * @return a short text naming the user, appended to log lines
	 */
	public String getInfoForDebug() {
		// String concatenation prints unset ids as null, so this works on a user that is only
		// partly filled.
		return " [strId: " + id + ", katId: " + kategorie + ", vydId: " + vydejna + "]";
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getKategorie() {
		return kategorie;
	}

	public void setKategorie(Integer kategorie) {
		this.kategorie = kategorie;
	}

	public Integer getVydejna() {
		return vydejna;
	}

	public void setVydejna(Integer vydejna) {
		this.vydejna = vydejna;
	}

	public Integer getVelikostPorce() {
		return velikostPorce;
	}

	public void setVelikostPorce(Integer velikostPorce) {
		this.velikostPorce = velikostPorce;
	}

	public Integer getVlastnostChodu() {
		return vlastnostChodu;
	}

	public void setVlastnostChodu(Integer vlastnostChodu) {
		this.vlastnostChodu = vlastnostChodu;
	}

	public int getSpecialniPravidlo() {
		return specialniPravidlo;
	}

	public void setSpecialniPravidlo(int specialniPravidlo) {
		this.specialniPravidlo = specialniPravidlo;
	}

	public double getZustatekKreditu() {
		return zustatekKreditu;
	}

	public void setZustatekKreditu(double zustatekKreditu) {
		this.zustatekKreditu = zustatekKreditu;
	}

	public double getMaxKredit() {
		return maxKredit;
	}

	public void setMaxKredit(double maxKredit) {
		this.maxKredit = maxKredit;
	}

	public void setMesicniSpotreba(double mesicniSpotreba) {
		this.mesicniSpotreba = mesicniSpotreba;
	}

	public boolean isKontrolovatKredit() {
		return kontrolovatKredit;
	}

	public void setKontrolovatKredit(boolean kontrolovatKredit) {
		this.kontrolovatKredit = kontrolovatKredit;
	}

	public boolean isFixVydejna() {
		return fixVydejna;
	}

	public void setFixVydejna(boolean fixVydejna) {
		this.fixVydejna = fixVydejna;
	}

	public boolean isHromadny() {
		return hromadny;
	}

	public void setHromadny(boolean hromadny) {
		this.hromadny = hromadny;
	}

	public boolean isOnlyOneMessPerMeal() {
		return onlyOneMessPerMeal;
	}

	public void setOnlyOneMessPerMeal(boolean onlyOneMessPerMeal) {
		this.onlyOneMessPerMeal = onlyOneMessPerMeal;
	}

	public boolean isSpecCelyDen() {
		return specCelyDen;
	}

	public void setSpecCelyDen(boolean specCelyDen) {
		this.specCelyDen = specCelyDen;
	}

	public boolean isSpecPevneObjednavky() {
		return specPevneObjednavky;
	}

	public void setSpecPevneObjednavky(boolean specPevneObjednavky) {
		this.specPevneObjednavky = specPevneObjednavky;
	}

	public boolean isSpecJenJednoJidloDenne() {
		return specJenJednoJidloDenne;
	}

	public void setSpecJenJednoJidloDenne(boolean specJenJednoJidloDenne) {
		this.specJenJednoJidloDenne = specJenJednoJidloDenne;
	}

	public boolean isSpecNemoznostOdhlasek() {
		return specNemoznostOdhlasek;
	}

	public void setSpecNemoznostOdhlasek(boolean specNemoznostOdhlasek) {
		this.specNemoznostOdhlasek = specNemoznostOdhlasek;
	}
}
