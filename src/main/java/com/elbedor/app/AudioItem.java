package com.elbedor.app;

/**
 * One track of a playlist: its title, the location (URL) of its file, a description and its type.
 */
class AudioItem
{
	final String title;
	final String location;
	final String description;
	final String type;

	/**
	 * All fields are final; an item does not change after it is built.
	 */
	AudioItem(String title, String location, String description, String type)
	{
		this.title       = title;
		this.location    = location;
		this.description = description;
		this.type        = type;
	}
}
