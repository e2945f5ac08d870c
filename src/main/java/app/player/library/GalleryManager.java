package app.player.library;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.video.converter.util.FileUtil;
import com.video.converter.util.MediaUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GalleryManager
{
	public static int SORT_BY_NAME = 1, SORT_BY_SIZE = 3, SORT_BY_DATE = 2;
	public static int DEFAULT_SORT = SORT_BY_DATE;
	public static int MENU_ALL_MEDIA = 0, MENU_TODAY = 3;
	Activity activity = null;
	ArrayList<Gallery> galleries = new ArrayList<>();

	public GalleryManager(Activity activity) {
		this.activity = activity;
	}

	//===================================================================================
	//	Gallery storage
	//===================================================================================

	public class Gallery {
		/**
		 * Holds file paths with no duplicates, compared with case-sensitive equals.
		 */
		private ArrayList<String> paths = new ArrayList<>();
		private String name = "";

		public Gallery(String name) {
			this.name = name;
		}

		/**
		 * Add a new path to the gallery.
		 *
		 * @param path the path to add
		 * @return true if the path was added
		 */
		public boolean addPath(String path) {
			if(containsPath(path)) {
				return false;
			}
			paths.add(path);
			return true;
		}

		public boolean removeMissingPaths() {
			boolean result = false;
			// Iterates over a copy, because removing from paths while looping over it would throw
			// ConcurrentModificationException.
			ArrayList<String> pathsCopy = new ArrayList<>(paths);
			for(String p : pathsCopy) {
				File f = new File(p);
				if(!f.exists()) {
					paths.remove(p);
					result = true;
				}
			}
			return result;
		}

		/**
		 * Get the name of this gallery.
		 *
		 * @return the gallery name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Get a path by index.
		 *
		 * @param index the path index
		 * @return path at index
		 */
		public String getPath(int index) {
			String result = "";
			// An index past the end gives "", while a negative index makes ArrayList.get throw.
			if(index < paths.size()) {
				result = paths.get(index);
			}

			return result;
		}

		/**
		 * Does the gallery contain a path?
		 * @param path the path to look for
		 * @return true if gallery contains path
		 */
		public boolean containsPath(String path) {
			for(String p : paths) {
				if(p.equals(path)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Get the number of paths
		 * @return the number of paths
		 */
		public int getPathCount() {
			return paths.size();
		}

		/**
		 * Remove a path
		 * @param path the path to remove
		 * @return true if removed
		 */
		public boolean removePath(String path) {
			if(!containsPath(path)) {
				return false;
			}
			paths.remove(path);
			return true;
		}

		public void refreshPaths(Context context, int sortBy) {
			// Get the bucket paths
			ArrayList<MediaItem> firstMediaItems = new ArrayList<>();
			firstMediaItems = MediaUtil.appendMediaItems(context, 1, firstMediaItems);
			// The list filled by the first call is passed into the second, so mediaItems holds the
			// results of both.
			ArrayList<MediaItem> mediaItems = MediaUtil.appendMediaItems(context, 2, firstMediaItems);
			ArrayList<MediaItem> bucket = new ArrayList<>();
			for(MediaItem item : mediaItems) {
				if(containsPath(item.fileName)) {
					bucket.add(item);
				}
			}

			// Check paths because they might have been deleted from the file system
			removeMissingPaths();

			// Sort bucket by parameter sort
			sortItems(bucket, sortBy);
			// paths is rebuilt from the sorted bucket. Afterwards it holds only entries that
			// matched a MediaItem fileName, in sort order, and unmatched entries are dropped.
			paths.clear();
			for(MediaItem item : bucket) {
				paths.add(item.fileName);
			}
		}
	}

	//===================================================================================
	//	Galleries file
	//===================================================================================

	private boolean parseGalleries(String text) {
		// Try to extract the path list
		Gson jgson = new Gson();
		Type listtype = new TypeToken<ArrayList<Gallery>>(){}.getType();
		ArrayList<Gallery> glist = jgson.fromJson(text, listtype);
		// A null parse result keeps the current list. The method returns true either way.
		if (glist != null) {
			galleries = glist;
		}

		return true;
	}

	private String toJson() {
		Gson jgson = new Gson();
		return jgson.toJson(galleries, galleries.getClass());
	}

	/**
	 * Add a gallery.
	 *
	 * @param name the name of the new gallery
	 * @return the gallery reference
	 */
	public Gallery addGallery(String name) {
		Gallery result = null;
		try {
			// Names are compared ignoring case, so "Trips" and "trips" count as a duplicate and
			// the method returns null.
			result = findGallery(name);
			if (result != null) {
				return null;
			}
			result = new Gallery(name);
			galleries.add(result);
		}
		catch(IllegalStateException ex) {
			ex.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Remove a gallery.
	 *
	 * @param name the name of gallery to remove
	 * @return true if gallery was removed
	 */
	public boolean removeGallery(String name) {
		boolean result = false;
		try {
			Gallery g = findGallery(name);
			if (g != null) {
				galleries.remove(g);
				result = true;
			}
		}
		catch(IllegalStateException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public ArrayList<Gallery> getGalleries() { return galleries; }

	public Gallery getGallery(int index) {
		// Out-of-range indexes, negative included, return null instead of throwing.
		if(index < 0 || index >= galleries.size()) {
			return null;
		}
		Gallery result = null;
		try {
			result = galleries.get(index);
		}
		catch(NullPointerException ex) {
			result = null;
		}

		return result;
	}

	/**
	 * Find a gallery by name
	 * @param name the name of the gallery
	 * @return the gallery reference
	 */
	public Gallery findGallery(String name) {
		Gallery result = null;

		// Returns the first case-insensitive match, or null when none matches.
		for(Gallery g : galleries) {
			if(g.getName().equalsIgnoreCase(name)) {
				result = g;
				break;
			}
		}
		return result;
	}

	/**
	 * Get the number of galleries.
	 * @return the number of galleries
	 */
	public int getGalleryCount() { return galleries.size(); }

	/**
	 * Load the galleries from the Galleries.json file.
	 * @return true if loaded
	 */
	public boolean loadGalleries() {
		// The list is cleared first, so a missing or empty file leaves no galleries and returns
		// false.
		galleries.clear();
		File internalDir = activity.getFilesDir();
		File galleriesFile = new File(internalDir, "Galleries.json");
		String text = FileUtil.readTextFile(activity, galleriesFile.getAbsolutePath());
		if(text == null || text.isEmpty()) {
			return false;
		}
		// remove newlines
		text = text.replaceAll("\\n","");

		return parseGalleries(text);
	}

	/**
	 * Rename the gallery named name to newName.
	 *
	 * @param name gallery to rename
	 * @param newName new name of gallery
	 * @return true if renamed
	 */
	public boolean renameGallery(String name, String newName) {
		Gallery g = findGallery(name);
		if(g == null) {
			return false;
		}
		g.name = newName;
		return true;
	}

	/**
	 * Save the galleries to the Galleries.json file.
	 * @return true if saved
	 */
	public boolean saveGalleries() {
		String json = toJson();
		// Uses the same file name that loadGalleries reads.
		return FileUtil.writeTextFile(activity, json, "Galleries.json");
	}

	/**
	 * Get a sorted array of media items.
	 * Sort types 1, 2 and 3 sort ascending by title, duration and size;
	 * 4, 5 and 6 sort descending by the same keys.
	 * @param items the array to sort
	 * @param sorType the type of sort
	 * @return the sorted array
	 */
	public static ArrayList sortItems(ArrayList items, int sorType) {
		// Sorts items in place with Collections.sort and returns a new list holding the same
		// elements. Any other sorType leaves the order unchanged.
		if(sorType == 1)
		{
			class TitleComparator implements Comparator<MediaItem> {
				boolean ascending = true;
				TitleComparator(boolean ascending){
					this.ascending = ascending;
				}
				public int compare(MediaItem g1, MediaItem g2) {
					// Null items or titles compare as equal, so they stay where the stable sort
					// leaves them.
					if (g1 == null || g2 == null || g1.title == null || g2.title == null) {
						return 0;
					}
					// Descending order is made by swapping the operands, not by negating the
					// result.
					if (!ascending) {
						MediaItem g = g1;
						g1 = g2;
						g2 = g;
					}
					// String.compareTo is case-sensitive, so "Zoo" sorts before "apple".
					return g1.title.compareTo(g2.title);
				}
			}

			Collections.sort(items, new TitleComparator(true));
		}
		else if(sorType == 3)
		{
			class SizeComparator implements Comparator<MediaItem> {
				boolean ascending = true;
				SizeComparator(boolean ascending){
					this.ascending = ascending;
				}
				public int compare(MediaItem g1, MediaItem g2) {
					if (g1 == null || g2 == null) {
						return 0;
					}
					if (!ascending) {
						MediaItem g = g1;
						g1 = g2;
						g2 = g;
					}
					return Long.compare(g1.sizeBytes, g2.sizeBytes);
				}
			}

			Collections.sort(items, new SizeComparator(true));
		}
		else if(sorType == 2)
		{
			class DurationComparator implements Comparator<MediaItem> {
				boolean ascending = true;
				DurationComparator(boolean ascending){
					this.ascending = ascending;
				}
				public int compare(MediaItem g1, MediaItem g2) {
					if (g1 == null || g2 == null) {
						return 0;
					}
					if (!ascending) {
						MediaItem g = g1;
						g1 = g2;
						g2 = g;
					}
					return (int)(g1.duration - g2.duration);
				}
			}

			Collections.sort(items, new DurationComparator(true));
		}
		else if(sorType == 4)
		{
			class TitleComparator implements Comparator<MediaItem> {
				boolean ascending = true;
				TitleComparator(boolean ascending){
					this.ascending = ascending;
				}
				public int compare(MediaItem g1, MediaItem g2) {
					if (g1 == null || g2 == null || g1.title == null || g2.title == null) {
						return 0;
					}
					if (!ascending) {
						MediaItem g = g1;
						g1 = g2;
						g2 = g;
					}
					return g1.title.compareTo(g2.title);
				}
			}

			Collections.sort(items, new TitleComparator(false));
		}
		else if(sorType == 5)
		{
			class DurationComparator implements Comparator<MediaItem> {
				boolean ascending = true;
				DurationComparator(boolean ascending){
					this.ascending = ascending;
				}
				public int compare(MediaItem g1, MediaItem g2) {
					if (g1 == null || g2 == null) {
						return 0;
					}
					if (!ascending) {
						MediaItem g = g1;
						g1 = g2;
						g2 = g;
					}
					return (int)(g1.duration - g2.duration);
				}
			}

			Collections.sort(items, new DurationComparator(false));
		}
		else if(sorType == 6)
		{
			class SizeComparator implements Comparator<MediaItem> {
				boolean ascending = true;
				SizeComparator(boolean ascending){
					this.ascending = ascending;
				}
				public int compare(MediaItem g1, MediaItem g2) {
					if (g1 == null || g2 == null) {
						return 0;
					}
					if (!ascending) {
						MediaItem g = g1;
						g1 = g2;
						g2 = g;
					}
					return Long.compare(g1.sizeBytes, g2.sizeBytes);
				}
			}

			Collections.sort(items, new SizeComparator(false));
		}

		return new ArrayList(items);
	}

}
