package renvaRex.cca;

import java.util.Comparator;

import state.Dialog;

// Orders dialogs by the scheduled update time kept in didSellingRateID
class DialogTimeComperator implements Comparator<Dialog>{

	@Override
	public int compare(Dialog dialog1, Dialog dialog2) {
		// Comparing explicitly avoids casting a long difference to int, which could overflow and
		// flip the sign.
		if (dialog1.didSellingRateID == dialog2.didSellingRateID)
        {
			return 0;
        }
		else if (dialog1.didSellingRateID > dialog2.didSellingRateID)
        {
			return 1;
        }
 
        return -1;
	}

}
