/*
 * Shows the focused bin in three columns: a 2x2 grid of size, taxon and coverage distribution
 * plots plus a clickable legend, a text summary, and a codon plot that draws amino-acid letters
 * scaled by observed versus GC-expected counts. The panel registers with the shared GuiContext,
 * and contextChanged rebuilds the legend and summary whenever the bin or taxon rank changes,
 * preferring the context's volatile bin over its selected bin. Legend buttons pass their label to
 * the navigation listener, which looks up a bin by description and makes it the context's bin.
 * Popup-trigger clicks on the panel or codon plot open the "popupBinWithFocus" menu, and every
 * press or release marks the clicked component as the SVG save target.
 */
package org.ralrilin.gui.binner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.ralrilin.data.binner.Bin;
import org.ralrilin.data.binner.BinSet;
import org.ralrilin.data.sequence.GeneticCode;
import org.ralrilin.gui.GuiAction;
import org.ralrilin.gui.GuiActionFactory;
import org.ralrilin.gui.GuiContext;
import org.ralrilin.gui.GuiContextEvent;
import org.ralrilin.gui.GuiContextListener;
import org.ralrilin.gui.plotter.Plotter;
import org.ralrilin.gui.plotter.PlotterPoint;
import org.ralrilin.project.Sample;
import org.ralrilin.utils.Utils;

@SuppressWarnings("serial")
public class BinWithFocusPanel extends JPanel implements GuiContextListener
{
    /**
     * Left margin in pixels of the codon plot; the width left after removing it twice is split
     * into 32 codon columns.
     */
    private static final int CODON_PLOT_XOFFSET = 10;
    private final GuiContext context;
    private JLabel legendTitle;
	private JPanel plotLegend;
	/**
	 * One shared listener for every legend button, built once in the constructor and attached to
	 * each new button whenever the legend is rebuilt.
	 */
	private final ActionListener navigationListener;
	private JTextArea numbers;
	private JComponent codonPlot;
	/**
	 * The bin the legend was last built for; the navigation listener reads it to choose which
	 * rank's bin set to search.
	 */
	private Bin currentBin;
    public BinWithFocusPanel(GuiContext context)
    {
    	this.context = context;
    	setPreferredSize(new Dimension(200, 200));
    	addMouseListener(makePopupListener());
    	
    	initComponents();
    	// Assigned before the panel registers with the context, so contextChanged always has a
    	// listener to attach to new buttons.
    	navigationListener = makeNavigateBinActionListener(this);
    	
    	context.addListener(this);
    }
       
    @Override
    public void contextChanged(GuiContextEvent ev) 
    {
        if ( ev.binChange() || ev.taxonRankChange() )
        {
            // Index 0 is legendTitle, added first in initComponents; every child after it is a
            // button from the previous bin, and removing index 1 until one child remains clears
            // them all.
            while(plotLegend.getComponentCount() > 1)
            {
                try {
                    plotLegend.remove(1); // we leave legendTitle alone
                } catch (Exception x) { }
            }
            
            currentBin = context.getBin();
            // A volatile bin, when present, takes precedence over the selected bin, the same
            // choice the codon plot makes when painting.
            if ( context.getVolatileBin() != null )
            	currentBin = context.getVolatileBin();
            
            if ( currentBin == null )
            {
            	// With no bin the legend keeps only its blank title, so no navigation button can
            	// be clicked while currentBin is null.
            	legendTitle.setText("");
            	numbers.setText("No bin selected.");
            }
            else
            {
            	ArrayList<PlotterPoint> plot;
            	// Taxon bins list their distribution at the auto-bins rank, and the navigation
            	// listener searches that same rank; other bins use the taxon rank on both sides.
            	if ( currentBin.isTaxonBin() )
            	{
            		legendTitle.setText("Relevant bins");
            		plot = currentBin.getContigsTaxonDistroAtRank(context.getAutoBinsRank());
            	}
            	else
            	{
            		// For a bin with 12 fragments with hits out of 40 fragments the title reads
            		// "12 hits/40 fragments:".
            		legendTitle.setText(String.format("%d hits/%d fragments:", 
            				currentBin.getFragmentWithHitCount(), currentBin.getFragmentCount()));
            		plot = currentBin.getContigsTaxonDistroAtRank(context.getTaxonRank());
            	}
            	Font font = new Font("Verdana", Font.PLAIN, 10);
            	for (PlotterPoint p : plot)
                {
            		// The button text is the point's label, which the navigation listener later
            		// parses to find the target bin's description.
            		JButton b = new JButton(p.getLabel(), Plotter.makeColorSwatch(Color.white, p.getFill()));
            		b.setToolTipText(p.getLabel());
            		b.setOpaque(true);
            		b.setBackground(Color.WHITE);
            		b.setBorderPainted(false);
            		b.setBorder(BorderFactory.createEmptyBorder());
            		b.setFont(font);
            		b.setHorizontalAlignment(SwingConstants.LEFT);
            		
            		b.setRolloverEnabled(true);
            		// Hovering swaps the swatch for a highlighted version of the same fill colour,
            		// the only hover cue since the button draws no border.
            		b.setRolloverIcon(Plotter.makeColorSwatch(Color.white, Utils.getHighlightColor(p.getFill())));
            		b.setActionCommand("NAVIGATE_TO_BIN");
            		b.addActionListener(navigationListener);
            		
            		plotLegend.add(b);
                }
            		
            	numbers.setText(currentBin.getBinSummary());
            	// The codon plot reads the bin from the context at paint time, so a repaint is
            	// enough to refresh it.
            	codonPlot.repaint();
            	repaint();
            }
            // The legend's buttons changed, so it is laid out and drawn again.
            plotLegend.revalidate();
            plotLegend.repaint();
        }
    }

