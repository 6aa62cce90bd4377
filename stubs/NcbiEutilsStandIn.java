/*
 * Stand-in for NCBI's web services, which cannot be reached from here: the E-utilities
 * (https://eutils.ncbi.nlm.nih.gov/entrez/eutils: esearch, epost, esummary, efetch, elink) and the
 * RefSeq protein downloads (ftp.ncbi.nlm.nih.gov/genomes/all/...), as far as
 * org.ralrilin.modules.DatabaseMaker (module CREATE_DIAMOND_DATABASE) calls them. It answers on
 * loopback from a small data set (stubs/ncbi: taxonomy.txt, assemblies.txt, proteins.txt) and
 * computes every answer from that data and the request, in the XML elements that DatabaseMaker
 * reads.
 *
 *     java stubs/NcbiEutilsStandIn.java PORT DATADIR        (PORT 0 takes a free port)
 *
 * It prints one line, "... listening on http://127.0.0.1:PORT/entrez/eutils"; start the program
 * with -Dralrilin.eutils= that address. Databases: assembly (a term finds an assembly by its
 * accessions, its name or any name in its organism's lineage), genome (one record per RefSeq
 * assembly, with the assembly's uid, found by the RefSeq accession or a lineage name), taxonomy,
 * protein (uid = assembly uid * 1000 + number of the protein in proteins.txt). The history
 * (WebEnv, query_key) is kept in memory. Parameter names are matched regardless of case, as
 * DatabaseMaker writes both WebEnv and webEnv. Download folders are handed out on this server.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NcbiEutilsStandIn {

	record Taxon(int id, int parent, String rank, String name) {}
	record Assembly(int uid, int taxid, String status, String genbank, String refseq, String name) {}
	record Protein(Assembly assembly, String accession, String descr, String seq) {}
	record Query(String db, List<Integer> ids) {}

	static final Map<Integer, Taxon> TAXA = new LinkedHashMap<>();
	static final Map<Integer, Assembly> ASSEMBLIES = new LinkedHashMap<>();
	static final Map<Integer, Protein> PROTEINS = new LinkedHashMap<>();
	/** WebEnv to its queries; query_key k is entry k-1. */
	static final Map<String, List<Query>> HISTORY = new HashMap<>();

	public static void main(String[] args) throws Exception {
		for (String[] f : rows(Path.of(args[1], "taxonomy.txt"))) {
			TAXA.put(Integer.parseInt(f[0]), new Taxon(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], f[3]));
		}
		for (String[] f : rows(Path.of(args[1], "assemblies.txt"))) {
			ASSEMBLIES.put(Integer.parseInt(f[0]), new Assembly(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], f[3], f[4], f[5]));
		}
		Map<String, Integer> numbers = new HashMap<>();
		for (String[] f : rows(Path.of(args[1], "proteins.txt"))) {
			Assembly a = ASSEMBLIES.values().stream().filter(x -> x.refseq().equals(f[0])).findFirst().orElseThrow();
			PROTEINS.put(a.uid() * 1000 + numbers.merge(f[0], 1, Integer::sum), new Protein(a, f[1], f[2], f[3]));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/entrez/eutils/", NcbiEutilsStandIn::eutils);
		server.createContext("/genomes/all/", NcbiEutilsStandIn::download);
		server.start();
		System.out.println("NCBI E-utilities stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/entrez/eutils");
		System.out.flush();
	}

	static List<String[]> rows(Path file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file)) {
			if (!line.startsWith("#") && !line.isBlank()) {
				rows.add(line.split("\t"));
			}
		}
		return rows;
	}

	static void eutils(HttpExchange x) throws IOException {
		String tool = x.getRequestURI().getPath().replaceFirst(".*/", "");
		try {
			Map<String, String> p = new HashMap<>();
			String query = x.getRequestURI().getRawQuery();
			for (String pair : (query == null) ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8).toLowerCase(),
						(kv.length < 2) ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			String db = p.getOrDefault("db", "");
			String answer;
			if ("esearch.fcgi".equals(tool)) {
				answer = esearch(p, db);
			} else if ("epost.fcgi".equals(tool)) {
				List<Integer> ids = ids(p, db);
				String[] h = store(p, db, ids);
				answer = xml("<ePostResult>\n\t<QueryKey>" + h[0] + "</QueryKey>\n\t<WebEnv>" + h[1] + "</WebEnv>\n</ePostResult>\n");
			} else if ("esummary.fcgi".equals(tool) && "assembly".equals(db)) {
				answer = esummary(p, x);
			} else if ("efetch.fcgi".equals(tool) && "taxonomy".equals(db)) {
				answer = taxonomy(ids(p, db));
			} else if ("efetch.fcgi".equals(tool) && "protein".equals(db) && "fasta".equals(p.get("rettype"))) {
				send(x, 200, "text/plain", fasta(ids(p, db)).getBytes(StandardCharsets.UTF_8));
				return;
			} else if ("elink.fcgi".equals(tool) && "genome".equals(p.get("dbfrom")) && "protein".equals(db)
					&& "neighbor_history".equals(p.get("cmd"))) {
				answer = elink(p);
			} else {
				// Any other utility and database pair gets HTTP 400 with an ERROR element, whereas
				// NCBI's E-utilities serve many more databases and utilities.
				throw new IllegalArgumentException("The stand-in does not serve " + tool + " for db \"" + db + "\"");
			}
			send(x, 200, "text/xml", answer.getBytes(StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			send(x, 400, "text/xml", xml("<ERROR>" + e.getMessage() + "</ERROR>\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	static String xml(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + body;
	}

	static String esearch(Map<String, String> p, String db) {
		if (!"assembly".equals(db) && !"genome".equals(db)) {
			throw new IllegalArgumentException("The stand-in does not search db \"" + db + "\"");
		}
		String term = p.getOrDefault("term", "");
		List<Integer> ids = new ArrayList<>();
		for (Assembly a : ASSEMBLIES.values()) {
			// The term is compared whole, ignoring case, with the accessions, the assembly name
			// and lineage names. NCBI's esearch instead parses Entrez query syntax with boolean
			// operators and field tags.
			boolean named = term.equalsIgnoreCase(a.refseq()) || lineage(a.taxid()).stream().anyMatch(t -> t.name().equalsIgnoreCase(term));
			if ("assembly".equals(db) && (named || term.equalsIgnoreCase(a.genbank()) || term.equalsIgnoreCase(a.name()))
					|| "genome".equals(db) && named && !"-".equals(a.refseq())) {
				ids.add(a.uid());
			}
		}
		StringBuilder b = new StringBuilder("<eSearchResult><Count>" + ids.size() + "</Count><RetMax>" + Math.min(20, ids.size())
				+ "</RetMax><RetStart>0</RetStart>");
		if ("y".equals(p.get("usehistory"))) {
			String[] h = store(p, db, ids);
			b.append("<QueryKey>" + h[0] + "</QueryKey><WebEnv>" + h[1] + "</WebEnv>");
		}
		b.append("<IdList>\n");
		ids.stream().limit(20).forEach(id -> b.append("<Id>" + id + "</Id>\n"));
		b.append("</IdList><QueryTranslation>" + term + "[All Fields]</QueryTranslation>");
		if (ids.isEmpty()) {
			b.append("<ErrorList><PhraseNotFound>" + term + "</PhraseNotFound></ErrorList>");
		}
		return xml(b + "</eSearchResult>\n");
	}

	/** The ids of the request: its id list, or else its history query (WebEnv, query_key) of db. */
	static List<Integer> ids(Map<String, String> p, String db) {
		List<Integer> ids = new ArrayList<>();
		if (p.containsKey("id")) {
			for (String id : p.get("id").split(",")) {
				int uid = Integer.parseInt(id.trim());
				if ("taxonomy".equals(db) ? TAXA.containsKey(uid) : "protein".equals(db) ? PROTEINS.containsKey(uid) : ASSEMBLIES.containsKey(uid)) {
					ids.add(uid);
				}
			}
			return ids;
		}
		List<Query> queries = HISTORY.get(p.get("webenv"));
		int key = Integer.parseInt(p.getOrDefault("query_key", "0"));
		if (queries == null || key < 1 || key > queries.size()) {
			throw new IllegalArgumentException("Unknown WebEnv or query_key");
		}
		if (!queries.get(key - 1).db().equals(db)) {
			throw new IllegalArgumentException("query_key " + key + " holds db \"" + queries.get(key - 1).db() + "\", not \"" + db + "\"");
		}
		return queries.get(key - 1).ids();
	}

	/** Puts the ids on the request's WebEnv, or on a new one; returns {query_key, WebEnv}. */
	static String[] store(Map<String, String> p, String db, List<Integer> ids) {
		String webEnv = p.get("webenv");
		if (webEnv == null || !HISTORY.containsKey(webEnv)) {
			webEnv = "MCID_" + (100001 + HISTORY.size());
			HISTORY.put(webEnv, new ArrayList<>());
		}
		HISTORY.get(webEnv).add(new Query(db, ids));
		return new String[] { Integer.toString(HISTORY.get(webEnv).size()), webEnv };
	}

	/** The taxon and its ancestors up to, without, the root; the taxon first. */
	static List<Taxon> lineage(int taxid) {
		List<Taxon> lineage = new ArrayList<>();
		for (Taxon t = TAXA.get(taxid); t != null && t.parent() != t.id(); t = TAXA.get(t.parent())) {
			lineage.add(t);
		}
		return lineage;
	}

	static String esummary(Map<String, String> p, HttpExchange x) {
		List<Integer> ids = ids(p, "assembly");
		if (ids.isEmpty()) {
			return xml("<eSummaryResult><ERROR>Empty result - nothing to do</ERROR></eSummaryResult>\n");
		}
		int start = Integer.parseInt(p.getOrDefault("retstart", "0"));
		int max = Integer.parseInt(p.getOrDefault("retmax", "10000"));
		StringBuilder b = new StringBuilder("<eSummaryResult>\n<DocumentSummarySet status=\"OK\">\n");
		for (int id : ids.subList(Math.min(start, ids.size()), Math.min(start + max, ids.size()))) {
			Assembly a = ASSEMBLIES.get(id);
			boolean refseq = !"-".equals(a.refseq());
			b.append("<DocumentSummary uid=\"" + id + "\">\n");
			b.append("\t<AssemblyAccession>" + (refseq ? a.refseq() : a.genbank()) + "</AssemblyAccession>\n");
			b.append("\t<AssemblyName>" + a.name() + "</AssemblyName>\n");
			b.append("\t<Taxid>" + a.taxid() + "</Taxid>\n");
			b.append("\t<Organism>" + TAXA.get(a.taxid()).name() + "</Organism>\n");
			b.append("\t<AssemblyStatus>" + a.status() + "</AssemblyStatus>\n");
			b.append("\t<Synonym>\n\t\t<Genbank>" + a.genbank() + "</Genbank>\n\t\t<RefSeq>" + (refseq ? a.refseq() : "")
					+ "</RefSeq>\n\t</Synonym>\n");
			if (refseq) {
				// The FTP path is an http address on the host named in the request, so downloads
				// come back to this server's /genomes/all/ context rather than to NCBI's download
				// site.
				b.append("\t<Meta><![CDATA[ <FtpSites> <FtpPath type=\"RefSeq\">http://" + x.getRequestHeaders().getFirst("Host")
						+ folder(a) + "</FtpPath> </FtpSites> ]]></Meta>\n");
			}
			b.append("</DocumentSummary>\n");
		}
		return xml(b + "</DocumentSummarySet>\n</eSummaryResult>\n");
	}

	/** The download folder of a RefSeq assembly, laid out as NCBI's. */
	static String folder(Assembly a) {
		String digits = a.refseq().substring(4, 13);
		return String.format("/genomes/all/GCF/%s/%s/%s/%s_%s", digits.substring(0, 3), digits.substring(3, 6), digits.substring(6),
				a.refseq(), a.name());
	}

	static String taxonomy(List<Integer> ids) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" ?>\n<TaxaSet>");
		for (int id : ids) {
			List<Taxon> lineage = lineage(id);
			Taxon t = lineage.remove(0);
			List<Taxon> above = new ArrayList<>(lineage);
			Collections.reverse(above);
			// Each record gives only TaxId, ScientificName, ParentTaxId, Rank and the lineage,
			// whereas NCBI's taxonomy records carry further elements such as Division and
			// GeneticCode.
			b.append("<Taxon>\n    <TaxId>" + t.id() + "</TaxId>\n    <ScientificName>" + t.name() + "</ScientificName>\n");
			b.append("    <ParentTaxId>" + t.parent() + "</ParentTaxId>\n    <Rank>" + t.rank() + "</Rank>\n");
			b.append("    <Lineage>" + String.join("; ", above.stream().map(Taxon::name).toList()) + "</Lineage>\n    <LineageEx>\n");
			for (Taxon a : above) {
				b.append("        <Taxon>\n            <TaxId>" + a.id() + "</TaxId>\n            <ScientificName>" + a.name()
						+ "</ScientificName>\n            <Rank>" + a.rank() + "</Rank>\n        </Taxon>\n");
			}
			b.append("    </LineageEx>\n</Taxon>\n");
		}
		return b + "</TaxaSet>\n";
	}

	static String fasta(List<Integer> ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids) {
			Protein p = PROTEINS.get(id);
			b.append(">" + p.accession() + " " + p.descr() + " [" + TAXA.get(p.assembly().taxid()).name() + "]\n");
			for (int i = 0; i < p.seq().length(); i += 80) {
				b.append(p.seq(), i, Math.min(i + 80, p.seq().length())).append('\n');
			}
		}
		return b.toString();
	}

	static String elink(Map<String, String> p) {
		List<Integer> genomes = ids(p, "genome");
		List<Integer> proteins = new ArrayList<>();
		PROTEINS.forEach((id, protein) -> {
			if (genomes.contains(protein.assembly().uid())) {
				proteins.add(id);
			}
		});
		StringBuilder b = new StringBuilder("<eLinkResult>\n<LinkSet>\n\t<DbFrom>genome</DbFrom>\n\t<IdList>\n");
		genomes.forEach(id -> b.append("\t\t<Id>" + id + "</Id>\n"));
		b.append("\t</IdList>\n");
		String webEnv = p.get("webenv");
		if (!proteins.isEmpty()) {
			String[] h = store(p, "protein", proteins);
			webEnv = h[1];
			b.append("\t<LinkSetDbHistory>\n\t\t<DbTo>protein</DbTo>\n\t\t<LinkName>genome_protein</LinkName>\n\t\t<QueryKey>" + h[0]
					+ "</QueryKey>\n\t</LinkSetDbHistory>\n");
		}
		return xml(b + "\t<WebEnv>" + webEnv + "</WebEnv>\n</LinkSet>\n</eLinkResult>\n");
	}

	/** A RefSeq protein file, FOLDER/NAME_protein.faa.gz with NAME the folder's last part, gzipped. */
	static void download(HttpExchange x) throws IOException {
		for (Assembly a : ASSEMBLIES.values()) {
			// Only the NAME_protein.faa.gz file of a RefSeq assembly's folder is served, and any
			// other path gets 404. NCBI's folders hold genomic and other files as well.
			if (!"-".equals(a.refseq()) && x.getRequestURI().getPath().equals(folder(a) + folder(a).replaceFirst(".*/", "/") + "_protein.faa.gz")) {
				List<Integer> ids = new ArrayList<>();
				PROTEINS.forEach((id, protein) -> {
					if (protein.assembly() == a) {
						ids.add(id);
					}
				});
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
					gz.write(fasta(ids).getBytes(StandardCharsets.UTF_8));
				}
				send(x, 200, "application/gzip", bytes.toByteArray());
				return;
			}
		}
		send(x, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}
}
