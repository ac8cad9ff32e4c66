/*
 * Stand-in for the host's 3D space viewer (not rebuilt: it is a renderer). Empty; it is
 * here so that the plugin display's check for the viewer passes.
 */
package beldetia.marvin.space.gui;

public class MSpace {
}