    private MouseListener makePopupListener() 
    {
		return new MouseAdapter() {
	        @Override
			public void mousePressed(MouseEvent e) {
	        	maybeShowPopup(e);
	        }
	        
	        @Override
			public void mouseReleased(MouseEvent e) {
	        	maybeShowPopup(e);
	        }
	    };
    }
    
    /**
     * Called on both press and release because platforms differ in which of the two reports the
     * popup trigger.
     */
    private void maybeShowPopup(MouseEvent e) 
    {
    	// The save target is set on every press and release, trigger or not, so it follows the
    	// last component clicked.
    	context.setSVGsaveTarget((JComponent)e.getSource());
    	GuiAction a = GuiActionFactory.get("popupBinWithFocus");
        if ( e.isPopupTrigger() && a.isEnabled() )
        {
           JMenu menu = new JMenu();
           if ( a.isEnabled() )
           {
               a.fillMenu(menu);
               menu.getPopupMenu().show((JComponent)e.getSource(), e.getX(), e.getY());
           }
        }
    }
    
    private ActionListener makeNavigateBinActionListener(final JComponent caller)
    {
    	return new ActionListener() {
    		@Override
    		public void actionPerformed(ActionEvent e)
    		{
    			if ( "NAVIGATE_TO_BIN".equals(e.getActionCommand()) )
    			{
    				Sample sample = context.getSample();
    				// Navigation needs both a sample and a bin set in the context; otherwise the
    				// click does nothing.
    				if ( sample == null || context.getBinset() == null)
    					return;
    				
    				JButton b = (JButton) e.getSource();
    				String targetStr = b.getText();
    				
    				// strip stuff off before the bin id  ") "
    				String tructTargetStr = targetStr;
    				// A label such as "3) Foo (12)" becomes "Foo (12)" after the first cut and
    				// "Foo" after the second; a label with neither marker is used unchanged.
    				int i = tructTargetStr.indexOf(") ");
    				if ( i >= 0 )
    					tructTargetStr = targetStr.substring(i+2);
    				
    				// strip stuff off after the bin id " ("
    				i = tructTargetStr.indexOf(" (");
    				if ( i >= 0 )
    					tructTargetStr = tructTargetStr.substring(0, i);
    				
    				Utils.LOG.log(Level.INFO, "trigger "+tructTargetStr );
    				BinSet set;
    				// The bin sets are indexed by rank, and the rank is chosen from the legend's own
    				// bin: taxon bins use the auto-bins rank, others the taxon rank.
    				if ( currentBin.isTaxonBin() )
    					set = sample.getBinsets()[context.getAutoBinsRank()];
    				else
    					set = sample.getBinsets()[context.getTaxonRank()];
    				if ( set != null )
    				{
    					// When there is no bin set at that rank or no bin matches the description,
    					// the context's bin is left as it is; a match becomes the bin with this
    					// panel as the source.
    					Bin bin = set.getBinByDescription(tructTargetStr);
    					if ( bin != null )
    						context.setBin(bin, caller);
    				}
    			}
    		}
    	};
    }
	private void initComponents()
	{   
        JPanel distroContent = new JPanel();
        // The 2x2 grid fills row by row: size and taxon plots on top, coverage plot and legend
        // below.
        distroContent.setLayout(new GridLayout(2,2));
        
        JComponent binSizeDistro = new BinSizeDistroPlot(context);
	    JComponent binTaxonDistro = new BinTaxonDistroPlot(context);
    	JComponent binCovDistro = new BinCovDistroPlot(context);
    	
    	// legend is ours
    	plotLegend = new JPanel();
    	plotLegend.setBackground(Color.WHITE);
    	plotLegend.setOpaque(true);
        plotLegend.setLayout(new BoxLayout(plotLegend, BoxLayout.PAGE_AXIS));
        legendTitle = new JLabel();
        // legendTitle has to stay the first child, because contextChanged removes every child
        // after index 0 when rebuilding.
        plotLegend.add(legendTitle);
        plotLegend.setMinimumSize(new Dimension(150, 150));
        
        distroContent.add(binSizeDistro);
        distroContent.add(binTaxonDistro);
        distroContent.add(binCovDistro);
        distroContent.add(plotLegend);
        
        // main components horizontal
        setLayout(new GridLayout(1, 3));
        // The outer 1x3 grid places distributions, summary text and codon plot left to right in
        // the order they are added.
        add(distroContent);
        
        numbers = new JTextArea();
        numbers.setOpaque(true);
        numbers.setFont(new Font("Monospaced", Font.PLAIN, 10));
        numbers.setBorder(createBorder());
        add(numbers);
        
        codonPlot = makeCodonPlot();
        codonPlot.setBorder(createBorder());
        // The codon plot needs its own popup listener because Swing delivers mouse events to the
        // deepest component with mouse listeners, so clicks over it never reach the panel's
        // listener.
        codonPlot.addMouseListener(makePopupListener());
        add(codonPlot);
	}
	
