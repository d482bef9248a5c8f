package solvivex.core.database;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import solvivex.main.Configuration;

/** Opens the database on an empty store and a new configuration, with the other folders emptied too. */
public final class FreshStore {

	private FreshStore() {
	}

	public static void open(String... others) throws Exception {
		List<String> folders = new ArrayList<String>(Arrays.asList("conf", "store"));
		folders.addAll(Arrays.asList(others));
		for (String folder : folders) {
			File[] files = new File(folder).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		Configuration.load();
		Database.open();
	}
}
