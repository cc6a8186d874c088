-- Users 1 and 3 hold 100 on their accounts, user 2 nothing; all in category 1 with two subsidised
-- pieces a day. Meals 10 and 11 (type 1), 20 (type 2) and 30 (type 3, not subsidised) are served
-- tomorrow at servery 1 and can be ordered and cancelled until 23:59:59 on the day itself.
INSERT INTO tkategorie (Kategorie_Id, pocetdot) VALUES (1, 2);
INSERT INTO tstravnici VALUES (1, 1, '2000-01-01', NULL), (2, 1, '2000-01-01', NULL), (3, 1, '2000-01-01', NULL);
INSERT INTO tchody (Chod_Id, typChodu) VALUES (10, 1), (11, 1), (20, 2), (30, 3);
INSERT INTO tcenik VALUES (10, 1, '2000-01-01', NULL, 1, 1, 30, 50), (11, 1, '2000-01-01', NULL, 1, 1, 30, 50),
	(20, 1, '2000-01-01', NULL, 1, 1, 10, 20), (30, 1, '2000-01-01', NULL, 0, 1, 5, 8);
INSERT INTO jidlo SELECT Chod_Id, CURDATE() + INTERVAL 1 DAY, 1, 1, 10 FROM tchody;
INSERT INTO rtr_sablony (variant, id_misto, platiOd, platiDo, objednatdo, zrusitdo)
	SELECT Chod_Id, 1, '2000-01-01', '2099-12-31', '23:59:59', '23:59:59' FROM tchody;
INSERT INTO tvydejny VALUES (1, 1), (2, 1), (3, 1);
INSERT INTO tdruhplatby VALUES (1, 1), (2, 0);
INSERT INTO tplatby (Stravnik_Id, Castka, DruhPlatby_Id, Pokladna_Id, DatumPlatby, CasPlatby)
	VALUES (1, 100, 1, 1, CURDATE(), CURTIME()), (3, 100, 1, 1, CURDATE(), CURTIME());