	/**
	 * The border is 3 px of empty space, a light gray line, then 3 px of padding inside the line.
	 */
	private Border createBorder() 
	{
		Border lineBorder = BorderFactory.createLineBorder(Color.LIGHT_GRAY);
		Border outsideBorder = BorderFactory.createEmptyBorder( 3, 3, 3, 3 );
		Border insideBorder = BorderFactory.createEmptyBorder( 3, 3, 3, 3 );
		Border compoundBorder = BorderFactory.createCompoundBorder(outsideBorder, lineBorder);
		return BorderFactory.createCompoundBorder(compoundBorder, insideBorder);
	}
	private JComponent makeCodonPlot() 
    {
		JComponent c = new JComponent() {
			@Override
			public void paintComponent(Graphics g)
            { 
				super.paintComponent(g);
				Graphics2D g2d = initGraphics(g);
                
				g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, getWidth(), getHeight());
                g2d.setColor(Color.BLACK);
                // As in contextChanged the volatile bin wins; with no bin only the white
                // background is painted.
                Bin bin = context.getBin();
                if ( context.getVolatileBin() != null )
                	bin = context.getVolatileBin(); 

                if ( bin == null )
                    return;
                
                // Codons are drawn in alphabetical order of the genetic code's keys: the first 32
                // on the upper row, the rest on the lower row.
                ArrayList<String> sortedCodons = new ArrayList<String>(GeneticCode.CODE.keySet());
                Collections.sort(sortedCodons);
                
                // For a component 660 px wide, each codon column is (660 - 20) / 32 = 20 px.
                int codonWidth = (getWidth()-2*CODON_PLOT_XOFFSET)/32;
                Font letterFont = new Font("Sans", Font.BOLD, 12);
                g2d.setFont(letterFont);
                AffineTransform defaultTransform = new AffineTransform(g2d.getTransform()); // default transform
               
                int letterHeight = g2d.getFontMetrics().getHeight();
                Font legendFont = new Font("Sans", Font.PLAIN, 12);
                
                // estimate how much space we need, depending on max estimated frequency
                int[] lineHeight = new int[3]; // 0== unused
                // Each row is at least 50 units tall before scaling, even when every stack is
                // short.
                lineHeight[1] = 50;
                lineHeight[2] = 50;
                
                int totalCodonsEvaluated = 0;
                // The total of observed codons turns an expected frequency into an expected count
                // for each codon.
                for ( int occurence : bin.getCodonOccurences().values() )
                	totalCodonsEvaluated += occurence;
                    
                int i = 0;
                // This first pass only measures the tallest letter stack in each row; nothing is
                // drawn yet.
                for (String codon : sortedCodons)
                {
                	i++;
                	HashMap<String, Integer> aaCountHashForCodon = bin.getCodonScores().get(codon);
                    if ( aaCountHashForCodon == null )
                        continue;
                    double height = 0;
                    for ( int aaCount : aaCountHashForCodon.values() )
                    {
                    	// With 50% GC every base contributes 0.25, so each codon expects 1/64 of
                    	// the total; with 6400 codons that is 100, and an amino acid counted 50
                    	// times adds 2 * 50 / 100 * 12 = 12 units.
                    	float expectedCodonFrequency = getCodonFrequency(codon, bin.getPercentGC().getTrimean());
                        int codonsExpected = Math.round(expectedCodonFrequency * totalCodonsEvaluated);
                        height += 2 * (double)aaCount/(double)codonsExpected * letterFont.getSize();
                    }
                    // i counts from 1, so codons 1 to 32 size the first row and the rest size the
                    // second.
                    if ( i < 33 )
                    {
                    	if ( height > lineHeight[1] )
                        	lineHeight[1] = (int)(height+0.5);
                    }
                    else
                    {
                    	if ( height > lineHeight[2] )
                        	lineHeight[2] = (int)(height+0.5);
                    }
                }
                
                // From here lineHeight holds the baseline y of each row rather than its height.
                lineHeight[2] += lineHeight[1]; // second line is placed below the first
                
                // The extra 40 units leave room under the second row for the rotated codon labels;
                // with baselines at 50 and 100 and a 280 px tall component, scale is 280 / 140 =
                // 2.0 and the baselines move to 100 and 200.
                double scale = (double)getHeight()/(double)(lineHeight[2]+40);
                
                lineHeight[1] = (int)(lineHeight[1]*scale);
                lineHeight[2] = (int)(lineHeight[2]*scale);
                
                g2d.setColor(new Color(225, 225, 225));
                // A light gray band one scaled letter height tall sits just above each baseline,
                // behind the letters.
                int barHeight = (int)(scale * letterHeight);
                                
                g2d.fillRect(CODON_PLOT_XOFFSET, lineHeight[1]-barHeight, CODON_PLOT_XOFFSET+codonWidth*32, barHeight);
                g2d.fillRect(CODON_PLOT_XOFFSET, lineHeight[2]-barHeight, CODON_PLOT_XOFFSET+codonWidth*32, barHeight);
                
                g2d.setColor(Color.BLACK);
                int line = 1;
                int j = -1;
                for (String c : sortedCodons)
                {
                    j++;
                    // j is the column within the current row; after 32 codons it wraps to 0 and
                    // drawing continues on the next row.
                    if ( j > 31 )
                    {
                        line++;
                        j = 0;
                    }
                    HashMap<String, Integer> aaCountHashForCodon = bin.getCodonScores().get(c);
                    g2d.setColor(Color.BLACK);
                    g2d.setFont(legendFont);
                    
                    AffineTransform transform = new AffineTransform(defaultTransform);
                    // The codon name is rotated a quarter turn and starts 15 px below the
                    // baseline, so it runs down its column.
                    transform.concatenate(AffineTransform.getTranslateInstance(CODON_PLOT_XOFFSET+j*codonWidth, lineHeight[line]+15));
                    transform.concatenate(AffineTransform.getQuadrantRotateInstance(1));
                    g2d.setTransform(transform);
                    g2d.drawString(c, 0, 0 // position is per transform
                            );
                    Color color = GeneticCode.getAAcolor(GeneticCode.CODE.get(c).charAt(0));
                    g2d.setColor(color);
                    g2d.setTransform(defaultTransform);
                    g2d.setFont(letterFont);
                    // The codon's translation, coloured by its first letter, is drawn just under
                    // the baseline at the default transform; these labels appear for every codon,
                    // including those with no scores.
                    g2d.drawString(GeneticCode.CODE.get(c), CODON_PLOT_XOFFSET+j*codonWidth, lineHeight[line]+12 ); // position is in lower left corner
                    if ( aaCountHashForCodon == null )
                        continue;

                    float codonFreq = getCodonFrequency(c, bin.getPercentGC().getTrimean());
                    int codonsExpected = Math.round(codonFreq * totalCodonsEvaluated);
                    
                    if ( aaCountHashForCodon.isEmpty() )
                    	continue;
                    
                    ArrayList<String> sortedAAmatches = new ArrayList<String>(
                            aaCountHashForCodon.keySet());
                    Collections.sort(sortedAAmatches, Utils.sortHashMapForCounting(aaCountHashForCodon));

                    // The count of the first entry in the comparator's order sets the cutoff:
                    // entries are kept while their count is at least a fifth of it (and at least
                    // 1) and at least 5.
                    int highScore = aaCountHashForCodon.get(sortedAAmatches.get(0));
                    
                    LinkedList<String> visibleAAmatches = new LinkedList<String>();
                    for (String aa : sortedAAmatches )
                    {
                    	visibleAAmatches.add(aa);
                    	// Each entry is added before its count is tested, so the first one below
                    	// either limit is still drawn; with counts 100, 30, 15 the cutoff is 20
                    	// and all three appear.
                    	if ( aaCountHashForCodon.get(aa) <  Math.max(1, highScore/5)) 
                    		break;
                    	if ( aaCountHashForCodon.get(aa) < 5 ) // too low to show at all
                    		break;
                    }
                    double heightOffset = 0;
                    while ( !visibleAAmatches.isEmpty() )
                    {
                        // Taking from the end puts the last kept entry at the baseline and stacks
                        // earlier ones above it, so the first entry ends up on top.
                        String aa = visibleAAmatches.removeLast();
                        // The vertical scale factor is twice the observed-to-expected ratio times
                        // the plot scale; with scale 2, a count of 50 and 100 expected it is 2.0.
                        double height = scale * (double)aaCountHashForCodon.get(aa) / (double)codonsExpected * 2.0;
                        double charWidth = g2d.getFontMetrics().charWidth(aa.charAt(0));
                        transform = new AffineTransform(defaultTransform);
                        // Subtracting half the glyph width centres the letter on the column's x
                        // position, and heightOffset lifts it above the letters already drawn.
                        transform.concatenate(AffineTransform.getTranslateInstance(CODON_PLOT_XOFFSET-charWidth/2.0+j*codonWidth, lineHeight[line]-heightOffset));
                        transform.concatenate(AffineTransform.getScaleInstance(scale, height));
                        g2d.setTransform(transform);
                        color = GeneticCode.getAAcolor(aa.charAt(0));
                        g2d.setColor(color);
                        g2d.drawString(aa, 0, 0);
                        // Each next letter rises by 80% of this one's scaled height, so
                        // neighbouring letters overlap slightly.
                        heightOffset += height*letterHeight*0.8;
                    }
                }
                                
                // The default transform is restored so the border, painted after paintComponent,
                // is not drawn scaled or shifted.
                g2d.setTransform(defaultTransform); // restore
            }
		};
        c.setOpaque(true);
        return c;
    }

    /**
     * Fills with white, leaves black as the current colour and turns on text antialiasing, shape
     * antialiasing and quality rendering.
     */
    private Graphics2D initGraphics(Graphics g) 
    {
        Graphics2D g2d = (Graphics2D)g;
        
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, getWidth(), getHeight());
        
        g2d.setColor(Color.BLACK);
        
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
             RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, 
             RenderingHints.VALUE_RENDER_QUALITY);
         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
             RenderingHints.VALUE_ANTIALIAS_ON);

        return g2d;
    }
	
    /**
     * Estimates a codon's probability from GC content: A and T each take half of the AT share, C
     * and G half of the GC share, and the three base factors are multiplied, while any other
     * character leaves the product unchanged. At 40% GC, "GCA" gives 0.2 * 0.2 * 0.3 = 0.012.
     */
    private float getCodonFrequency(String c, double percentGC)
    {
        float freq = 1;
        for (int k = 0; k < 3; k++)
        {
            char base = c.charAt(k);
            switch (base)
            {
            case 'A':
            case 'T':
                freq *= (.5 * (100.0 - percentGC) / 100.0); // TODO pre-calc 
                break;
            case 'C':
            case 'G':
                freq *= (.5 * percentGC / 100.0); // TODO pre-calc 
                break;
            }
        }
        return freq;
    }
}
