package com.lorroro.lime.client.impl.storage;

import com.lorroro.lime.client.impl.ReadException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * A storage option that goes into a database, one row per key in the table
 * lime_storage (storage_key VARCHAR(255) PRIMARY KEY, data binary), which must exist.
 */
public class DBStorage implements AbstractStorage
{
	private DataSource dataSource;

	/**
	 * The key, where the data will be stored.
	 */
	private String key;

	public DBStorage(DataSource dataSource, String key)
	{
		this.dataSource = dataSource;
		this.key = key;
	}

	/**
	 * Writes data to storage, replacing what was stored under the key.
	 */
	public boolean write(byte[] data)
	{
		try (Connection conn = dataSource.getConnection())
		{
			try (PreparedStatement ps = conn.prepareStatement("UPDATE lime_storage SET data = ? WHERE storage_key = ?"))
			{
				ps.setBytes(1, data);
				ps.setString(2, key);
				if (ps.executeUpdate() > 0)
					return true;
			}
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO lime_storage (storage_key, data) VALUES (?, ?)"))
			{
				ps.setString(1, key);
				ps.setBytes(2, data);
				return ps.executeUpdate() > 0;
			}
		}
		catch (SQLException e)
		{
			return false;
		}
	} // End of write method

	/**
	 * Reads binary data from storage.
	 */
	public byte[] read() throws ReadException
	{
		try (Connection conn = dataSource.getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT data FROM lime_storage WHERE storage_key = ?"))
		{
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery())
			{
				byte[] ret = rs.next() ? rs.getBytes(1) : null;
				if (ret == null)
					throw new ReadException("Nothing stored for " + key);
				return ret;
			}
		}
		catch (SQLException e)
		{
			throw new ReadException();
		}
	} // End of read method

	/**
	 * Clears the storage.
	 */
	public boolean clear()
	{
		try (Connection conn = dataSource.getConnection();
				PreparedStatement ps = conn.prepareStatement("DELETE FROM lime_storage WHERE storage_key = ?"))
		{
			ps.setString(1, key);
			ps.executeUpdate();
			return true;
		}
		catch (SQLException e)
		{
			return false;
		}
	} // End of clear method
}
