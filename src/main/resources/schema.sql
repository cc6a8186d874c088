-- Tables and the stored function of the canteen, MariaDB.

CREATE TABLE tkategorie (
	Kategorie_Id INT NOT NULL PRIMARY KEY,
	pocetdot INT NOT NULL DEFAULT 0,
	velikostPorce INT NULL
);

CREATE TABLE tstravnici (
	Stravnik_Id INT NOT NULL,
	Kategorie_Id INT NOT NULL,
	PlatnostOd DATE NOT NULL,
	PlatnostDo DATE NULL,
	PRIMARY KEY (Stravnik_Id, PlatnostOd)
);

CREATE TABLE tchody (
	Chod_Id INT NOT NULL PRIMARY KEY,
	typChodu INT NOT NULL,
	SkupChodu_Id INT NULL,
	zobrazitchod INT NOT NULL DEFAULT 1
);

CREATE TABLE tcenik (
	Chod_Id INT NOT NULL,
	Kategorie_Id INT NOT NULL,
	PlatnostCenyOd DATE NOT NULL,
	PlatnostCenyDo DATE NULL,
	DotChod INT NOT NULL DEFAULT 0,
	PocetKusuDo INT NOT NULL DEFAULT 0,
	Cena1VcetneDPH DECIMAL(10,2) NOT NULL,
	Cena2VcetneDPH DECIMAL(10,2) NOT NULL,
	PRIMARY KEY (Chod_Id, Kategorie_Id, PlatnostCenyOd)
);

CREATE TABLE jidlo (
	cid INT NOT NULL,
	datum DATE NOT NULL,
	id_misto INT NOT NULL,
	schvaleno INT NOT NULL DEFAULT 0,
	jidel_max INT NOT NULL DEFAULT 0,
	PRIMARY KEY (cid, datum, id_misto)
);

CREATE TABLE rtr_relace (
	relace_id INT NOT NULL PRIMARY KEY,
	hlavni_chod_id INT NOT NULL,
	zavisly_chod_id INT NOT NULL,
	automat CHAR(1) NOT NULL DEFAULT '0',
	chody_cnt INT NOT NULL DEFAULT 1
);

CREATE TABLE rtr_sablony (
	sablona_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	variant INT NOT NULL,
	id_misto INT NOT NULL,
	id_kategorie INT NULL,
	relace_id INT NULL,
	platiOd DATE NOT NULL,
	platiDo DATE NULL,
	dayOfWeek INT NULL,
	Priority INT NOT NULL DEFAULT 0,
	maxKusu INT NOT NULL DEFAULT 1,
	objednatdo TIME NOT NULL,
	zrusitdo TIME NOT NULL,
	daysObjednat INT NOT NULL DEFAULT 0,
	daysZrusit INT NOT NULL DEFAULT 0,
	absoluteLimitObjednat INT NOT NULL DEFAULT 0,
	absoluteLimitZrusit INT NOT NULL DEFAULT 0,
	objednatdodisplay TIME NULL,
	zrusitdodisplay TIME NULL,
	vydejoddisplay TIME NULL,
	vydejdodisplay TIME NULL,
	burzaod TIME NULL,
	burzado TIME NULL,
	vydejDo TIME NULL,
	hromadne INT NOT NULL DEFAULT 1
);

CREATE TABLE tobjednavky (
	Objednavka_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Stravnik_Id INT NOT NULL,
	Jidelna_Id INT NOT NULL DEFAULT 0,
	Vydejna_Id INT NOT NULL,
	Datum DATE NOT NULL,
	Chod_Id INT NOT NULL,
	Kusu INT NOT NULL DEFAULT 1,
	VydanoKusu INT NOT NULL DEFAULT 0,
	KusuC1 INT NOT NULL DEFAULT 0,
	KusuC2 INT NOT NULL DEFAULT 0,
	platne INT NOT NULL DEFAULT 1,
	Burza INT NOT NULL DEFAULT 0,
	BurzaDatumCas DATETIME NULL,
	CasObj TIME NULL,
	DatumObj DATE NULL,
	ZdrojObj_Id INT NULL,
	VlastChodu_Id INT NULL,
	UNIQUE KEY uk_objednavka (Stravnik_Id, Vydejna_Id, Datum, Chod_Id)
);

