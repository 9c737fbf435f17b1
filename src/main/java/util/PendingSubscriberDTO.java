package util;

import java.util.ArrayList;
import java.util.HashMap;

public class PendingSubscriberDTO {
	public long lastUpdateTime;

	/**
	 * Created empty per instance, so it is never null initially.
	 */
	public HashMap<Integer, ArrayList<String>> contactNumber = new HashMap<Integer, ArrayList<String>>();// key== number index , value = contact no's

}
