/*
 * Holds a track's title, artist, album and path, fixed by the constructor; PlaylistStorage stores
 * lists of it as Gson JSON, and it also implements Serializable.
 */
package app.player.library;

import java.io.Serializable;

public class TrackInfo implements Serializable
{
	private String album;
	private String path;
	private String title;
	private String artist;
	
	public TrackInfo(String title, String artist, String album, String path) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.path = path;
	}
	
	//====================================
	// Public Methods
	//====================================
	
	public String getAlbum() {
		return album;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getArtist() {
		return artist;
	}

}