CREATE TABLE trating (
	Objednavka_Id INT NOT NULL PRIMARY KEY,
	rating INT NOT NULL
);

CREATE TABLE tdruhplatby (
	DruhPlatby_Id INT NOT NULL PRIMARY KEY,
	DruhPlatbyKonto INT NOT NULL DEFAULT 0
);

-- Payment type 9: money returned for a cancelled order; it counts on the account.
INSERT INTO tdruhplatby (DruhPlatby_Id, DruhPlatbyKonto) VALUES (9, 1);

CREATE TABLE tplatby (
	Platba_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Stravnik_Id INT NOT NULL,
	Castka DECIMAL(10,2) NOT NULL,
	DruhPlatby_Id INT NOT NULL,
	Pokladna_Id INT NOT NULL,
	DatumPlatby DATE NOT NULL,
	CasPlatby TIME NOT NULL
);

CREATE TABLE tuzaverka (
	Stravnik_Id INT NOT NULL,
	DatumUzaverky DATE NOT NULL,
	ZustatekKontaUz DECIMAL(10,2) NOT NULL,
	PRIMARY KEY (Stravnik_Id, DatumUzaverky)
);

CREATE TABLE pavzust (
	oscis INT NOT NULL,
	obdobi CHAR(7) NOT NULL,
	jine DECIMAL(10,2) NOT NULL DEFAULT 0,
	zustatek DECIMAL(10,2) NOT NULL DEFAULT 0,
	PRIMARY KEY (oscis, obdobi)
);

CREATE TABLE tvydejny (
	Vydejna_Id INT NOT NULL PRIMARY KEY,
	verejna INT NOT NULL DEFAULT 1
);

CREATE TABLE tzakvyd (
	Stravnik_Id INT NOT NULL,
	Vydejna_Id INT NOT NULL,
	PRIMARY KEY (Stravnik_Id, Vydejna_Id)
);

CREATE TABLE tzasji (
	Chod_Id INT NOT NULL,
	Stravnik_Id INT NOT NULL,
	PRIMARY KEY (Chod_Id, Stravnik_Id)
);

CREATE TABLE taudit (
	Audit_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	Stravnik_Id INT NULL,
	Typ_Id INT NOT NULL,
	Text TEXT NULL,
	DatumCas DATETIME NOT NULL
);

-- Charges for the user's live orders dated in the range, at the price valid on each order's date
-- for the user's category: both price levels with donation, Cena1 for every piece without it.
CREATE FUNCTION getpredpis(stravnikId INT, useDonation BOOLEAN, dateFrom DATE, dateTo DATE) RETURNS DECIMAL(12,2)
RETURN (SELECT IFNULL(SUM(IF(useDonation, o.KusuC1 * c.Cena1VcetneDPH + o.KusuC2 * c.Cena2VcetneDPH,
		o.Kusu * c.Cena1VcetneDPH)), 0)
	FROM tobjednavky o
	JOIN tstravnici s ON s.Stravnik_Id = o.Stravnik_Id AND s.PlatnostOd <= o.Datum
		AND (s.PlatnostDo >= o.Datum OR s.PlatnostDo IS NULL)
	JOIN tcenik c ON c.Chod_Id = o.Chod_Id AND c.Kategorie_Id = s.Kategorie_Id AND c.PlatnostCenyOd <= o.Datum
		AND (c.PlatnostCenyDo >= o.Datum OR c.PlatnostCenyDo IS NULL)
	WHERE o.Stravnik_Id = stravnikId AND o.platne >= 0 AND o.Datum BETWEEN dateFrom AND dateTo);
