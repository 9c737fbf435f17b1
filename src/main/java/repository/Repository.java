/*
 * Contract for data holders that can reload and name their table.
 */
package repository;

public interface Repository {

    public void reload(boolean reloadAll);

    public String getTableName();
}
