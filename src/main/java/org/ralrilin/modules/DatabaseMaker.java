package org.ralrilin.modules;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.ralrilin.data.sequence.FastaFactory;
import org.ralrilin.data.sequence.FastaSeq;
import org.ralrilin.data.taxon.Taxon;
import org.ralrilin.data.taxon.TaxonFactory;
import org.ralrilin.external.BlastHit;
import org.ralrilin.external.BlastResult;
import org.ralrilin.external.DiamondFactory;
import org.ralrilin.external.HMMFactory;
import org.ralrilin.external.HMMProfile;
import org.ralrilin.external.HMMprofileDB;
import org.ralrilin.utils.Utils;

/**
 * Class for making and updating a local diamond database through NCBI
 * queries.
 * 
 */
public class DatabaseMaker extends BasicModule {
	// The system property "ralrilin.eutils" points the module at another E-utilities address.
	private final String BASE_URL = System.getProperty("ralrilin.eutils", "https://eutils.ncbi.nlm.nih.gov/entrez/eutils");
	private static final Pattern PATTERN_QUERY_KEY = Pattern.compile(
			"<QueryKey>(\\S+)</QueryKey>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_WEB_ENV = Pattern.compile(
			"<WebEnv>(\\S+)</WebEnv>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_TAX_ID = Pattern.compile(
			"<Taxid>(.+?)</Taxid>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_LINEAGE = Pattern.compile(
			"<Lineage>(.+?)</Lineage>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_ASSEMBLY_STATUS = Pattern.compile(
			"<AssemblyStatus>(.+?)</AssemblyStatus>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_REFSEQ_ACC = Pattern.compile(
			"<RefSeq>(.+?)</RefSeq>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_REFSEQ_FTP = Pattern.compile(
			"<FtpPath type=\"RefSeq\">(.+?)</FtpPath>",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_LINEAGE_XML_START = Pattern.compile(
			"<LineageEx>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_LINEAGE_XML_END = Pattern.compile(
			"</LineageEx>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_TAXON_RANK_NAME = Pattern.compile(
			"<ScientificName>(.+?)</ScientificName>", Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_TAXON_RANK = Pattern.compile(
			"<Rank>(.+?)</Rank>", Pattern.CASE_INSENSITIVE);

	private boolean useWget = true;

	/**
	 * Constructor
	 * 
	 * @param name
	 */
	public DatabaseMaker(String name) {
		super(name);
	}

	@Override
	protected void run() throws Exception {
		super.run();

		File taxonomyFile = getFile("setTaxonomyFile");
		File diamondDB = getFile("setDiamondDatabase");
		File tempFolder = getFile("setTempFolder");
		double memoryBlockSize = getDouble("setDiamondBlockSize");
		String NCBIsearchDef = getString("setNCBIdatabaseQuery");
		int processorsUsed = getInt("setProcessorsUsed");
		boolean proccessHMMprofilesIncrementally = getBoolean("extractProfileGenesIncrementally");
		useWget = getBoolean("setUseWgetForFTP");

		if (!context.getProject().getDatabaseFolder().exists()) {
			throw new Exception(
					"Cannot update databases, missing.database folder!");
		}

		int count = 0;
		this.print("Pressing hmm databases....");
		HMMFactory factory;
		// Profile databases are pressed before the query is checked, so pressing still runs
		// without an NCBI query.
		for (HMMprofileDB profileDB : context.getProject().getProfileDBs()) {
			count++;
			this.print(String.format("(%d/%d) %s: Pressing database...", count,
					context.getProject().getProfileDBs().size(),
					profileDB.getName()));
			factory = new HMMFactory(getRunner(), profileDB.getProfileFile(), 0);
			factory.hmmPress();
		}

		if (NCBIsearchDef == null) {
			throw new Exception("Cannot update databases, missing query!");
		}

		this.print(String.format(
				"Updating diamond database in file \"%s\"...", diamondDB));
		HashMap<Integer, Taxon> existingTaxaHashed = TaxonFactory.readTaxaAsHash(taxonomyFile, true);

		this.print("");
		this.print("Processing NCBI queries for database update...");

		String[] queries = NCBIsearchDef.split(";");
		count = 0;
		Pattern P = Pattern.compile("\\W");
		Matcher M;
		int progressSpan, progressStart; 
		for (String query : queries) {
			count++;
			String[] queryElements = query.split(",");
			// Each query needs "rank,term,uniqueRank,source", where source is "ftp" or "elink".
			// Queries are separated by ";".
			if (queryElements.length < 4) {
				this.print(String.format(
						"(%d/%d) Skipped (invalid syntax) \"%s\"...", count,
						queries.length, query));
			} else {
				// removing special characters from queries
				M = P.matcher(queryElements[1]);
				// \W also removes spaces, so "Bacillus subtilis" is sent as "Bacillussubtilis".
				// The cleaned term is used both for the NCBI search and for the name comparison
				// against the rank string before download.
				queryElements[1] = M.replaceAll("");
				
				this.print(String.format(
						"(%d/%d) Processing \"%s\"...", count, queries.length,
						queryElements[1]));
				// Integer division shares 90% of the bar among all queries, skipped ones included.
				// With 4 queries each span is 22, and the starts are 0, 22, 44 and 66. The last
				// 10% is left for makedb.
				progressSpan = 90 / queries.length;
				progressStart = (count - 1) * progressSpan; 
				processQuery(queryElements, existingTaxaHashed, taxonomyFile,
						diamondDB, tempFolder, progressStart, progressSpan, 
						proccessHMMprofilesIncrementally);
				this.updateProgress(progressStart + progressSpan);
			}
		}
		this.updateProgress(90);
		this.print("Running Diamond makedb... (may take some time)");
		// On cancel, makedb is skipped but the bar is still set to 100.
		if(!this.isCancelled()) {
			DiamondFactory diamondFactory = new DiamondFactory(this.getRunner());
			diamondFactory.setBlockSize((float)memoryBlockSize);
			diamondFactory.setNumberOfProcessors(processorsUsed);
			diamondFactory.makeDB(diamondDB);
		}
		this.updateProgress(100);
	}

	/**
	 * Processes a database search.
	 * 
	 * @param queryElements
	 *            an array: [0] - rank of the query term; [1] -
	 *            query (search term); [2] - rank to use for uniqueness
	 *            (replicates); [3] - source for seq (ftp or elink)
	 * @param existingTaxaHashed
	 *            taxonomy database
	 * @param taxonomyFile
	 *            the file for taxonomy database
	 * @param diamondDB
	 *            the diamond database
	 * @param tempFolder
	 *            temporary folder
	 * @param progressStart
	 *            starting progress for progress bar
	 * @param progressSpan            
	 *            span of the progress bar
	 * @param proccessHMMprofilesIncrementally
	 *            if true, HMM profile reference seqs are extracted as the
	 *            database is extended and not for the entire database again            
	 * @throws Exception
	 */
	private void processQuery(String[] queryElements,
			HashMap<Integer, Taxon> existingTaxaHashed,
			File taxonomyFile, File diamondDB, File tempFolder, 
			int progressStart, int progressSpan,
			boolean proccessHMMprofilesIncrementally) throws Exception {

		
		// setting rank of the query term
		int queryRank = Taxon.SPECIES;
		// A rank name that matches nothing falls back to Taxon.SPECIES. If several
		// match, the last one wins.
		for (int i = 0; i < Taxon.RANK_NAMES.length; i++) {
			if (Taxon.RANK_NAMES[i].equalsIgnoreCase(queryElements[0])) {
				queryRank = i;
			}
		}
		
		// setting rank for uniqueness of retrieved genomes
		int uniqueRank = Taxon.SPECIES;
		for (int i = 0; i < Taxon.RANK_NAMES.length; i++) {
			if (Taxon.RANK_NAMES[i].equalsIgnoreCase(queryElements[2])) {
				uniqueRank = i;
			}
		}
		
		// The temp file takes the database's name. Any content left from an earlier query is
		// removed first, so only this query's downloads are merged.
		File tempDiamondDB = new File(tempFolder, diamondDB.getName());
		if (Utils.isFileReady(tempDiamondDB)) {
			tempDiamondDB.delete();
		}

		HashMap<String, Taxon> existingTaxaUniquenessHash = new HashMap<String, Taxon>();
		Taxon existingTaxon;
		String uniqueStr;
		for (Taxon taxon : existingTaxaHashed.values()) {
			// Uniqueness keys are the name at uniqueRank with its " [rank]" suffix removed. Each
			// key keeps the taxon with the highest priority, and on a tie the first one seen
			// stays.
			uniqueStr = taxon.getStringAtRank(uniqueRank).replace(" [" + Taxon.RANK_NAMES[uniqueRank] + "]", "");
			existingTaxon = existingTaxaUniquenessHash.get(uniqueStr);
			if ((existingTaxon == null)
					|| (taxon.getPriority() > existingTaxon.getPriority())) {
				existingTaxaUniquenessHash.put(uniqueStr, taxon);
			}
		}

		this.print(String.format(
				"  Polling NCBI for new assemblies for %s \"%s\" unique at rank \"%s\"...", 
				Taxon.RANK_NAMES[queryRank], 
				queryElements[1],
				Taxon.RANK_NAMES[uniqueRank]));
		URL url = new URL(String.format( 
				"%s/esearch.fcgi?usehistory=y&db=assembly&term=%s", BASE_URL,
				queryElements[1]));
		String[] history = getHistory(url);
		if (history == null) {
			return;
		}
		
		// parsing query results
		HashMap<Integer, Taxon> availableTaxaHashed = new HashMap<Integer, Taxon>(); 
		int count = 0;
		int batchCount = parseAssemblySummaries(history, count, availableTaxaHashed);
		count += batchCount;
		
		// if query size exceeds 10k, repeating query
		while (batchCount > 0 && count % 10000 == 0) {
			batchCount = parseAssemblySummaries(history, count, availableTaxaHashed);
			count += batchCount;
		}
		
		// Progress moves in fractions of the span. With a span of 22 the marks are 4, 8, 17 and
		// 19.
		this.updateProgress(progressStart + progressSpan / 5);
		this.print(String.format(
				"  Retrieved records of %d assemblies. Assessing taxonomy...",
				availableTaxaHashed.size()));

		// collecting more taxonomic information for the taxa
		// from NCBI taxonomy database
		StringBuilder builder = null;
		Iterator<Map.Entry<Integer, Taxon>> avTaxonIt = availableTaxaHashed.entrySet().iterator();
		Taxon availableTaxon;
		URL avUrl;
		count = 0;
		int successCount = 0;
		int alreadyPresentCount = 0;
		int totalRecords = availableTaxaHashed.size();
		while (avTaxonIt.hasNext()) {
			availableTaxon = avTaxonIt.next().getValue();
			
			// purging taxa for which a RefSeq acession code is not available
			if (availableTaxon.getRefSeqAccession() == null) {
				avTaxonIt.remove();
				continue;
			} 
			
			// purging taxa for which a RefSeq ftp is not available
			// (if this query is to be restricted to ftp downloads)
			if ("ftp".equals(queryElements[3]) && availableTaxon.getRefSeqFTP() == null) {
				avTaxonIt.remove();
				continue;
			} 
			
			existingTaxon = existingTaxaHashed.get(availableTaxon.getTaxonID()); 
			if(existingTaxon == null) {
				// taxonomy ids are posted to NCBI in batches of 200
				if (count % 200 == 0) {
					if (builder == null) {
						builder = new StringBuilder();
					} else {
						builder.setLength(builder.length() - 1);
						builder.append("&WebEnv=");
						builder.append(history[1]);
						avUrl = new URL(builder.toString());
						// The epost result replaces history, so each later batch is posted under
						// the WebEnv returned by the previous post.
						history = getHistory(avUrl);
						successCount += parseTaxonSummaries(history, availableTaxaHashed);
					}
					builder.setLength(0);
					builder.append(String.format(
									"%s/epost.fcgi?db=taxonomy&id=",
									BASE_URL));
				}
				builder.append(availableTaxon.getTaxonID());
				builder.append(",");
				count++;
			} else {
				alreadyPresentCount++;
				// Available taxa whose stored copy has flag FLAG_HAS_SEQ_DATA or FLAG_REDUNDANT are
				// dropped from download.
				// Others are kept, and the stored ranks are copied in so the later rank checks
				// work without a taxonomy fetch.
				switch(existingTaxon.getFlag()) {
				case Taxon.FLAG_HAS_SEQ_DATA:
				case Taxon.FLAG_REDUNDANT:
					// delete, it's either present or redundant and it's within the database
					avTaxonIt.remove(); 
					break; 
				default:
					break;
				}
				availableTaxon.copyRanks(existingTaxon);
			}
		}

		if (count > 0) {
			builder.setLength(builder.length() - 1);
			builder.append("&WebEnv=");
			builder.append(history[1]);
			avUrl = new URL(builder.toString());
			history = getHistory(avUrl);
			successCount += parseTaxonSummaries(history, availableTaxaHashed);
		}

		this.print(String.format("Parsed %d/%d taxonomy records; "
				+ "%d already in database, %d potentially non-redundant.", 
				successCount, totalRecords, alreadyPresentCount, availableTaxaHashed.size()));

		this.updateProgress(progressStart + 2 * progressSpan / 5);
		if (this.isCancelled()) {
			return;
		}
		
		// sorting taxa for download according to relevance
		ArrayList<Taxon> sortedTaxa = new ArrayList<Taxon>(availableTaxaHashed.values());
		Collections.sort(sortedTaxa, getTaxonSorterRelevance());
		this.print("  Sorted taxa for dowload.");
		
		if (this.isCancelled()) {
			return;
		}
		URL seqUrl;
		BufferedReader reader = null;
		int newGenomeCount = 0;
		int totalSeqCount = 0;
		FastaFactory fastaReader;
		FastaFactory fastaWriter;
		int seqCount;
		int errorCount = 0;
		count = 0;
		Taxon existingVersionOfAvailableTaxon;
		Taxon existingRelative = null; 
		Iterator<Taxon> taxonIt = sortedTaxa.iterator();
		while (taxonIt.hasNext()) {
			availableTaxon = taxonIt.next();
			count++;
			if(availableTaxon.getStringAtRank(uniqueRank) == null) {
				this.print("  Skipping assembly - no valid taxon record retrieved.");
			} else if(!queryElements[1].equalsIgnoreCase(availableTaxon.getStringAtRank(queryRank))) {
				this.print(String.format("  Skipping assembly for taxon \"%s\""
						+ " - mismatching %s!",availableTaxon.toString(), Taxon.RANK_NAMES[queryRank]));
			} else {
				existingRelative = null;
				existingVersionOfAvailableTaxon = existingTaxaHashed.get(availableTaxon.getTaxonID());
				if(existingVersionOfAvailableTaxon == null) {
					this.print(String.format("  \"%s\" of %s \"%s\"" 
							+ " is new, adding to taxonomy DB.", 
							availableTaxon.getSpecies(),
							Taxon.RANK_NAMES[uniqueRank],
							availableTaxon.getStringAtRank(uniqueRank)));
					// New taxa enter the taxonomy map before any download. If a fetch fails they
					// are still written to the taxonomy file, with genome status "Error".
					existingTaxaHashed.put(availableTaxon.getTaxonID(), availableTaxon);
					existingRelative = existingTaxaUniquenessHash.get(availableTaxon
							.getStringAtRank(uniqueRank)
							.replace(" [" + Taxon.RANK_NAMES[uniqueRank] + "]", ""));
					if (existingRelative == null) {						
						this.print(String.format(
								"  \"%s\" of %s \"%s\" has no relative in database, flagging for download.", 
								availableTaxon.getSpecies(), 
								Taxon.RANK_NAMES[uniqueRank],
								availableTaxon.getStringAtRank(uniqueRank)));
					} else if(existingRelative.getPriority() >= availableTaxon.getPriority()) {
						this.print(String.format(
								"  \"%s\" of %s \"%s\" has lower priority than taxon %d in database,"
										+ " flagging redundant.", 
								availableTaxon.getSpecies(), 
								Taxon.RANK_NAMES[uniqueRank],
								availableTaxon.getStringAtRank(uniqueRank),
								existingRelative.getTaxonID()));
						availableTaxon.setFlag(Taxon.FLAG_REDUNDANT);
					} else {
						this.print(String.format(
								"  \"%s\" of %s \"%s\" has higher priority than taxon %d in database,"
										+ " flagging for download.", 
								availableTaxon.getSpecies(), 
								Taxon.RANK_NAMES[uniqueRank],
								availableTaxon.getStringAtRank(uniqueRank),
								existingRelative.getTaxonID()));
						availableTaxon.setFlag(Taxon.FLAG_WANTED);
					}
				} else {
					this.print(String.format("  \"%s\" of %s \"%s\" already present in database.", 
							availableTaxon.getSpecies(),
							Taxon.RANK_NAMES[uniqueRank],
							availableTaxon.getStringAtRank(uniqueRank)));
					// Stored flags FLAG_HAS_SEQ_DATA and FLAG_FORCE_DOWNLOAD are copied as they are, and
					// only FLAG_FORCE_DOWNLOAD leads to a download.
					// For any other flag the taxon is compared again with the best relative. With
					// no relative its flag stays as it was.
					switch(existingVersionOfAvailableTaxon.getFlag()) {
					case Taxon.FLAG_HAS_SEQ_DATA:
					case Taxon.FLAG_FORCE_DOWNLOAD:
						availableTaxon.setFlag(existingVersionOfAvailableTaxon.getFlag());
						this.print(String.format("  Flagging it as %s.", Taxon.FLAG_NAMES[availableTaxon.getFlag()]));
						break;
					default:
						existingRelative = existingTaxaUniquenessHash.get(availableTaxon
								.getStringAtRank(uniqueRank)
								.replace(" [" + Taxon.RANK_NAMES[uniqueRank] + "]", ""));
						if (existingRelative == null) {
							break;
						}
						if (existingRelative.getPriority() >= availableTaxon.getPriority()) {
							this.print(String.format(
									"  \"%s\" of %s \"%s\" has lower priority than taxon %d in database,"
											+ " flagging redundant.", 
											availableTaxon.getSpecies(), 
											Taxon.RANK_NAMES[uniqueRank],
											availableTaxon.getStringAtRank(uniqueRank),
											existingRelative.getTaxonID()));
							availableTaxon.setFlag(Taxon.FLAG_REDUNDANT);
						} else {
							this.print(String.format(
									"  \"%s\" of %s \"%s\" has higher priority than taxon %d in database,"
											+ " flagging for download.", 
											availableTaxon.getSpecies(), 
											Taxon.RANK_NAMES[uniqueRank],
											availableTaxon.getStringAtRank(uniqueRank),
											existingRelative.getTaxonID()));
							availableTaxon.setFlag(Taxon.FLAG_WANTED);
						}
					}
				}

				// Only flags FLAG_WANTED and FLAG_FORCE_DOWNLOAD cause a download. Everything else is
				// reported as redundant.
				if(availableTaxon.getFlag() != Taxon.FLAG_WANTED
						&& availableTaxon.getFlag() != Taxon.FLAG_FORCE_DOWNLOAD) {
					this.print(String.format(
							"  (%d/%d) \"%s (%d)\": Redundant.", count, 
							sortedTaxa.size(),
							availableTaxon.getSpecies(),
							availableTaxon.getTaxonID()));
				} else {
					// A 250 ms pause before every download spaces out the requests to NCBI.
					Thread.sleep(250);
					if("ftp".equals(queryElements[3])) { 
						this.print(String.format("  (%d/%d) Downloading via" 
								+ " ftp: gunzipped protein fasta file for \"%s (%d)\"", 
								count, sortedTaxa.size(),
								availableTaxon.getSpecies(),
								availableTaxon.getTaxonID()));
						// The file name is the last path segment of the assembly folder plus
						// "_protein.faa.gz". For example, ".../GCF_000005845.2_ASM584v2" gives
						// ".../GCF_000005845.2_ASM584v2/GCF_000005845.2_ASM584v2_protein.faa.gz".
						url = new URL(availableTaxon.getRefSeqFTP()
								+ "/" 
								+ availableTaxon.getRefSeqFTP().substring(
										availableTaxon.getRefSeqFTP().lastIndexOf("/") + 1)
								+ "_protein.faa.gz");
						try {
							if(useWget) {
								// wget -qO- writes the file to standard output without progress
								// text, and that output is gunzipped as a stream.
								Process P = this.getRunner().buildProcess("wget", "-qO-", url.toString());
								reader = new BufferedReader(new InputStreamReader(
										new GZIPInputStream(P.getInputStream())));
							} else {
								URLConnection ftpConnection = url.openConnection();
								reader = new BufferedReader(new InputStreamReader(
										new GZIPInputStream(ftpConnection.getInputStream())));
							}
						} catch (Exception E) {
							this.print(String.format("  Warning: Unable to fetch fasta seqs from \"%s\"", url.toString()));
							errorCount++;
							availableTaxon.setGenomeStatus("Error");
							continue;
						}
					} else if("elink".equals(queryElements[3])) {
						this.print(String.format("  (%d/%d) Downloading via" 
								+ " eutils: fasta proteins for \"%s (%d)\"", 
								count, sortedTaxa.size(),
								availableTaxon.getSpecies(),
								availableTaxon.getTaxonID()));
						url = new URL(String.format(
								"%s/esearch.fcgi?usehistory=y&db=genome&term=%s",
								BASE_URL, availableTaxon.getRefSeqAccession()));
						history = getHistory(url);
						if (history == null) {
							availableTaxon.setGenomeStatus("Error");
							continue;
						}
						
						url = new URL(String.format(
								"%s/elink.fcgi?dbfrom=genome&db=protein&cmd=neighbor_history&query_key=%s&WebEnv=%s",
								BASE_URL, 
								history[0], 
								history[1]));
						history = getHistory(url);
						if (history == null) {
							availableTaxon.setGenomeStatus("Unavailable");
							errorCount++;
							continue;
						}
						
						seqUrl = new URL(String.format(
								"%s/efetch.fcgi?usehistory=y&db=protein&rettype=fasta&query_key=%s&webEnv=%s",
								BASE_URL, 
								history[0], 
								history[1]));
						
						try {
							HttpURLConnection connection = (HttpURLConnection) seqUrl.openConnection();
							reader = new BufferedReader(
									new InputStreamReader(connection.getInputStream()));
						} catch (Exception e) {
							this.print("  Warning: Unable to fetch fasta seqs.");
							availableTaxon.setGenomeStatus("Error");
							errorCount++;
							continue;
						}
					}
										
					if (reader != null) {
						// Creating a list of sequences for download; 
						// labels are number before ~ (tilde)
						// followed by protein accession code and sequence description 
						fastaReader = new FastaFactory(reader);
						fastaWriter = new FastaFactory(tempDiamondDB, FastaFactory.APPEND);
						seqCount = 0;
						FastaSeq rawSeq;
						FastaSeq seq;
						while (fastaReader.hasNext()) {
							rawSeq = fastaReader.next();
							// Names become "taxonID~originalName", for example "562~WP_000001.1".
							// Tildes already in the name are turned into underscores, so the first
							// tilde always separates the taxon ID that updateDatabase and
							// extractReferenceSequences parse back out.
							seq = new FastaSeq(
									String.format("%s~%s", 
											availableTaxon.getTaxonID(),
											rawSeq.getName().replaceAll("~", "_")));
							// creating fasta/diamond entry
							seq.setSequence(rawSeq.getSequence().replaceAll("\\W", ""));
							seq.setHeader(String.format("%s %s",
									seq.getName(), rawSeq.getDescr()));
							fastaWriter.write(seq);
							seqCount++;
						}
						fastaWriter.close();

						// After a download with at least one sequence, the taxon becomes the
						// representative of its uniqueness key, and the relative it outranked is
						// flagged redundant (FLAG_REDUNDANT). That relative's sequences are then dropped by
						// updateDatabase.
						if (seqCount > 0) {
							availableTaxon.setFlag(Taxon.FLAG_HAS_SEQ_DATA);
							existingTaxaUniquenessHash.put(availableTaxon
									.getStringAtRank(uniqueRank)
									.replace(" [" + Taxon.RANK_NAMES[uniqueRank] + "]", ""), availableTaxon);
							if(existingRelative != null) {
								this.print(String.format("  Flagging existing taxon %d as redundant.",
										existingRelative.getTaxonID()));
								existingRelative.setFlag(Taxon.FLAG_REDUNDANT);
							}
							newGenomeCount++;
							totalSeqCount += seqCount;
							this.print(String.format("  Downloaded %d fasta proteins",
									seqCount));
						} else {
							availableTaxon.setGenomeStatus("Error");
							errorCount++;
							this.print("  Warning: no fasta sequences retrieved");
						}
					} else {
						availableTaxon.setGenomeStatus("Error");
						errorCount++;
						this.print("  Warning: no fasta sequences retrieved");
					}
					if (this.isCancelled()) {
						return;
					}
				}
			}
		}

		this.print(String.format("  Successfully downloaded %d new genomes,"
				+ " %d new sequences...", newGenomeCount, totalSeqCount));
		this.updateProgress(progressStart + 4 * progressSpan / 5);

		if(errorCount > 0) {
			this.print(String.format("  Genomes missed because of errors: %d", errorCount));
		}
		
		count = 0;
		if (Utils.isFileReady(tempDiamondDB)) {
			if(proccessHMMprofilesIncrementally) {
				this.print("  Extracting profile reference sequences from newly downloaded sequences...");
				for (HMMprofileDB profileDB : context.getProject().getProfileDBs()) {
					count++;
					this.print(String.format("  (%d/%d) %s: Extracting profile reference sequences...",
							count, context.getProject().getProfileDBs().size(),
							profileDB.getName()));
					// the profile folder must exist, or all profiles' sequences go to one file of its name
					profileDB.getProfileFolder().mkdir();
					extractReferenceSequences(profileDB, tempDiamondDB, tempFolder);						
				}
			}
			this.updateProgress(progressStart + 9 * progressSpan / 10);
			this.print("  Updating databases (DO NOT INTERUPT UNTIL FINSIHED)...");

			// Flags of FLAG_HAS_SEQ_DATA are reset to FLAG_WANTED so that updateDatabase can mark as
			// FLAG_HAS_SEQ_DATA only the taxa that still have sequences after filtering.
			for (Taxon t : existingTaxaHashed.values()) {
				if (t.getFlag() == Taxon.FLAG_HAS_SEQ_DATA) {
					t.setFlag(Taxon.FLAG_WANTED);
				}
			}

			// The new sequences are merged and the temp file is deleted. Only afterwards is the
			// taxonomy file rewritten in alphabetical order, so the flags it stores reflect the
			// filtered database.
			updateDatabase(tempDiamondDB, diamondDB, existingTaxaHashed, true);
			sortedTaxa.clear();
			sortedTaxa.addAll(existingTaxaHashed.values());
			Collections.sort(sortedTaxa, getTaxonSorterAlphabet());
			
			TaxonFactory taxonFactory = new TaxonFactory(taxonomyFile, TaxonFactory.WRITE);
			taxonIt = sortedTaxa.iterator();
			while(taxonIt.hasNext()) {
				taxonFactory.write(taxonIt.next());
			}
			taxonFactory.close();
			
			if (proccessHMMprofilesIncrementally) {
				for (HMMprofileDB profileDB : context.getProject().getProfileDBs()) {
					File tempDBfolder = new File(tempFolder, profileDB.getProfileFolderName());
					for(HMMProfile profile : profileDB.getProfiles().values()) {
						File tempProfileFastaFile = new File(tempDBfolder, 
								profileDB.getProfileFastaFile(profile.getPfamName()).getName());
						File profileFastaFile = profileDB.getProfileFastaFile(profile.getPfamName());
						updateDatabase(tempProfileFastaFile, profileFastaFile, existingTaxaHashed, false);
					}
				}
			} else { // re-extracting
				this.print("  Extracting profile reference genes for complete database...");
				for (HMMprofileDB profileDB : context.getProject().getProfileDBs()) {
					// deleting any existing folder that may contain
					// references from the previous database (its files first, since
					// only an empty folder can be deleted)
					File[] oldFiles = profileDB.getProfileFolder().listFiles();
					if (oldFiles != null) for (File oldFile : oldFiles) oldFile.delete();
					profileDB.getProfileFolder().delete();
					extractReferenceSequences(profileDB, diamondDB, context.getProject().getDatabaseFolder());
				}
			}
		}
	}

	private void updateDatabase(File tempDatabase, File database, HashMap<Integer, Taxon> existingTaxaHashed, 
			boolean updateTaxonomy) throws Exception {
		BufferedWriter writer;
		int newSeqCount = 0;
		if(Utils.isFileReady(tempDatabase)) {
			FastaFactory dbReader = new FastaFactory(tempDatabase, FastaFactory.READ);
			while(dbReader.hasNext()) {
				dbReader.next();
				newSeqCount++;
			}
			dbReader.close();
		}
		
		this.print(String.format("    Updating \"%s\"", database.getAbsolutePath()));
		if (Utils.isFileReady(database)) {
			BufferedReader reader = new BufferedReader(new FileReader(database));
			// The current database is appended after the new sequences in the temp file. When a
			// name occurs in both, the first-seen rule below keeps the newly downloaded copy.
			writer = new BufferedWriter(new FileWriter(tempDatabase, true));
			String L;
			while ((L = reader.readLine()) != null) {
				writer.write(L);
				writer.newLine();
			}
			reader.close();
			writer.close();
		}

		int seqRemovedCount = 0;
		int seqRemainingCount = 0;
		FastaSeq seq;
		int taxonID;
		if (Utils.isFileReady(tempDatabase)) {
			FastaFactory dbReader = new FastaFactory(tempDatabase, FastaFactory.READ);
			FastaFactory dbWriter = new FastaFactory(database, FastaFactory.WRITE);
			Taxon existingTaxon;
			HashSet<String> existingSeqNames = new HashSet<String>();
			while (dbReader.hasNext()) {
				// filtering out sequences retrieved previously 
				// that have been in between purged from the taxonomy
				// database or flagged redundant
				// also filtering out duplicate sequences form the database
				seq = dbReader.next();
				// Every entry must be named "taxonID~rest". The text before the first tilde is
				// parsed as the taxon ID, and a name without a tilde makes substring throw.
				// Entries whose taxon is absent from existingTaxaHashed or flagged FLAG_REDUNDANT are
				// dropped.
				// Only the first copy of each name is kept.
				taxonID = Integer.parseInt(seq.getName().substring(0, seq.getName().indexOf("~")));
				existingTaxon = existingTaxaHashed.get(taxonID);
				if (existingTaxon != null
						&& existingTaxon.getFlag() != Taxon.FLAG_REDUNDANT
						&& !(existingSeqNames.contains(seq.getName()))) {
					if (updateTaxonomy) {
						// Any taxon that keeps at least one sequence gets FLAG_HAS_SEQ_DATA again.
						// Together with the FLAG_HAS_SEQ_DATA-to-FLAG_WANTED pass before the call, a
						// taxon left at FLAG_WANTED has no sequences in the written database.
						existingTaxon.setFlag(Taxon.FLAG_HAS_SEQ_DATA);
					}
					dbWriter.write(seq);
					seqRemainingCount++;
					existingSeqNames.add(seq.getName());
				} else {
					seqRemovedCount++;
				}
			}
			dbReader.close();
			dbWriter.close();
		}
		tempDatabase.delete();
		
		this.print(String.format("      New %d; removed %d;"
				+ " net %+d; %d remaining after filtering.", 
				newSeqCount, seqRemovedCount, newSeqCount - seqRemovedCount, seqRemainingCount));
	}

	
	/**
	 * Searches the provided diamond database for the reference sequences for profiles 
	 * of the profile database and extracts them into the provided temporary folder.
	 *  
	 * @param profileDB  profile database
	 * @param tempFastaFile fasta file to be screened that is for the entire diamond database
	 * @param tempFolder  temporary folder to write profile fasta files to
	 * @throws Exception  if file errors occur
	 */
	private void extractReferenceSequences(HMMprofileDB profileDB, 
			File tempFastaFile, File tempFolder) throws Exception {
		// Only translated profile databases are screened against the protein sequences.
		if (!profileDB.isTranslated()) {
			this.print("  Skipping profile for protein database!");
			return;
		}
		double evalue = getDouble("setHMMevalue");
		int minLength = getInt("setHMMprofileMinLength");
		
		File folder = new File(tempFolder, profileDB.getProfileFolderName());
		if (!folder.exists() && !folder.mkdir()) {
			this.print("  Unable to create folder for extracted reference sequences!");
			return;
		}
		
		HashMap<String, HashMap<Integer, BlastHit>> resultHash = new HashMap<String, HashMap<Integer, BlastHit>>();
		HashMap<String, BlastHit> orfHitHash = new HashMap<String, BlastHit>();

		HMMFactory factory = new HMMFactory(getRunner(),
				profileDB.getProfileFile(), 0);
		factory.setEvalue(evalue);

		BufferedReader reader = factory.hmmSearch(tempFastaFile, null, true);
		HMMFactory hmmReader;
		BlastResult R;
		BlastHit prevHit, H;
		if (reader == null) {
			this.print("  Error starting profile search!");
			this.setStatus(STATUS_ERROR);
			return;
		} else {
			hmmReader = new HMMFactory(reader, HMMFactory.MODE_HMM_SEARCH);
			while (hmmReader.hasNext()) {
				R = hmmReader.next();
				for (BlastHit hit : R.getHits()) {
					// The hit is inverted so that the query ID is the sequence name
					// ("taxonID~...") and the hit ID is the profile name. resultHash is keyed by
					// profile name.
					H = R.inverseHit(hit);
					int taxonID = Integer.parseInt(H.getQueryID().substring(0, H.getQueryID().indexOf("~")));
					// Hits with an aligned length below setHMMprofileMinLength are discarded.
					if (H.getAlignedLength() < minLength) {
						continue;
					}
					// Each sequence is assigned only to the profile it scores best against. A
					// strictly lower score is ignored. When a sequence moves to another profile,
					// it is removed from the old profile's entry for that taxon, if it is the
					// sequence stored there.
					prevHit = orfHitHash.get(H.getQueryID());
					if (prevHit != null) {
						if (prevHit.getScore() > H.getScore()) {
							continue;
						}
						HashMap<Integer, BlastHit> prevProfileHitHash = resultHash.get(prevHit.getHitID());
						if (!prevHit.getHitID().equals(H.getHitID()) && prevProfileHitHash != null) {
							prevHit = prevProfileHitHash.get(taxonID);
							if (prevHit != null
									&& prevHit.getQueryID().equals(
											H.getQueryID())) {
								prevProfileHitHash.remove(taxonID);
							}
						}
					}

					HashMap<Integer, BlastHit> profileHitHash = resultHash.get(H.getHitID());
					if (profileHitHash == null) {
						profileHitHash = new HashMap<Integer, BlastHit>();
						resultHash.put(H.getHitID(), profileHitHash);
					}

					// Each profile keeps one hit per taxon. A later hit replaces it only with a
					// strictly higher score, so on a tie the earlier hit stays.
					prevHit = profileHitHash.get(taxonID);
					if (prevHit != null && !(H.getScore() > prevHit.getScore())) {
						continue;
					}
					profileHitHash.put(taxonID, H);
					orfHitHash.put(H.getQueryID(), H);

				}
			}
		}
		
		//Retrieving ORFs and saving results
		FastaFactory fastaReader;  
		FastaSeq currentOrf = null;
		fastaReader = new FastaFactory(tempFastaFile, FastaFactory.READ);
		this.print(String.format("  Parsing \"%s\" for complete ORF sequences...", 
				tempFastaFile));
		// This second pass over the fasta fills in description and full sequence for the hits that
		// were kept. Only sequence names are carried through the search.
		while (fastaReader.hasNext()) {
			currentOrf = fastaReader.next();
			H = orfHitHash.get(currentOrf.getName());
			if (H != null) {
				H.setDescr(currentOrf.getDescr());
				H.setQuerySeq(currentOrf.getSequence());
			}
		}
		fastaReader.close();

		this.print("  Extraction complete, saving results...");
		FastaFactory fastaWriter; 
		FastaSeq seq;
		// One fasta file is written per profile that has at least one kept hit. Profiles without
		// hits get no file.
		for (String profileName : resultHash.keySet()) {
			File fastaFile = new File(folder, profileDB.getProfileFastaFile(profileName).getName());
			fastaWriter = new FastaFactory(fastaFile, FastaFactory.APPEND);
			for (int taxonid : resultHash.get(profileName).keySet()) {
				H = resultHash.get(profileName).get(taxonid);
				seq = new FastaSeq(H.getQueryID());
				seq.setSequence(H.getQuerySeq());
				seq.setHeader(String.format("%s %s", seq.getName(), H.getDescr()));
				fastaWriter.write(seq);
			}
			fastaWriter.close();
		}
	}

	
	/**
	 * Collects NCBI taxonomy information for all taxa in the assembly
	 * summary.
	 * 
	 * @param history  NCBI query history of the assembly summary
	 * @param searchResults  taxa of the assembly summary, hashed by taxon id
	 * @return the number of successful taxon hits
	 */
	private int parseTaxonSummaries(String[] history, HashMap<Integer, Taxon> searchResults)
			throws Exception {
		URL url = new URL(String.format(
				"%s/efetch.fcgi?usehistory=y&db=taxonomy&query_key=%s&webEnv=%s",
				BASE_URL, history[0], history[1]));
		
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		String L;
		int taxId;
		Taxon taxon = null;
		Matcher M;
		int count = 0;
		boolean recordLineage = false;
		String lineage;
		String[] words;
		String rankName = null;
		HashMap<String, Integer> rankNameHash = Taxon.getRankNameHash();
		Integer rank;
		// This is a line-based state machine. While taxon is null it looks for the next Taxid that
		// belongs to searchResults. It then either takes a short Lineage (at most 7 parts)
		// directly, or reads ScientificName/Rank pairs inside LineageEx until the closing tag ends
		// that taxon.
		while ((L = reader.readLine()) != null) {
			if (taxon == null) {
				M = PATTERN_TAX_ID.matcher(L);
				if (M.find()) {
					taxId = Integer.parseInt(M.group(1));
					taxon = searchResults.get(taxId);
				}
			} else {
				M = PATTERN_LINEAGE.matcher(L);
				if (M.find()) {
					count++;
					// The "cellular organisms;" prefix is removed before counting parts, so it
					// does not take up a rank slot.
					lineage = M.group(1).replaceFirst(
							"cellular organisms;", "");
					words = lineage.split(";");
					// Longer lineages cannot be mapped by position and are resolved from the XML
					// ranks instead.
					if (words.length <= 7) {
						TaxonFactory.initTaxon(taxon, lineage.split(";"));
						// Taxa without a species name are flagged redundant (FLAG_REDUNDANT) and marked
						// "Error", so they are never downloaded.
						if (taxon.getSpecies() == null || "null".equals(taxon.getSpecies())) {
							this.print(String.format("  Skipping assembly for taxon %d, \"%s\" - no species name!",
									taxon.getTaxonID(), taxon.toString()));
							taxon.setFlag(Taxon.FLAG_REDUNDANT);
							taxon.setGenomeStatus("Error");
						}
						this.print(String.format("New taxon \"%s\"", taxon.toString()));
						taxon = null;
						continue;
					}
				}
				M = PATTERN_LINEAGE_XML_START.matcher(L.trim());
				if (M.matches()) {
					recordLineage = true;
					continue;
				} else if (!recordLineage) {
					// Outside LineageEx, a line consisting only of a ScientificName element is the
					// taxon's own name and becomes its species.
					M = PATTERN_TAXON_RANK_NAME.matcher(L.trim());
					if (M.matches()) {
						taxon.setSpecies(M.group(1));
					}
					continue;
				} else {
					M = PATTERN_LINEAGE_XML_END.matcher(L.trim());
					if(M.matches()) {
						recordLineage = false;
						if (taxon.getSpecies() == null || "null".equals(taxon.getSpecies())) {
							this.print(String.format("  Skipping assembly for taxon %d, \"%s\" - no species name!",
									taxon.getTaxonID(), taxon.toString()));
							taxon.setFlag(Taxon.FLAG_REDUNDANT);
							taxon.setGenomeStatus("Error");
						}
						this.print(String.format("New taxon \"%s\"", taxon.toString()));
						taxon = null;
						continue;
					}
				}
				
				M = PATTERN_TAXON_RANK_NAME.matcher(L);
				
				// now processing xml presented taxonomy
				if (M.find()) {
					rankName = M.group(1);
					continue;
				} else if (rankName != null) {
					M = PATTERN_TAXON_RANK.matcher(L);
					if (M.find()) {
						// Ranks not found in Taxon.getRankNameHash are ignored. A rank name is
						// used only by the Rank line that follows it.
						rank = rankNameHash.get(M.group(1));
						if (rank != null) {
							taxon.setStringAtRank(rank, rankName);
						}
						rankName = null;
						continue;
					}
				}
			}
		}
		// Only records with a Lineage line are counted as successful.
		return count;
	}

    /**
     *  Collects NCBI RefSeq accession codes and FTP paths 
     *  for all genome assemblies in the web query.
     * 
     *  This information is saved in the Taxon objects.
     * 
     * @param history the NCBI query history (later used for fetching).
     * @param retstart  retrevial start position.
     * @param searchResults  the taxa for storing genome summary data, hashed by taxon id.
     * @return the count of parsed taxa.
     * @throws Exception
     */
	private int parseAssemblySummaries(String[] history, int retstart,
			HashMap<Integer, Taxon> searchResults) throws Exception {
		int total;
		int ftpCount;
		int accCount;
		URL url = new URL(String
				.format("%s/esummary.fcgi?usehistory=y&db=assembly&query_key=%s&webEnv=%s"
						+ "&version=2.0",
						BASE_URL, history[0], history[1]));
		// The first call passes 0, so retstart is only added for the later pages of a search
		// larger than 10000 records.
		if (retstart > 1) {
			url = new URL(String
					.format("%s/esummary.fcgi?usehistory=y&db=assembly&query_key=%s&webEnv=%s&retstart=%d"
							+ "&version=2.0",
							BASE_URL, history[0], history[1], retstart));
		}
		if (history == null) {
			return 0;
		}
		Taxon taxon;
		String genomeStatus = null;
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		BufferedReader reader;
		String L;
		Matcher M;
		int taxId;
		reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		total = 0;
		ftpCount = 0;
		accCount = 0;
		taxon = null;
		while ((L = reader.readLine()) != null) {
			// Each Taxid line starts a new record. The assembly status seen most recently is
			// stored when that record's RefSeq accession is found.
			M = PATTERN_TAX_ID.matcher(L);
			if (M.find()) {
				total++;
				taxId = Integer.parseInt(M.group(1));
				taxon = new Taxon();
				taxon.setTaxonID(taxId);
			}

			if (taxon == null) {
				continue;
			}

			M = PATTERN_ASSEMBLY_STATUS.matcher(L);
			if (M.find()) {
				genomeStatus = M.group(1);
				continue;
			}

			M = PATTERN_REFSEQ_ACC.matcher(L);
			if (M.find()) {
				accCount++;
				if (taxon.getGenomeStatus() != null
						&& !"Complete Genome"
								.equalsIgnoreCase(taxon.getGenomeStatus())) { 
					// dropping taxa already recorded with an incomplete assembly
					taxon = null;
					continue;
				}
				taxon.setRefSeqAccession(M.group(1));
				taxon.setGenomeStatus(genomeStatus);
				// The map is keyed by taxon ID, so a later assembly of the same taxon replaces the
				// earlier one. The FTP path is set on the same object afterwards, so it still
				// reaches the map.
				searchResults.put(taxon.getTaxonID(), taxon);
				continue;
			}
			
			M = PATTERN_REFSEQ_FTP.matcher(L);
			if (M.find()) {
				taxon.setRefSeqFTP(M.group(1));
				ftpCount++;
			}
		}

		reader.close();

		this.print(String.format(
				"  Collected %d genomes with assemblies from %d assembly records...",
				searchResults.size(), total));
		this.print(String.format("  %d with FTP address; %d with accession number.", 
				ftpCount,
				accCount));
		if (this.isCancelled()) {
			return 0;
		}
		// This returns the number of Taxid records read, not the map size, so the caller can tell
		// whether a page was full.
		return total;
	}

	/**
	 * Performs an NCBI db query and extracts the query key and Web
	 * Environment code.
	 * 
	 * @param url URL containing the web query term
	 * @return a String array for keys and environment; [1] is the Web Environment
	 * @throws Exception if the query fails
	 */
	private String[] getHistory(URL url) throws Exception {
		String L;
		Matcher M;
		String queryKey = null;
		String webEnv = null;
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		// Each query is followed by a 500 ms pause, which spaces out calls to NCBI.
		Thread.sleep(500);
		while ((L = reader.readLine()) != null) {
			M = PATTERN_QUERY_KEY.matcher(L);
			if (M.find()) {
				queryKey = M.group(1);
			}
			M = PATTERN_WEB_ENV.matcher(L);
			if (M.find()) {
				webEnv = M.group(1);
			}
		}
		reader.close();
		// Either tag missing makes the search count as failed, and callers handle null by
		// skipping.
		if (queryKey == null || webEnv == null) {
			this.print("  Warning: Search at NCBI unsuccessful!");
			return null;
		} else {
			return new String[] { queryKey, webEnv };
		}
	}

	
    /**
     * Return a comparator to sort taxons in order of relevance
     * for download
     */
	private Comparator<Taxon> getTaxonSorterRelevance() {
		return new Comparator<Taxon>() {
			@Override
			public int compare(Taxon t1, Taxon t2) {
				// Complete genomes come first, then ascending taxon ID.
				if ("Complete Genome".equalsIgnoreCase(t1.getGenomeStatus())
						&& !"Complete Genome".equalsIgnoreCase(t2.getGenomeStatus())) {
					return -1;
				} else if (!"Complete Genome".equalsIgnoreCase(t1.getGenomeStatus())
						&& "Complete Genome".equalsIgnoreCase(t2.getGenomeStatus())) {
					return 1;
				}
				return t1.getTaxonID() - t2.getTaxonID();
			}
		};
	}
	

    /**
     * Return a comparator to sort taxons alphabetically
     * for database output
     */
	private Comparator<Taxon> getTaxonSorterAlphabet() {
		return new Comparator<Taxon>() {
			@Override
			public int compare(Taxon t1, Taxon t2) {
				return t1.toString().compareTo(t2.toString());
			}
		};
	}
}
