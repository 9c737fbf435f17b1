package databasemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class DatabaseManagerTest {

	/**
	 * Two threads taking 50 ids each from one sequence must get 100 different values; a repeated
	 * id shrinks the set.
	 */
	@Test
	public void twoThreadsGetDistinctIds() throws Exception {
		final Set<Long> ids = Collections.synchronizedSet(new HashSet<Long>());
		Runnable taker = () -> {
			for (int i = 0; i < 50; i++) {
				try {
					ids.add(DatabaseManager.getInstance().getNextSequenceId("vbTestSequence"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		Thread first = new Thread(taker);
		Thread second = new Thread(taker);
		first.start();
		second.start();
		first.join();
		second.join();
		assertEquals(100, ids.size());
	}
}
