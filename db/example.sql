-- Example data for the RADIUS server (com.zenratix.RadiusServerApp): one prepaid client that calls
-- through its gateway, and the rates and route of its calls. Ids 9200-9299.
-- Load after db/schema.sql and db/settings.sql:
--   mysql -uroot -h127.0.0.1 itelswitch < db/example.sql
-- The file is re-loadable: its rows are deleted first. The caches of a running server reload the
-- rows within 5 s (vbSequencer), except vbSharedSecret, which is read at start and every 5 minutes.
-- db/example-radclient.md has the radclient commands that try authentication, accounting and routing against these rows.
--
--   client 9200  prepaid originating client (type 1, identified by the IP of its gateway 9200),
--                balance 10.00, rate plan 9200
--   client 9201  terminating carrier (type 2) behind gateway 9201
--   gateway 9200 127.0.0.10, originating (the h323-remote-address / h323-gw-address of its calls)
--   gateway 9201 127.0.0.20, terminating
--   destination 9200 code 99920; rate 9200: 0.60 per minute, billed per 60 s
--   route 9200   calls of client 9200 to destination 9200 through the NAS 9200 -> gateway 9201
--   vbSharedSecret 9200: NAS 127.0.0.1, secret testing123, NAS type 4 (Cisco); change NASTypeID
--                to try another type (1 Quintum, 3 GnuGK, 5 SVI routing, 8 Asterisk/iTelSwitchPlus);
--                it must be the only row of 127.0.0.1 (the server keeps one row per IP)

SET @now = ROUND(UNIX_TIMESTAMP(NOW(3)) * 1000);

DELETE FROM vbClient WHERE clAccountID IN (9200, 9201);
DELETE FROM vbClientBalance WHERE cbAccountID IN (9200, 9201);
DELETE FROM vbClientDetails WHERE cdClientAccountID IN (9200, 9201);
DELETE FROM vbGtway WHERE gtGatewayID IN (9200, 9201);
DELETE FROM vbRatePlan WHERE rpID = 9200;
DELETE FROM vbDestination WHERE dtDestID = 9200;
DELETE FROM vbCallRate WHERE crCallRateID = 9200;
DELETE FROM vbDestinationRatePlan WHERE drpID = 9200;
DELETE FROM vbRoute WHERE rtID IN (9200, 9202);
DELETE FROM vbSharedSecret WHERE id IN (9200, 9202);

-- clAuthenticationType packs one byte per method: PIN, caller ID, prefix, IP (0x01000000 = by IP);
-- clMaxCalls -1 = no limit of concurrent calls
INSERT INTO vbClient (clAccountID, clCustomerID, clCustomerType, clParentAccountID, clRatePlanID, clBillingPassword,
  clStatus, clMaxCalls, clTerRatePlan, clAuthenticationType, clLastModificationTime) VALUES
  (9200, 'prepaid9200', 1, -1, 9200, 'pw9200', 1, -1, -1, 16777216, @now),
  (9201, 'carrier9201', 2, -1, -1, 'pw9201', 1, -1, -1, 16777216, @now);
INSERT INTO vbClientBalance (cbAccountID, cbCreditLimit, cbBalance, cbLastModificationTime) VALUES
  (9200, 0, 10.00, @now),
  (9201, 0, 0, @now);
-- cdPaymentType 1 = prepaid
INSERT INTO vbClientDetails (cdClientAccountID, cdPaymentType, cdLastModificationTime) VALUES
  (9200, 1, @now),
  (9201, 2, @now);
-- gtType 1 = originating, 2 = terminating; gtPort 0 = any port
INSERT INTO vbGtway (gtGatewayID, gtIPAddress, gtType, gtAccountID, gtPort, gtLastModificationTime) VALUES
  (9200, '127.0.0.10', 1, 9200, 0, @now),
  (9201, '127.0.0.20', 2, 9201, 0, @now);

INSERT INTO vbRatePlan (rpID, rpTaxPercentage, rpLastModificationTime) VALUES (9200, 0, @now);
INSERT INTO vbDestination (dtDestID, dtDestCode, dtDestName, dtLastModificationTime) VALUES
  (9200, '99920', 'Example destination', @now);
