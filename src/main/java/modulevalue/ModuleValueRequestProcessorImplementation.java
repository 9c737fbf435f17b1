package modulevalue;

import java.net.DatagramPacket;
import java.util.concurrent.ConcurrentHashMap;

import util.MediaUtils;

/**
 * Reads the module value packets sent to localConfigListeningPort and keeps the latest value of each
 * module for each switch. A packet is a util.MediaUtils TLV message of type MODULE_VALUE whose
 * attributes are TNX_ID, MODULE_ID, MODULE_VALUE, LICENSE_STATUS, GRACE_PERIOD (1 = in grace period)
 * and the switch it is for (SWITCH_IP, SWITCH_PORT); integers take 4 bytes, big-endian. Each packet
 * is acknowledged with a MODULE_VALUE_ACK carrying its TNX_ID. A module no packet has named has no value.
 */
public class ModuleValueRequestProcessorImplementation extends ModuleValueReqestProcessor {

	public static final int MODULE_VALUE = 1;
	public static final int MODULE_VALUE_ACK = 2;
	public static final int TNX_ID = 1;
	public static final int MODULE_ID = 2;
	public static final int MODULE_VALUE_ATTRIBUTE = 3;
	public static final int LICENSE_STATUS = 4;
	public static final int GRACE_PERIOD = 5;
	public static final int SWITCH_IP = 6;
	public static final int SWITCH_PORT = 7;

	ConcurrentHashMap<String, ModuleValueDTO> valueByModule = new ConcurrentHashMap<String, ModuleValueDTO>();
	boolean running = false;

	public ModuleValueRequestProcessorImplementation() {
		setName("Module Value Request Processor");
		running = true;
		start();
	}

	@Override
	public void run() {
		byte[] data = new byte[1024];
		byte[] reply = new byte[64];
		DatagramPacket packet = new DatagramPacket(data, data.length);
		while (running) {
			try {
				packet.setLength(data.length);
				socket.receive(packet);
				int length = MediaUtils.twoByteToInt(data, 2);
				if (packet.getLength() < 4 || MediaUtils.twoByteToInt(data, 0) != MODULE_VALUE || length > packet.getLength()) {
					logger.debug("Not a module value packet from " + packet.getAddress() + ":" + packet.getPort());
					continue;
				}
				ModuleValueDTO dto = new ModuleValueDTO();
				for (int offset = 4; offset + 4 <= length;) {
					int type = MediaUtils.twoByteToInt(data, offset);
					int attributeLength = MediaUtils.twoByteToInt(data, offset + 2);
					offset += 4;
					switch (type) {
					case TNX_ID:
						dto.tnxID = toInt(data, offset, attributeLength);
						break;
					case MODULE_ID:
						dto.moduleID = toInt(data, offset, attributeLength);
						break;
					case MODULE_VALUE_ATTRIBUTE:
						dto.moduleValue = toInt(data, offset, attributeLength);
						break;
					case LICENSE_STATUS:
						dto.licenseStatus = toInt(data, offset, attributeLength);
						break;
					case GRACE_PERIOD:
						dto.isGracePeriod = toInt(data, offset, attributeLength) == 1;
						break;
					case SWITCH_IP:
						dto.switchOrModuleIP = new String(data, offset, attributeLength);
						break;
					case SWITCH_PORT:
						dto.switchOrModulePort = toInt(data, offset, attributeLength);
						break;
					}
					offset += attributeLength;
				}
				valueByModule.put(key(dto.moduleID, dto.switchOrModuleIP, dto.switchOrModulePort), dto);
				logger.debug("Module value received: " + dto + "\tmoduleValue = " + dto.moduleValue);

				MediaUtils.prepareMessage(reply, MODULE_VALUE_ACK);
				int replyLength = MediaUtils.addAttribute(TNX_ID, dto.tnxID, reply);
				socket.send(new DatagramPacket(reply, replyLength, packet.getAddress(), packet.getPort()));
			} catch (Exception e) {
				if (running) {
					logger.fatal("Exception at receiving module value packet:", e);
				}
			}
		}
	}

	static int toInt(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		return value;
	}

	static String key(int moduleID, String ip, int port) {
		return moduleID + "/" + ip + ":" + port;
	}

	@Override
	public ModuleValueDTO getValueDTOByModuleID(int moduleID, String orgSwitchingIP, int orgSwitchingPort) {
		return valueByModule.get(key(moduleID, orgSwitchingIP, orgSwitchingPort));
	}

	@Override
	public void shutdown() {
		running = false;
		if (socket != null) {
			socket.close();
		}
	}
}
