/*
 * Filename filter that rejects only the one exact name given and accepts every other entry.
 */
package app.sync;

import java.io.File;
import java.io.FilenameFilter;

public class ExcludeNameFilter implements FilenameFilter {
	public String excludedName;

	public ExcludeNameFilter(String excludedName){
		this.excludedName = excludedName;
	}
	@Override
	public boolean accept(File dir, String filename) {
		if (filename.equals(excludedName))
			return false;
		return true;
	}

}
