/*
 * Keeps one color per section name in a HashMap; setting an existing name replaces its color.
 */
package dorroTec;

import java.util.HashMap;
import java.util.Iterator;

import javax.vecmath.Color3f;

class Sections {
	private HashMap <String, Color3f> colorList = new HashMap<String, Color3f>();

	public void Set(String name, Color3f color) {
		colorList.put(name, color);
	}
	
	/**
	 * Returns null for a name never set.
	 */
	public Color3f GetColor(String name) {
		return colorList.get(name);
	}
	
	/**
	 * Names and Colors follow the map's own unspecified order.
	 */
	public Iterator<String> Names() {
		return colorList.keySet().iterator();
    }
	
	public Iterator<Color3f> Colors() {
		return colorList.values().iterator();
    }

}
