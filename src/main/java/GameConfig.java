/**
 * Formats shared by the screens.
 */
public final class GameConfig
{
	// A letter holds a digit; any other character is a separator
	public static String		scoreFormat		= "m:ss.hh";
	// The time text, and the values that fill it
	public static String		formattedText	= null;
	public static String[]		formatArgs		= null;
}
