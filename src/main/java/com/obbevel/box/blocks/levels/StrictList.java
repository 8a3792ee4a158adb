/*
 * An ArrayList of figures that adds only a fixed serialVersionUID.
 */
package com.obbevel.box.blocks.levels;

import com.obbevel.box.blocks.figures.Figure;

import java.util.ArrayList;

public class StrictList extends ArrayList<Figure> {
	
	private static final long serialVersionUID = 1L;
}
