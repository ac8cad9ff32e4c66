package beldetia.marvin.plugin.gui;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds parameter panels from XML descriptions such as
 * <pre>
 * &lt;parameters&gt;
 *   &lt;param key="precision" label="Decimal places" type="text" value="2"/&gt;
 *   &lt;param key="mspace" label="Show in 3D space" type="check" value="false"/&gt;
 * &lt;/parameters&gt;
 * </pre>
 * A "text" parameter is a text field, a "check" parameter a check box.
 */
public class ParameterPanelCreator
{
	public ParameterPanelCreator()
	{
	}

	/**
	 * Creates the panel.
	 *
	 * @param className the plugin class the panel belongs to
	 * @param parent the parent component of the panel
	 * @param in the XML description
	 * @param saved saved values that replace the values of the description, or null
	 */
	public ParameterPanelHandler createPanel(String className, Component parent, PositionedInputStream in, Properties saved)
		throws PluginException
	{
		// Two columns, label and widget, with one row per parameter.
		final JPanel	panel = new JPanel(new GridLayout(0, 2, 4, 4));
		// The map keeps the description order when the values are written out.
		final Map	widgets = new LinkedHashMap();
		NodeList	params;

		try
		{
			// Every param element in the document is found, in document order. Any parse failure
			// becomes a PluginException.
			params = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("param");
		}
		catch (Exception e)
		{
			throw(new PluginException("Cannot read parameter description of " + className, e));
		}
		for (int i = 0; i < params.getLength(); i++)
		{
			Element	param = (Element)params.item(i);
			String	key = param.getAttribute("key");
			// A saved value wins over the description. An absent attribute reads as "".
			String	value = saved != null ? saved.getProperty(key, param.getAttribute("value")) : param.getAttribute("value");
			// Any type but "check" is a text field, including an absent type. Only "true", in any
			// case, ticks the box.
			JComponent	widget = "check".equals(param.getAttribute("type"))
				? (JComponent)new JCheckBox("", Boolean.valueOf(value).booleanValue())
				: new JTextField(value, 8);

			panel.add(new JLabel(param.getAttribute("label")));
			panel.add(widget);
			widgets.put(key, widget);
		}
		return(new ParameterPanelHandler() {
			public Component getComponent()
			{
				return(panel);
			}

			public void getStoredParameters(Properties props)
			{
				for (Iterator it = widgets.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry	entry = (Map.Entry)it.next();
					Object	widget = entry.getValue();

					// The values are written as "true"/"false" or the field text, the same forms
					// createPanel reads back as saved values.
					props.put(entry.getKey(), widget instanceof JCheckBox
						? String.valueOf(((JCheckBox)widget).isSelected()) : ((JTextField)widget).getText());
				}
			}
		});
	}
}
