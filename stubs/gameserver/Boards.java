// Part of the game server stand-in (see GameServer.java for the protocol): the generated board
// files and the game data drawn from them.
package gameserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Not thread-safe; GameServer calls it only while holding its store lock. */
class Boards {
	private static final int GUIDED_WORDS = 91;
	private static final Pattern BOARD_FILE = Pattern.compile("b([0-9]{1,9})(\\.trf)?");

	private final Map<Integer, List<String>> files = new HashMap<Integer, List<String>>();
	private final Random random;

	Boards(Random random) {
		this.random = random;
	}

	/** The lines of b<file>.txt, or null when it cannot be read. Read files are kept. */
	private List<String> boardFile(int file) {
		List<String> lines = files.get(file);
		if (lines == null) {
			Path path = Paths.get(System.getProperty("scramble.board.dir", "target/res/raw"), "b" + file + ".txt");
			try {
				lines = Files.readAllLines(path, StandardCharsets.ISO_8859_1);
				files.put(file, lines);
			} catch (IOException e) {
				return null;
			}
		}
		return lines;
	}

	/** Reply of getDataFromFile: the board line of "b<number>.trf", or NULL. */
	String getDataFromFile(String file) {
		Matcher m = BOARD_FILE.matcher(file);
		if (!m.matches()) return "NULL";
		int n = Integer.parseInt(m.group(1)), f = n / 1000, line = n % 1000;
		if (f < 40 || f > 53 || line < 1) return "NULL";
		List<String> lines = boardFile(f);
		if (lines == null || line > lines.size()) return "NULL";
		String s = lines.get(line - 1).trim();
		return s.indexOf(',') > 0 ? s : "NULL";
	}

	/** Three levels "%"-joined, or null when a guided game finds no board file. */
	String gameData(int mode, int size) {
		List<String> levels = new ArrayList<String>();
		List<Integer> used = new ArrayList<Integer>();
		for (int tries = 0; levels.size() < 3 && tries < 100; tries++) {
			int f = size == 4 ? 40 + random.nextInt(10) : 50 + random.nextInt(4);
			List<String> lines = boardFile(f);
			int line = 1 + random.nextInt(lines == null ? 100 : Math.min(lines.size(), 999));
			int number = f * 1000 + line;
			String board = lines == null ? null : lines.get(line - 1).trim();
			if (used.contains(number) || (board != null && board.indexOf(',') <= 0)) continue;
			if (board == null && mode == 1) continue;
			used.add(number);
			String extra = mode == 1 ? guided(board) : "";
			if (extra == null) continue;
			if (mode == 1) levels.add(number + extra);
			else if (mode == 2) levels.add(number + "," + bonus(size));
			else levels.add(String.valueOf(number));
		}
		return levels.size() == 3 ? String.join("%", levels) : null;
	}

	/** ",<hex>,..." indices of answers of 4+ letters in the client's sorted order; null if none. */
	private String guided(String board) {
		String[] s = board.split(",");
		String letters = s[0];
		List<String> entries = new ArrayList<String>();
		for (int i = 1; i < s.length; i++) {
			StringBuilder word = new StringBuilder();
			for (char c : s[i].toCharArray()) {
				char l = letters.charAt(c - 'A');
				word.append(l == 'Q' ? "QU" : String.valueOf(l));
			}
			entries.add(word + "0" + s[i]);
		}
		Collections.sort(entries);
		List<Integer> candidates = new ArrayList<Integer>();
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).indexOf('0') >= 4) candidates.add(i);
		}
		if (candidates.isEmpty()) return null;
		Collections.shuffle(candidates, random);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < candidates.size() && i < GUIDED_WORDS; i++) sb.append(',').append(Integer.toHexString(candidates.get(i)));
		return sb.toString();
	}

	/** One digit per cell: size 4 two 1s and one 2, size 5 three 1s and two 2s (ItemManager). */
	private String bonus(int size) {
		char[] cells = new char[size * size];
		Arrays.fill(cells, '0');
		int[] counts = size == 4 ? new int[] { 0, 2, 1 } : new int[] { 0, 3, 2 };
		for (int type = 1; type < counts.length; type++) {
			for (int k = 0; k < counts[type]; k++) {
				int c;
				do {
					c = random.nextInt(cells.length);
				} while (cells[c] != '0');
				cells[c] = (char) ('0' + type);
			}
		}
		return new String(cells);
	}
}
