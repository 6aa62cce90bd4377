/*
 * Holds one predicted gene feature and keeps its location text as the attribute named by the gene
 * type. parseGenePositions reads the first of the CDS, tRNA, rRNA or tmRNA attributes into type,
 * start, end, strand and truncation flags. The setters change those fields, and
 * setPosStringFromPositions writes them back into that attribute. writeToGbk prints the location
 * line, then every other attribute on indented, wrapped lines.
 */
package org.ralrilin.data.sequence;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ralrilin.utils.NodeAttribute;
import org.ralrilin.utils.NodeWithAttributes;
import org.ralrilin.utils.Utils;

/**
 * An annotated predicted gene (CDS, tRNA, rRNA, tmRNA)
 */
public class AnnotatedGene extends NodeWithAttributes {

	public static final int GENE_TYPE_UNDEFINED = 0;
	public static final int GENE_TYPE_PROTEIN = 1;
	public static final int GENE_TYPE_T_RNA = 2;
	public static final int GENE_TYPE_R_RNA = 3;
	public static final int GENE_TYPE_MISC_RNA = 4;

	/**
	 * Groups: 1 is a lowercase word, 2 any '<' marks, 3 the start, 4 any '>' marks, 5 the end.
	 * Example: "complement(<12..>345)" gives group 1 "complement", group 2 "<", start 12, group 4
	 * ">" and end 345; for "join(1..100,200..300)", find() matches only the first span, 1..100.
	 */
	public static final Pattern P_POSITION = Pattern.compile("([a-z]*)\\(*(\\<*)(\\d+)\\.+(\\>*)(\\d+)");

	private int startPos;
	private int endPos;

	private int type;
	private boolean complement; //order of start/end pos
	private boolean hasTruncatedStart = false;
	private boolean hasTruncatedEnd = false;

	public AnnotatedGene(String name, AnnotatedNucleotideSequence parent) {
		super(name, parent);
	}

	public void parseGenePositions() {
		// Start, end and strand are reset first, but type and the truncation flags keep their old
		// values when no position attribute or no match is found.
		this.startPos = 0;
		this.endPos = 0;
		this.complement = false;
		String posStr = null;
		// The first attribute present in this order wins, and it also sets type.
		if (containsAttribute("CDS")) {
			posStr = getAttributeValue("CDS");
			this.type = GENE_TYPE_PROTEIN;
		} else if (containsAttribute("tRNA")) {
			posStr = getAttributeValue("tRNA");
			this.type = GENE_TYPE_T_RNA;
		} else if (containsAttribute("rRNA")) {
			posStr = getAttributeValue("rRNA");
			this.type = GENE_TYPE_R_RNA;
		} else if (containsAttribute("tmRNA")) {
			posStr = getAttributeValue("tmRNA");
			this.type = GENE_TYPE_MISC_RNA;
		}
		if (posStr == null) {
			return;
		}
		Matcher m = P_POSITION.matcher(posStr);
		if (m.find()) {
			// Only the word "complement" counts, also around or inside "join(...)" and "order(...)".
			this.complement = posStr.contains("complement");
			this.startPos = Integer.parseInt(m.group(3));
			this.endPos = Integer.parseInt(m.group(5));
			// A non-empty '<' or '>' group marks the start or the end as truncated.
			this.hasTruncatedStart = !m.group(2).isEmpty();
			this.hasTruncatedEnd = !m.group(4).isEmpty();

		} else {
			Utils.LOG.log(Level.SEVERE, "WARNING: No parsable position in string {0}", posStr);
		}

	}

	/**
	 * Re-set position string if position (start, end, complementary) was changed
	 */
	public void setPosStringFromPositions() {
		// Writes a single span: complement, truncated start, 12 and 345 give
		// "complement(<12..345)". When type is undefined, the text is stored under "unknown".
		StringBuilder posStr = new StringBuilder();
		if (this.complement) posStr.append("complement(");
		if (this.hasTruncatedStart) posStr.append("<");
		posStr.append(startPos).append("..");
		if (this.hasTruncatedEnd) posStr.append(">");
		posStr.append(endPos);
		if (this.complement) posStr.append(")");
		setAttribute(getPositionTag(), posStr.toString());
	}

	public String getPositionTag() {
		switch (type) {
			case GENE_TYPE_PROTEIN: return "CDS";
			case GENE_TYPE_T_RNA: return "tRNA";
			case GENE_TYPE_R_RNA: return "rRNA";
			case GENE_TYPE_MISC_RNA: return "tmRNA";
		}
		return "unknown";
	}

	/**
	 * @return the complement
	 */
	public boolean isComplement() {
		return complement;
	}

	/**
	 * @param complement the complement to set
	 */
	public void setComplement(boolean complement) {
		this.complement = complement;
	}

	/**
	 * @return the endPos
	 */
	public int getEndPos() {
		return endPos;
	}

	/**
	 * @param endPos the endPos to set
	 */
	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	/**
	 * @return the startPos
	 */
	public int getStartPos() {
		return startPos;
	}

	public int getNTlength() {
		// This is a plain difference, so 12..345 gives 333, one less than the count of positions
		// when both ends are included.
		return endPos - startPos;
	}

	/**
	 * @param startPos the startPos to set
	 */
	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	/**
	 * @return the hasTruncatedEnd
	 */
	public boolean hasTruncatedEnd() {
		return hasTruncatedEnd;
	}

	/**
	 * @param hasTruncatedEnd the hasTruncatedEnd to set
	 */
	public void setTruncatedEnd(boolean hasTruncatedEnd) {
		this.hasTruncatedEnd = hasTruncatedEnd;
	}

	/**
	 * @return the hasTruncatedStart
	 */
	public boolean hasTruncatedStart() {
		return hasTruncatedStart;
	}

	/**
	 * @param hasTruncatedStart the hasTruncatedStart to set
	 */
	public void setTruncatedStart(boolean hasTruncatedStart) {
		this.hasTruncatedStart = hasTruncatedStart;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	public void writeToGbk(PrintWriter writer) {
		// Location line: five spaces, the tag padded to 16 columns, then the stored location text.
		writer.println(String.format("     %-16s%s", getPositionTag(), getAttributeValue(getPositionTag())));
		// Sorts the inherited attribute list in place, so the new order remains after the call.
		Collections.sort(attributes, getAttributeSorter());
		for (NodeAttribute attribute : attributes) {
			if (attribute.key.equals(getPositionTag())) continue;
			String s = String.format("/%s=\"%s\"", attribute.key, attribute.content);
			// Splits each /key="content" string into pieces of 61 characters, each indented by 21
			// spaces; a 130-character string prints as 61, 61 and 8.
			for (int i=0; i<s.length(); i+=61) {
				String s1 = s.substring(i, Math.min(i+61, s.length()));
				writer.print("                     ");
				writer.println(s1);
			}
		}
	}

	private Comparator<NodeAttribute> getAttributeSorter() {
		return new Comparator<NodeAttribute>() {
			public int compare(NodeAttribute o1, NodeAttribute o2) {
				// locus_tag sorts first and translation last; other keys compare alphabetically.
				if ("locus_tag".equals(o1.key) || "translation".equals(o2.key)) return -1;
				if ("locus_tag".equals(o2.key) || "translation".equals(o1.key)) return 1;
				return o1.key.compareTo(o2.key);
			}
		};
	}


}
