/*
 * Writes a debug dump of a received RADIUS packet: the sender and port, then the 20-byte header
 * and each attribute parsed from the packet's byte array. One index walks the buffer, reading type
 * and length bytes and copying each value. Any exception during parsing is caught and logged as
 * fatal, so it never reaches the caller.
 */
package com.zenratix.utils;

import com.zenratix.AccountingAuthenticationUtil;

import java.net.DatagramPacket;

import org.apache.log4j.Logger;

public class RadiusMessageLogger {
	static Logger logger = Logger.getLogger(RadiusMessageLogger.class);

	public static void log(DatagramPacket packet, String senderIP, String sharedSecret) {
		try {
			logger.debug("===============================================================");
			logger.debug("Received Request from :" + senderIP);
			
			int port = packet.getPort();
			logger.debug("Source Port:" + port);

			byte data[] = packet.getData();
			int datai = 0;
			byte Code = data[datai++];
			logger.debug("Code:" + Code);
			byte Identifier = data[datai++];
			logger.debug("Identifier:" + (Identifier & 0xff));
			// Two big-endian unsigned bytes: 0x01 then 0x2C give 256 + 44 = 300, and attribute
			// parsing stops once the index reaches that length.
			int Length = data[datai++] & 0xff;
			Length = (Length << 8) | (data[datai++] & 0xff);
			logger.debug("Length:" + Length);
			// minimum RADIUS packet length
			if (Length < 20) {
				logger.debug("Packet Length is less than MINIMUM packet length");
				return;
			}
			byte Authenticator[] = new byte[16];
			for (int i = 0; i < Authenticator.length; ++i) {
				Authenticator[i] = data[datai++];
			}
			logger.debug("Authenticator:" + AccountingAuthenticationUtil.getByteDisplay(Authenticator));
			while (datai < Length) {
				byte vendorID[] = new byte[4];
				int attributeType = data[datai++] & 0xff;
				int attributeLength = data[datai++] & 0xff;
				// Type 26 is read in vendor-specific layout: four vendor-ID bytes, a vendor type
				// byte and a vendor length byte that counts itself and the type byte; the outer
				// length byte does not move the index.
				if (attributeType == 26) {
					for (int i = 0; i < vendorID.length; ++i) {
						vendorID[i] = data[datai++];
					}
					int VSAttributeType = data[datai++] & 0xff;
					int VSAttributeLength = data[datai++] & 0xff;

					byte attributeValue[] = new byte[VSAttributeLength - 2];
					for (int i = 0; i < attributeValue.length; ++i) {
						attributeValue[i] = data[datai++];
					}
					logger.debug(attributeType + "," + AccountingAuthenticationUtil.getByteDisplay(vendorID) + "," + VSAttributeType
							+"," + new String(attributeValue) );
				} else {
					// The length byte counts the type and length bytes too, so a length of 6
					// leaves 4 value bytes.
					byte attributeValue[] = new byte[attributeLength - 2];
					for (int i = 0; i < attributeValue.length; ++i) {
						attributeValue[i] = data[datai++];
					}
					logger.debug(attributeType + "," + new String(attributeValue));
				}

			}
		} catch (Throwable th) {
			logger.fatal("Error occured while logging radius attributes", th);
		}

	}
}
