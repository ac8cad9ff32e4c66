package beldetia.marvin.plugin;

import java.awt.Component;
import java.util.Properties;

/**
 * A parameter panel of a plugin: its widgets and their current values.
 */
public interface ParameterPanelHandler
{
	/**
	 * Returns the component holding the parameter widgets.
	 */
	public Component getComponent();

	/**
	 * Puts the current value of each parameter into <I>props</I> under its key.
	 */
	public void getStoredParameters(Properties props);
}
