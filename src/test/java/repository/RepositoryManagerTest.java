package repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import databasemanager.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class RepositoryManagerTest {

	@Test
	public void reloadsARepositoryAfterItsSequencerRowChanges() throws Exception {
		final LinkedBlockingQueue<Boolean> reloads = new LinkedBlockingQueue<Boolean>();
		Repository repository = new Repository() {
			public void reload(boolean reloadAll) {
				reloads.offer(reloadAll);
			}

			public String getTableName() {
				return "vbTestRepository";
			}
		};
		RepositoryManager.getInstance().addRepository(repository);
		// poll() without a timeout, so the reload(true) must already have run inside
		// addRepository.
		assertEquals(Boolean.TRUE, reloads.poll());
		RepositoryManager.getInstance().addRepository(repository, false);
		// With false nothing is loaded, even after a full reload interval plus a second.
		assertEquals(null, reloads.poll(RepositoryManager.reloadInterval + 1000, TimeUnit.MILLISECONDS));

		Connection cn = DatabaseManager.getInstance().getConnection();
		// An upsert, so it works whether or not the row exists. The time written is newer than
		// anything the manager has seen.
		PreparedStatement ps = cn.prepareStatement("insert into vbSequencer (table_name, table_LastModificationTime) values ('vbTestRepository', ?)"
				+ " on duplicate key update table_LastModificationTime = values(table_LastModificationTime)");
		ps.setLong(1, System.currentTimeMillis());
		ps.executeUpdate();
		ps.close();
		DatabaseManager.getInstance().freeConnection(cn);

		// An incremental reload(false) is expected within three intervals.
		Boolean reloadAll = reloads.poll(3 * RepositoryManager.reloadInterval, TimeUnit.MILLISECONDS);
		assertEquals(Boolean.FALSE, reloadAll);
		long checked = RepositoryManager.lastModifyTime;
		assertTrue(checked > System.currentTimeMillis() - 3 * RepositoryManager.reloadInterval);
	}
}
