package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stand-in for the trial library the game is linked with; not its code. It counts launches in a
 * record store of its own and reports the trial over once LAUNCHES launches are used up.
 */
public class TrialExpiryGuard {

	static final int LAUNCHES = 10;

	static final String STORE = "trial_launches";

	static boolean checked;

	/**
	 * Counts this launch and returns true when the allowance was already used up, or when the
	 * count can't be read or written.
	 */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE, true);
			byte[] count = new byte[] { 0 };
			if (store.getNumRecords() > 0)
				count = store.getRecord(1);
			if (count[0] >= LAUNCHES)
				return true;
			count[0]++;
			if (store.getNumRecords() > 0)
				store.setRecord(1, count, 0, 1);
			else
				store.addRecord(count, 0, 1);
			return false;
		} catch (RecordStoreException e) {
			return true;
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	public static void setIsCheckedExpiration() {
		checked = true;
	}
}
