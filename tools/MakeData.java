/*
 * Reads the WordNet index files and keeps every 3 to 10 letter lowercase lemma, together with the
 * part of speech that has the most senses and that part's first synset offset. The uppercased
 * lemmas go into the static array trie (trie, wordAt, nodes), which add fills before any dfs reads
 * it. Seeded random boards are then searched from every cell. A board is kept only when it holds
 * enough distinct long words and has not been kept before. Each word found on a kept board then
 * gets one gloss, read from the data file of its part of speech.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Build-time generator of the raw board and dictionary resources from WordNet.
 * Usage: java tools/MakeData.java <wordnet dict dir> <out raw dir>
 * Writes b40..b49 (4x4) and b50..b53 (5x5), 100 lines each, every line
 * "<letters>,<code>,<code>,..." with at least 90 codes of words of 4+ letters,
 * and da..dz (doo for O) with one "WORD!_!definition" line per board word.
 */
public class MakeData {

	static final String[] POS = { "noun", "verb", "adj", "adv" };
	static final int LINES = 100;
	static final int MIN_LONG = 90;
	/**
	 * The fixed seed makes runs over the same WordNet files write identical boards.
	 */
	static final long SEED = 20120601L;

	static List<String> words = new ArrayList<String>();
	/**
	 * Node 0 is the root and is never a child, so a child entry of 0 means no edge; wordAt holds
	 * -1 at nodes where no word ends.
	 */
	static int[][] trie = new int[1][];
	static int[] wordAt = new int[1];
	static int nodes = 1;

	public static void main(String[] args) throws IOException {
		long start = System.nanoTime();
		Path dict = Path.of(args[0]);
		Path out = Path.of(args[1]);
		Files.createDirectories(out);

		// lemma -> { pos, first synset offset, sense count }; the part of speech with most senses wins.
		TreeMap<String, long[]> lemmas = new TreeMap<String, long[]>();
		for (int p = 0; p < POS.length; ++p) {
			for (String line : Files.readAllLines(dict.resolve("index." + POS[p]), StandardCharsets.ISO_8859_1)) {
				if (line.startsWith(" "))
					continue;
				String[] t = line.split(" ");
				if (!t[0].matches("[a-z]{3,10}"))
					continue;
				long senses = Long.parseLong(t[2]);
				// The index line is lemma, pos, synset count, pointer count, that many pointer
				// symbols, sense count, tagged sense count, then the offsets; with 3 pointers the
				// first offset is t[9].
				long offset = Long.parseLong(t[4 + Integer.parseInt(t[3]) + 2]);
				long[] old = lemmas.get(t[0]);
				// Strict greater-than keeps the earlier part of speech on a tie, in the order
				// noun, verb, adj, adv.
				if (old == null || senses > old[2])
					lemmas.put(t[0], new long[] { p, offset, senses });
			}
		}
		trie[0] = new int[26];
		wordAt[0] = -1;
		long[] weight = new long[26];
		// TreeMap keys come out sorted, so word ids are alphabetical, and a board's codes, keyed
		// by id in found, are written in word order.
		for (String w : lemmas.keySet()) {
			String u = w.toUpperCase();
			words.add(u);
			add(u, words.size() - 1);
			// Letter counts over all lemmas become the draw weights for board cells.
			for (int i = 0; i < u.length(); ++i)
				weight[u.charAt(i) - 'A']++;
		}

		Random rnd = new Random(SEED);
		boolean[] used = new boolean[words.size()];
		Set<String> seen = new HashSet<String>();
		int tried = 0;
		for (int size = 4; size <= 5; ++size) {
			int files = size == 4 ? 10 : 4;
			int[][] adj = neighbours(size);
			for (int f = 0; f < files; ++f) {
				StringBuilder sb = new StringBuilder();
				int lines = 0;
				while (lines < LINES) {
					++tried;
					char[] board = randomBoard(rnd, weight, size * size);
					String letters = new String(board);
					TreeMap<Integer, String> found = new TreeMap<Integer, String>();
					for (int c = 0; c < board.length; ++c)
						dfs(board, adj, c, 0, 0, new StringBuilder(), found);
					int longOnes = 0;
					for (int id : found.keySet())
						if (words.get(id).length() >= 4)
							++longOnes;
					// seen.add runs only for boards with enough long words, so seen holds exactly
					// the boards that were written.
					if (longOnes < MIN_LONG || !seen.add(letters))
						continue;
					sb.append(letters);
					for (var e : found.entrySet()) {
						sb.append(',').append(e.getValue());
						// All found words are marked, 3-letter ones included, so each gets a
						// dictionary line.
						used[e.getKey()] = true;
					}
					sb.append('\n');
					++lines;
				}
				Files.writeString(out.resolve("b" + size + f + ".txt"), sb.toString(), StandardCharsets.US_ASCII);
			}
		}

		// Dictionary: the first gloss of the lemma's first synset, without its quoted examples.
		byte[][] data = new byte[POS.length][];
		StringBuilder[] byLetter = new StringBuilder[26];
		for (int i = 0; i < 26; ++i)
			byLetter[i] = new StringBuilder();
		int entries = 0;
		for (int id = 0; id < words.size(); ++id) {
			if (!used[id])
				continue;
			String w = words.get(id);
			long[] l = lemmas.get(w.toLowerCase());
			int p = (int) l[0];
			// Each data file is read once, only when a used word needs it; l[1] is a byte offset
			// into it.
			if (data[p] == null)
				data[p] = Files.readAllBytes(dict.resolve("data." + POS[p]));
			byLetter[w.charAt(0) - 'A'].append(w).append("!_!").append(gloss(data[p], (int) l[1])).append('\n');
			++entries;
		}
		long bytes = 0;
		for (int i = 0; i < 26; ++i) {
			char c = (char) ('a' + i);
			Path file = out.resolve(c == 'o' ? "doo.txt" : "d" + c + ".txt");
			Files.writeString(file, byLetter[i].toString(), StandardCharsets.US_ASCII);
			bytes += byLetter[i].length();
		}
		// The 1400 is fixed text: 10 files of 4x4 plus 4 of 5x5, at 100 lines each.
		System.out.printf("MakeData: %d words, 1400 boards of %d tried, %d definitions (%d bytes) in %.1f s%n",
				words.size(), tried, entries, bytes, (System.nanoTime() - start) / 1e9);
	}

