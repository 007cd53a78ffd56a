/*
 * Stores each value as a file named by its key, encoded by the Bufferizer. Failures never
 * propagate: put() logs, and get() returns null. Every listing reads the directory again, so
 * size() and getElements() each scan it, and getElements() also decodes every file.
 */
package casa.dodwan.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A repository kept in a directory, one file per key, named by the key.
 */
public class FileBasedRepository<V> implements Repository<String, V>
{
	private File dir_;
	private Bufferizer<V> bufferizer_;

	public FileBasedRepository(File dir, Bufferizer<V> bufferizer)
	{
		dir_ = dir;
		bufferizer_ = bufferizer;
		// mkdirs() ignores failure, so a directory that cannot be made only shows up as failed
		// writes later.
		dir_.mkdirs();
	}

	public void put(String key, V value)
	{
		try
		{
			bufferizer_.toFile(value, new File(dir_, key));
		}
		catch (Exception e)
		{
			// The caller is not told; a failed write looks like a missing key to a later get().
			Logger.log("repository", "could not write " + key + ": " + e);
		}
	}

	public V get(String key)
	{
		File file = new File(dir_, key);
		// A missing file and one that fails to decode both give null, so callers cannot tell them
		// apart.
		if (!file.isFile()) return null;
		try
		{
			return bufferizer_.fromFile(file);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean contains(String key)
	{
		return new File(dir_, key).isFile();
	}

	public void delete(String key)
	{
		// Deleting an absent key does nothing.
		new File(dir_, key).delete();
	}

	public Collection<V> getElements()
	{
		List<V> result = new ArrayList<V>();
		for (String key : getKeys())
		{
			V value = get(key);
			// Unreadable files are skipped, so the result can be shorter than size().
			if (value != null) result.add(value);
		}
		return result;
	}

	public Collection<String> getKeys()
	{
		String[] names = dir_.list();
		// list() returns null when the directory is missing or unreadable, which becomes an empty
		// list.
		return names == null ? new ArrayList<String>() : Arrays.asList(names);
	}

	public int size()
	{
		return getKeys().size();
	}

	/**
	 * @return The length of the file stored under key, 0 when there is none
	 */
	public long getSize(String key)
	{
		// File.length() is 0 for a missing file.
		return new File(dir_, key).length();
	}
}
