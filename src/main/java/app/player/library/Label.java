/*
 * Holds a single text value that callers read through getText.
 */
package app.player.library;

public class Label
{
	private String text;

	public String getText() { return text; }

}
