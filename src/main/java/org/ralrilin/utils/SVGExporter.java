package org.ralrilin.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.swing.JComponent;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.ralrilin.gui.GuiController;
import org.ralrilin.gui.plotter.Plotter;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * @brief   Exports data to svg-files.
 * 
 *  @todo TBD: Maybe it would be better to delegate the SvgGraphics2D to the plotter,
 *              therefore this export-class only have to export created svg's.
 */

public class SVGExporter {
	
	/**
	 * Writes an already painted SVGGraphics2D as UTF-8 with CSS style attributes. The file name is
	 * used as given, with no ".svg" added. Errors only print their message to stderr, and the
	 * caller gets no signal.
	 */
	static public void exportAsSVG(SVGGraphics2D g2d, File file) {
		try {
			boolean useCSS = true;// we want to use CSS style attributes
			// save to output-stream
			FileOutputStream fos = new FileOutputStream(file);
			Writer out = new OutputStreamWriter(fos, "UTF-8");
			g2d.stream(out, useCSS);
			out.close();
		} catch (Exception e) {
			System.err.println( e.getMessage() );
		}
	}
		
	
	/**
	 * @brief Exports a component as svg file
	 * @param f The file
	 * @param component The component
	 * @param controller The controller (or null, in this case the stack trace is printed)
	 */
	static public void exportAsSVG(File f, JComponent component, GuiController controller) {
		// first: create instance
		try {
			// A null file returns quietly, before anything is painted.
			if (f == null) {
				return;
			}
			DOMImplementation domImpl = GenericDOMImplementation
					.getDOMImplementation();
			String svgNS = "http://www.w3.org/2000/svg";
			Document document = domImpl.createDocument(svgNS, "svg", null);
			SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
			// A failure while painting is printed, and whatever was drawn up to then is still
			// written out.
			try {
				component.paint(svgGenerator);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The extension check ignores case, so "plot.SVG" is kept as is and "plot" becomes
			// "plot.svg".
			boolean useCSS = true;// we want to use CSS style attributes
			// simply append the extension if missing...
			if (!f.getName().toLowerCase().endsWith(".svg")) {
				// replace the file by an SVG file
				f = new File(f.getAbsolutePath() + ".svg");
			}
			FileOutputStream fos = new FileOutputStream(f);
			Writer out = new OutputStreamWriter(fos, "UTF-8");
			svgGenerator.stream(out, useCSS);
			out.close();
		} catch (Exception e) {
			if (controller != null) {
				controller.handleException(e);
			} else {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gives a Plotter a fresh, empty SVG document to draw on.
	 */
	public static Plotter getSVGplotter() {
		DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
        String svgNS = "http://www.w3.org/2000/svg";
        Document document = domImpl.createDocument(svgNS, "svg", null);
        SVGGraphics2D svg2d = new SVGGraphics2D(document);
        return new Plotter( svg2d );
	}
}
