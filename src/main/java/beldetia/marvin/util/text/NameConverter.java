package beldetia.marvin.util.text;

/**
 * Converts property texts with superscripts, written as "^" followed by the
 * superscripted part, into HTML.
 */
public class NameConverter
{
	/**
	 * Returns true if the text has a superscript.
	 */
	public static boolean containsSuperscript(String text)
	{
		// Null counts as having no superscript.
		return(text != null && text.indexOf('^') >= 0);
	}

	/**
	 * Returns the text as HTML. A superscript runs from "^" to the next space or
	 * line end; line ends become line breaks.
	 * For example "10^-3 mol" gives "&lt;html&gt;10&lt;sup&gt;-3&lt;/sup&gt; mol".
	 */
	public static String convertToSuperscriptedString(String text)
	{
		StringBuffer	html = new StringBuffer("<html>");
		boolean	sup = false;

		// Precondition: text is not null.
		for (int i = 0; i < text.length(); i++)
		{
			char	c = text.charAt(i);

			// The superscript closes before the space or line end, which is then written outside
			// it.
			if (sup && (c == ' ' || c == '\n'))
			{
				html.append("</sup>");
				sup = false;
			}
			// The opening "^" itself is not written. A "^" inside a superscript is kept as text.
			if (c == '^' && !sup)
			{
				html.append("<sup>");
				sup = true;
			}
			else
				html.append(c == '\n' ? "<br>" : String.valueOf(c));
		}
		// A superscript running to the end of the text is closed here.
		if (sup)
			html.append("</sup>");
		return(html.toString());
	}
}
