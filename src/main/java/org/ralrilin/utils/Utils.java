package org.ralrilin.utils;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Shared logging and small helpers for files, colours, fonts and number parsing.
 */
public class Utils {

	/**
	 * Matches descriptions of uncultured or unclassified organisms.
	 */
	public static final Pattern P_UNCULTURED = Pattern.compile("(?i)(uncultured|unclassified|unidentified|environmental|metagenome)");

	public static final Formatter LOG_FORMATTER = new Formatter() {
		@Override
		public String format(LogRecord record) {
			StringBuilder b = new StringBuilder(formatMessage(record)).append('\n');
			if (record.getThrown() != null) {
				b.append("  ").append(record.getThrown()).append('\n');
				for (StackTraceElement e : record.getThrown().getStackTrace()) {
					b.append("    at ").append(e).append('\n');
				}
			}
			return b.toString();
		}
	};

	public static final TextAreaLoggingHandler LOG_GUI_HANDLER = new TextAreaLoggingHandler();

	public static final Logger LOG = Logger.getLogger("org.ralrilin");

	private static FileHandler logFileHandler;

	static {
		LOG_GUI_HANDLER.setFormatter(LOG_FORMATTER);
		LOG.addHandler(LOG_GUI_HANDLER);
	}

	/**
	 * Sends the log to the given file as well (replacing an earlier log file).
	 */
	public static void setLogFile(File file) throws IOException {
		if (logFileHandler != null) {
			LOG.removeHandler(logFileHandler);
			logFileHandler.close();
			logFileHandler = null;
		}
		if (file.getParentFile() == null || !file.getParentFile().isDirectory()) {
			return;
		}
		logFileHandler = new FileHandler(file.getAbsolutePath(), true);
		logFileHandler.setFormatter(LOG_FORMATTER);
		LOG.addHandler(logFileHandler);
	}

	/**
	 * Parses a decimal number with either '.' or ',' as decimal mark; "inf" and "nan" as Java does.
	 */
	public static double parseDouble(String s) {
		return Double.parseDouble(s.trim().replace(',', '.'));
	}

	/**
	 * @return true if the file exists, is a file and is not empty
	 */
	public static boolean isFileReady(File f) {
		return f != null && f.isFile() && f.length() > 0;
	}

	/**
	 * Accepts "#RRGGBB" (or any Color.decode form) and "r,g,b".
	 */
	public static Color parseColor(String s) {
		s = s.trim();
		if (s.contains(",")) {
			String[] words = s.split(",");
			return new Color(Integer.parseInt(words[0].trim()), Integer.parseInt(words[1].trim()), Integer.parseInt(words[2].trim()));
		}
		return Color.decode(s);
	}

	public static String formatColor(Color c) {
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/**
	 * Reads fonts as written by formatFont, e.g. "Dialog-BOLD-12".
	 */
	public static Font parseFont(String s) {
		return Font.decode(s.trim());
	}

	public static String formatFont(Font f) {
		String style = "PLAIN";
		if (f.isBold() && f.isItalic()) {
			style = "BOLDITALIC";
		} else if (f.isBold()) {
			style = "BOLD";
		} else if (f.isItalic()) {
			style = "ITALIC";
		}
		return f.getName() + "-" + style + "-" + f.getSize();
	}

	/**
	 * A lighter colour for dark ones and a darker colour for light ones.
	 */
	public static Color getHighlightColor(Color c) {
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		if (hsb[2] < .6f) {
			return c.brighter().brighter();
		}
		return c.darker();
	}

	/**
	 * Lists the files of a folder and its sub folders down to the given depth (1: the folder's own
	 * entries), sorted by path.
	 */
	public static ArrayList<File> listFilesSorted(File folder, int depth) {
		ArrayList<File> files = new ArrayList<File>();
		File[] list = folder.listFiles();
		if (list == null || depth < 1) {
			return files;
		}
		Arrays.sort(list);
		for (File f : list) {
			files.add(f);
			if (f.isDirectory()) {
				files.addAll(listFilesSorted(f, depth - 1));
			}
		}
		return files;
	}

	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * @return the path of file relative to base, with '/' as separator
	 */
	public static String createRelativeFileString(File file, File base) {
		return base.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
	}

	/**
	 * Paths of the project may hold letters, digits and ._-+/\: but no spaces or other special
	 * characters.
	 */
	public static boolean isValidFileName(String name) {
		return name.matches("[\\w.\\-+/\\\\:]+");
	}

	/**
	 * @return a comparator that orders keys by their count, highest first
	 */
	public static Comparator<String> sortHashMapForCounting(final HashMap<String, Integer> counts) {
		return new Comparator<String>() {
			public int compare(String a, String b) {
				return counts.get(b).compareTo(counts.get(a));
			}
		};
	}

	/**
	 * @return a comparator that orders keys by their count, highest first
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Comparator sortObjectHashMapForCounting(final HashMap counts) {
		return new Comparator() {
			public int compare(Object a, Object b) {
				return ((Comparable) counts.get(b)).compareTo(counts.get(a));
			}
		};
	}
}
