/*
 * Stand-in for the OpenGL binding of the 3D space viewer (not rebuilt: it is a renderer).
 * Empty; it is here so that the plugin display's check for the binding passes.
 */
package com.sun.opengl.impl;

/**
 * Has no members, unlike JOGL's class of this name, which loads its native libraries.
 */
public class NativeLibLoader {
}