-- crIsSlotted 2 = one flat rate (not by time slots)
INSERT INTO vbCallRate (crCallRateID, crConnectionCharges, crFirstInterval, crIncrementInterval, crFlatRate,
  crGracePeriod, crFailedCallDuration, crIsSlotted, crLastModificationTime) VALUES
  (9200, 0, 60, 60, 0.60, 0, 0, 2, @now);
INSERT INTO vbDestinationRatePlan (drpID, drpDtDestID, drpRPID, drpCallRateID, drpDestRateStatus, drpEffectiveDate,
  drpLastModificationTime) VALUES
  (9200, 9200, 9200, 9200, 1, 1, @now);

-- rtSwitchID = vbSharedSecret.id of the NAS asking; rtGatewayType 1 = rtTerminatingGWID is a gateway;
-- rtRouteProtocol 2 = SIP
INSERT INTO vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtRouteCapacity, rtTerminatingGWID,
  rtRouteProtocol, rtRoutePrefix, rtStatus, rtGatewayType, rtLastModificationTime) VALUES
  (9200, 9200, 9200, 9200, 1, 100, 9201, 2, '', 1, 1, @now);

INSERT INTO vbSharedSecret (id, ip, sharedSecret, NASTypeID, nasPort) VALUES (9200, '127.0.0.1', 'testing123', 4, 0);
-- the switch's own calls: it takes the row of its orgBindIP:orgBindPort, else this default row 0.0.0.0:0
-- (id 9202, NAS type 8), and route 9202 sends client 9200's calls to destination 9200 through gateway 9201
INSERT INTO vbSharedSecret (id, ip, sharedSecret, NASTypeID, nasPort) VALUES (9202, '0.0.0.0', 'testing123', 8, 0);
INSERT INTO vbRoute (rtID, rtclAccountID, rtSwitchID, rtDestID, rtRoutingPriority, rtRouteCapacity, rtTerminatingGWID,
  rtRouteProtocol, rtRoutePrefix, rtStatus, rtGatewayType, rtLastModificationTime) VALUES
  (9202, 9200, 9202, 9200, 1, 100, 9201, 2, '', 1, 1, @now);

UPDATE vbSequencer SET table_LastModificationTime = @now WHERE table_name IN ('vbClient', 'vbClientBalance',
  'vbGtway', 'vbRatePlan', 'vbDestination', 'vbCallRate', 'vbDestinationRatePlan', 'vbRoute');

-- Two app users of the switch (registration, presence and call tries, db/sipp/): PIN 1009780 (password
-- pw9780, client 9780) and PIN 1009781 (password pw9781, client 9781), buddies of each other
-- (blBuddyStatus 2 = accepted), originating clients (type 1) whose PINs are valid for 365 days from
-- their first registration (pinExpirationTime, ms). DB key 30 = 1 makes their calls to each other free
-- (no rate or route), read by a switch started after this load. Ids 9780-9781.
DELETE FROM vbClient WHERE clAccountID IN (9780, 9781);
DELETE FROM vbPin WHERE pinAccountID IN (9780, 9781);
DELETE FROM vbBuddyList WHERE blID IN (9780, 9781);
INSERT INTO vbClient (clAccountID, clCustomerID, clCustomerType, clBillingPassword, clStatus, clMaxCalls, clLastModificationTime) VALUES
  (9780, '1009780', 1, 'pw9780', 1, 1, @now),
  (9781, '1009781', 1, 'pw9781', 1, 1, @now);
INSERT INTO vbPin (pinNO, pinSerialNo, pinAccountID, pinActivationTime, pinExpirationTime, pinLastModificationTime) VALUES
  ('1009780', 'S9780', 9780, @now, 31536000000, @now),
  ('1009781', 'S9781', 9781, @now, 31536000000, @now);
UPDATE vbRadiusConfiguration SET configurationValue = '1' WHERE configurationID = 30;
INSERT INTO vbBuddyList (blID, blSubscriberID, blBuddyID, blBuddyStatus, blBuddyName, blLastModificationTime) VALUES
  (9780, 9780, 9781, 2, '1009781', @now),
  (9781, 9781, 9780, 2, '1009780', @now);
UPDATE vbSequencer SET table_LastModificationTime = @now WHERE table_name IN ('vbClient', 'vbPin', 'vbBuddyList');