	static void add(String w, int id) {
		int n = 0;
		for (int i = 0; i < w.length(); ++i) {
			int c = w.charAt(i) - 'A';
			if (trie[n][c] == 0) {
				// Both arrays double together when full, so every node index stays valid in both.
				if (nodes == trie.length) {
					trie = java.util.Arrays.copyOf(trie, nodes * 2);
					wordAt = java.util.Arrays.copyOf(wordAt, nodes * 2);
				}
				trie[nodes] = new int[26];
				wordAt[nodes] = -1;
				trie[n][c] = nodes++;
			}
			n = trie[n][c];
		}
		wordAt[n] = id;
	}

	/**
	 * Cell index is r * size + c; on 4x4, cell 0 gets 1, 4, 5, and an inner cell gets all 8.
	 */
	static int[][] neighbours(int size) {
		int[][] adj = new int[size * size][];
		for (int r = 0; r < size; ++r) {
			for (int c = 0; c < size; ++c) {
				List<Integer> l = new ArrayList<Integer>();
				for (int dr = -1; dr <= 1; ++dr)
					for (int dc = -1; dc <= 1; ++dc)
						if ((dr != 0 || dc != 0) && r + dr >= 0 && r + dr < size && c + dc >= 0 && c + dc < size)
							l.add((r + dr) * size + c + dc);
				adj[r * size + c] = l.stream().mapToInt(Integer::intValue).toArray();
			}
		}
		return adj;
	}

	static char[] randomBoard(Random rnd, long[] weight, int cells) {
		long total = 0;
		for (long w : weight)
			total += w;
		char[] board = new char[cells];
		for (int i = 0; i < cells; ++i) {
			// r lies in [0, total); with weights A=2 and B=3, r=3 passes A (r becomes 1) and stops
			// at B.
			long r = (long) (rnd.nextDouble() * total);
			int c = 0;
			while (r >= weight[c])
				r -= weight[c++];
			board[i] = (char) ('A' + c);
		}
		return board;
	}

	/** Walks the trie along the board; a Q cell reads "QU". Keeps the first path of each word. */
	static void dfs(char[] board, int[][] adj, int cell, int node, int visited, StringBuilder code,
			TreeMap<Integer, String> found) {
		// A Q cell consumes "QU" in the trie but adds one code letter, so a code can be shorter
		// than its word.
		node = trie[node][board[cell] - 'A'];
		if (node != 0 && board[cell] == 'Q')
			node = trie[node]['U' - 'A'];
		if (node == 0)
			return;
		// visited is an int passed by value, so sibling branches never see each other's cells; 25
		// cells fit in it.
		visited |= 1 << cell;
		code.append((char) ('A' + cell));
		if (wordAt[node] >= 0)
			found.putIfAbsent(wordAt[node], code.toString());
		for (int next : adj[cell])
			if ((visited & (1 << next)) == 0)
				dfs(board, adj, next, node, visited, code, found);
		// Removing the cell's letter restores code for the caller's next neighbour.
		code.setLength(code.length() - 1);
	}

	static String gloss(byte[] data, int offset) {
		int end = offset;
		while (data[end] != '\n')
			++end;
		String line = new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
		// The gloss follows " | "; cutting at the first "; \"" drops the quoted examples.
		String g = line.substring(line.indexOf(" | ") + 3).trim();
		int ex = g.indexOf("; \"");
		if (ex > 0)
			g = g.substring(0, ex).trim();
		StringBuilder sb = new StringBuilder();
		for (char c : g.toCharArray())
			sb.append(c >= 32 && c < 127 ? c : '?');
		return sb.toString();
	}
}
