package beldetia.marvin.util;

/**
 * Interface of objects that are driven by named messages, such as the Tools menu
 * manager, the calculator plugin manager and the view modules.
 */
public interface CallbackIface
{
	/**
	 * Handles a message.
	 *
	 * @param msg the name of the message
	 * @param param the argument of the message, or null
	 * @return the answer to the message, or null
	 */
	public Object callback(String msg, Object param);
}
